// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    /** The nearest living entity within range whose box the entity's line of sight passes through. */
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeSpectators) {
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        AABB area = entity.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        for (LivingEntity other : entity.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && e.isAlive())) {
            if (!includeSpectators && other.isSpectator()) continue;
            AABB box = other.getBoundingBox().inflate(0.3D);
            Vec3 toCenter = box.getCenter().subtract(eye);
            double along = toCenter.dot(look);
            if (along < 0 || along > range) continue;
            Vec3 closest = eye.add(look.scale(along));
            if (!box.inflate(0.5D).contains(closest)) continue;
            if (along < bestDistance) {
                bestDistance = along;
                best = other;
            }
        }
        return best;
    }

    public static Entity getTargetingEntity(Entity entity, double range) {
        return entity instanceof LivingEntity living ? getTargetingEntity(living, range, false) : null;
    }
}
