package com.jz.jeremistensura.nebula;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Scheduled, objective-based Nebula wars. */
public final class NebulaWarManager {
    private NebulaWarManager() {}

    public static int declare(ServerPlayer actor, String target, int preparationHours) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int declare(ServerPlayer actor, String target, int preparationHours, int durationMinutes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int join(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int joinAsAlly(ServerPlayer actor, String principal) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int objective(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setSurrenderTerms(ServerPlayer actor, long coins) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int surrender(ServerPlayer actor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminStart(MinecraftServer server, ServerPlayer admin, String attacker, String defender, boolean immediate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminStop(MinecraftServer server, String first, String second) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NebulaWar activeForNebulaOrAlly(MinecraftServer server, Nebula nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NebulaWar activeForPlayer(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean canEnterEnemyHeadquarters(ServerPlayer player, Nebula nebula, Nebula.Dimension dimension) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean lastStandEligible(ServerPlayer player, Nebula nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tick(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void enforceWarPlayer(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onPlayerDeath(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onRespawn(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void copyPlayerData(CompoundTag original, CompoundTag clone) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordHealing(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordPrevented(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordRevive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
