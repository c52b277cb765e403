/*
 * Stateless static helpers for the skills. They spend magicules from the Tensura existence storage
 * and find either the looked-at entity or the non-allied entities in a radius. They also send
 * action-bar messages and draw server-side particle lines along the look direction.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Small helpers shared by the newer skills.
 */
public final class NewSkillSupport {

    private NewSkillSupport() {}

    /** Deducts the MP; false when the entity has too little. */
    public static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // An exact balance is allowed: with 100 MP, a cost of 100 succeeds and leaves 0. A failed
        // check leaves the MP untouched.
        if (existence.getMagicule() < amount) return false;
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    /** The living entity looked at within the range, or null. */
    public static LivingEntity target(LivingEntity user, double range) {
        return ObjectSelectionHelper.getTargetingEntity(user, range, false);
    }

    public static void send(LivingEntity entity, String message, ChatFormatting color) {
        // The true flag puts the text on the action bar rather than in chat; non-players receive
        // nothing.
        if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    /** Living, non-allied entities within the radius. */
    public static List<LivingEntity> enemies(LivingEntity user, double radius) {
        // The box query is a cube, so the distanceTo test trims its corners to a true radius. The
        // user, dead entities and entities allied to the user are excluded.
        return user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius),
                target -> target != user && target.isAlive() && !target.isAlliedTo(user) && target.distanceTo(user) <= radius);
    }

    /** Particles along the look line. */
    public static void lineParticles(LivingEntity user, double length, ParticleOptions particle) {
        if (!(user.level() instanceof ServerLevel level)) return;
        Vec3 start = user.getEyePosition();
        Vec3 look = user.getLookAngle();
        // Places one particle per block from 1 up to length: a length of 5.5 gives five points and
        // a length below 1 gives none.
        for (double step = 1.0D; step <= length; step += 1.0D) {
            Vec3 at = start.add(look.scale(step));
            level.sendParticles(particle, at.x, at.y, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
