package com.jz.jeremistensura.skill;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server state behind Ocean Memory and Hadal: Abyssal Grasp, Absolute Stillness, Ocean's Burden subordinates
 * and the residual passive.
 */
public final class AbyssalAuthorityManager {

    private AbyssalAuthorityManager() {}

    public static void init() {
    }

    public static void applyResidualPassive(LivingEntity entity, boolean ultimate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearResidualPassive(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True while the entity is in Absolute Stillness: damage is zeroed and effects are blocked. */
    public static boolean isAbsoluteStill(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasHadal(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A copy of the debuff with a shorter duration. */
    public static MobEffectInstance shortenDebuff(MobEffectInstance effect, double factor) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ends the grasp; the target may be null. */
    public static void releaseGrasp(ServerPlayer player, LivingEntity target) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearAbsoluteStill(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The target for Abyssal Grasp, or null. */
    public static LivingEntity chooseGraspTarget(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Deducts the MP; false when the player has too little. */
    public static boolean consumeMagicules(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void beginGrasp(ServerPlayer player, LivingEntity target, int maxSeconds, boolean ultimate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void refreshGrasp(ServerPlayer player, LivingEntity target, int ticks, boolean ultimate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean removeSubordinate(ServerPlayer player, UUID subordinate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean addSubordinate(ServerPlayer player, LivingEntity subordinate, int max) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setAbsoluteStill(ServerPlayer player, long untilTick, Vec3 position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void enforceAbsoluteStill(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
