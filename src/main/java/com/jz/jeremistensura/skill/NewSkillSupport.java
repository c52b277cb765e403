package com.jz.jeremistensura.skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small helpers shared by the newer skills.
 */
public final class NewSkillSupport {

    private NewSkillSupport() {}

    /** Deducts the MP; false when the entity has too little. */
    public static boolean consumeMagicules(LivingEntity entity, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The living entity looked at within the range, or null. */
    public static LivingEntity target(LivingEntity user, double range) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void send(LivingEntity entity, String message, ChatFormatting color) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Living, non-allied entities within the radius. */
    public static List<LivingEntity> enemies(LivingEntity user, double radius) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Particles along the look line. */
    public static void lineParticles(LivingEntity user, double length, ParticleOptions particle) {
        throw new UnsupportedOperationException("not written yet");
    }
}
