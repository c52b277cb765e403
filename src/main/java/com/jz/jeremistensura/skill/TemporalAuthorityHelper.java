/*
 * Collects the static helpers shared by the temporal skills: action-bar and chat messages,
 * targeting, forward teleport, projectile freezing, stasis calls that go through
 * TemporalStasisManager, and tier lookups over the entity's learned skills. Tiers are ordered
 * ints, so skills compare strength with plain greater-than checks. resolveTemporalClash combines
 * the tier lookups with EP totals to decide whether a time stop or an acceleration goes ahead.
 * cancelAccelerationUpTo resets acceleration state stored in each skill instance's NBT tag.
 * snapshotState and restoreSnapshot share tag keys built from the same prefix, so a restore only
 * works after a snapshot written with that prefix.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TemporalAuthorityHelper {
    /**
     * Tier order matters: every comparison in this class relies on KING > ULTIMATE > UNIQUE >
     * NONE.
     */
    public static final int TIER_NONE = 0;
    public static final int TIER_UNIQUE = 1;
    public static final int TIER_ULTIMATE = 2;
    public static final int TIER_KING = 3;

    private TemporalAuthorityHelper() {
    }

    /**
     * Only server players receive the message, shown in the action bar (the true flag). Any other
     * entity is silently ignored.
     */
    public static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player)
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    /**
     * Unlike sendAction, this goes through the entity's own sendSystemMessage to chat and has no
     * player check.
     */
    public static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        entity.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /**
     * Floors max EP at 1.0, so EP ratios in resolveTemporalClash never divide by zero. An entity
     * with 0 max EP counts as 1.
     */
    public static double ep(LivingEntity entity) {
        return Math.max(1.0D, EnergyHelper.getMaxEP(entity));
    }

    public static LivingEntity getTarget(LivingEntity user, double range) {
        return ObjectSelectionHelper.getTargetingEntity(user, range, false);
    }

    /**
     * Teleports straight along the normalized look vector with no collision check in this code.
     * For example, facing +X with distance 5 moves the entity 5 blocks east. hurtMarked flags the
     * movement for sync to clients.
     */
    public static void dashForward(LivingEntity entity, double distance) {
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 target = entity.position().add(look.scale(distance));
        entity.teleportTo(target.x, target.y, target.z);
        entity.hurtMarked = true;
    }

    /**
     * Zeroes the velocity of every living projectile inside the bounding box grown by radius. It
     * acts once per call, which is why the skill also calls it on each held tick.
     */
    public static void freezeNearbyProjectiles(LivingEntity user, double radius) {
        AABB box = user.getBoundingBox().inflate(radius);
        for (Projectile projectile : user.level().getEntitiesOfClass(Projectile.class, box, Entity::isAlive)) {
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.hurtMarked = true;
        }
    }

    /**
     * Same as the overload below, but passes null for both sounds.
     */
    public static void applyStasis(LivingEntity source, double radius, int ticks, int authorityTier) {
        TemporalStasisManager.begin(source, radius, ticks, authorityTier, null, null);
    }

    public static void applyStasis(LivingEntity source, double radius, int ticks, int authorityTier,
                                   SoundEvent startSound, SoundEvent resumeSound) {
        TemporalStasisManager.begin(source, radius, ticks, authorityTier, startSound, resumeSound);
    }

    public static void clearStasis(LivingEntity source, double radius) {
        TemporalStasisManager.releaseInRadius(source, radius);
    }

    public static boolean resistStasis(LivingEntity entity, int authorityTier) {
        return TemporalStasisManager.resistTimeStops(entity, authorityTier);
    }

    /**
     * Checks possession only, not toggle state, from the strongest skill down. The first skill
     * that is learned and enabled by FeatureConfig decides the tier.
     */
    public static int highestTimeStopTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (FeatureConfig.skillEnabled(ModSkills.THE_WORLD_OVER_HEAVEN.get())
                && storage.getSkill(ModSkills.THE_WORLD_OVER_HEAVEN.get()).isPresent())
            return TIER_KING;
        if (FeatureConfig.skillEnabled(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get())
                && storage.getSkill(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isPresent())
            return TIER_ULTIMATE;
        if (FeatureConfig.skillEnabled(ModSkills.THE_WORLD.get())
                && storage.getSkill(ModSkills.THE_WORLD.get()).isPresent())
            return TIER_UNIQUE;
        return TIER_NONE;
    }

    /**
     * Reports only acceleration that is running now. An unexpired NewUniverseUntil (game time
     * still below it) gives KING even when the skill is untoggled. A toggled New Heaven gives KING
     * or UNIQUE depending on its flag. Only when New Heaven is missing, or untoggled with an
     * expired timer, does the check fall through to Made in Heaven (ULTIMATE or UNIQUE) and then
     * Heavenly Acceleration (UNIQUE).
     */
    public static int activeAccelerationTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        long now = entity.level().getGameTime();
        Optional<ManasSkillInstance> newHeaven = FeatureConfig.skillEnabled(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) ? storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) : Optional.empty();
        if (newHeaven.isPresent()) {
            ManasSkillInstance instance = newHeaven.get();
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.getLong("NewUniverseUntil") > now)
                return TIER_KING;
            if (instance.isToggled())
                return tag.getBoolean("NewHeavenActive") ? TIER_KING : TIER_UNIQUE;
        }

        Optional<ManasSkillInstance> madeInHeaven = FeatureConfig.skillEnabled(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) ? storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) : Optional.empty();
        if (madeInHeaven.isPresent()) {
            ManasSkillInstance instance = madeInHeaven.get();
            if (instance.isToggled())
                return instance.getOrCreateTag().getBoolean("MadeInHeavenActive") ? TIER_ULTIMATE : TIER_UNIQUE;
        }

        Optional<ManasSkillInstance> heavenly = FeatureConfig.skillEnabled(ModSkills.HEAVENLY_ACCELERATION.get()) ? storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get()) : Optional.empty();
        if (heavenly.isPresent() && heavenly.get().isToggled())
            return TIER_UNIQUE;
        return TIER_NONE;
    }

    /**
     * Counterpart of highestTimeStopTier for the acceleration line: possession decides the tier,
     * and toggle state is ignored.
     */
    public static int highestAccelerationTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (FeatureConfig.skillEnabled(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get())
                && storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()).isPresent())
            return TIER_KING;
        if (FeatureConfig.skillEnabled(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get())
                && storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isPresent())
            return TIER_ULTIMATE;
        if (FeatureConfig.skillEnabled(ModSkills.HEAVENLY_ACCELERATION.get())
                && storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get()).isPresent())
            return TIER_UNIQUE;
        return TIER_NONE;
    }

    /**
     * For a time stopper (timeStopLine true), the opposing authority is an active acceleration on
     * the entity. Otherwise it is a stasis currently affecting the entity.
     */
    public static boolean hasOpposingAuthority(LivingEntity entity, boolean timeStopLine) {
        return timeStopLine ? activeAccelerationTier(entity) > TIER_NONE : TemporalStasisManager.highestAffectingTier(entity) > TIER_NONE;
    }

    /**
     * On the acceleration line, the user wins only if no stasis affects them, or if they resist it
     * and are no longer frozen. On the time-stop line, each accelerating opponent within radius is
     * compared against userTier. A lower opponent tier cuts the multiplier to 0.75, and a higher
     * one fails at once. On equal tiers with opponent EP 1,000: user 1,200 (ratio 1.2) gives 0.75,
     * 1,500 keeps 1.0, 950 cancels, and 800 fails.
     */
    public static ClashResult resolveTemporalClash(LivingEntity user, double radius, int userTier, boolean timeStopLine) {
        if (!timeStopLine) {
            int stoppedBy = TemporalStasisManager.highestAffectingTier(user);
            if (stoppedBy <= TIER_NONE)
                return new ClashResult(true, 1.0D, null, "Temporal Authority established.");
            boolean resisted = TemporalStasisManager.resistTimeStops(user, userTier);
            return resisted && !TemporalStasisManager.isFrozen(user) ? new ClashResult(true, 1.0D, null, "The opposing Time Stop was broken.") : new ClashResult(false, 0.0D, null, "A superior Time Stop still holds you.");
        }

        AABB box = user.getBoundingBox().inflate(radius);
        // The user is excluded so that their own acceleration never counts as an opponent.
        List<LivingEntity> opponents = user.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != user);
        double multiplier = 1.0D;
        // Opponents are checked in the order the level returns them. The first failing opponent
        // returns at once, and any earlier 0.75 reduction is discarded.
        for (LivingEntity opponent : opponents) {
            int opponentTier = activeAccelerationTier(opponent);
            if (opponentTier <= TIER_NONE)
                continue;
            double userEp = ep(user);
            double opponentEp = ep(opponent);
            if (userTier > opponentTier) {
                // Math.min keeps the strongest reduction, so the multiplier only ever ends at 1.0
                // or 0.75.
                multiplier = Math.min(multiplier, 0.75D);
                continue;
            }
            if (userTier < opponentTier)
                return new ClashResult(false, 0.0D, opponent, "A stronger acceleration effect broke the Time Stop.");
            // Same tier: the EP ratio decides; within 10% both effects cancel out
            double ratio = userEp / Math.max(1.0D, opponentEp);
            if (ratio >= 0.90D && ratio <= 1.10D)
                return new ClashResult(false, 0.0D, opponent, "Equal Temporal Authorities cancelled one another.");
            if (ratio > 1.0D)
                multiplier = Math.min(multiplier, ratio < 1.30D ? 0.75D : 1.0D);
            else
                return new ClashResult(false, 0.0D, opponent, "The opposing Temporal Authority forced time to continue.");
        }
        // A failed result always carries multiplier 0.0. A success carries 1.0 or 0.75, and the
        // message tells which.
        return new ClashResult(true, multiplier, null, multiplier < 1.0D ? "A clash weakened the effect to 75%." : "Temporal Authority established.");
    }

    /**
     * Cancellation cascades downward: KING clears all three acceleration skills, ULTIMATE clears
     * the lower two, and UNIQUE clears only Heavenly Acceleration. Unlike the tier lookups,
     * FeatureConfig is not consulted here. Returns true if any instance had something to reset. A
     * tier of 0 or below does nothing.
     */
    public static boolean cancelAccelerationUpTo(LivingEntity entity, int maximumTier) {
        if (maximumTier <= TIER_NONE)
            return false;
        boolean changed = false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (maximumTier >= TIER_KING) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
            if (instance.isPresent())
                changed |= deactivateAcceleration(instance.get());
            // Clears the stored New Heaven timeline for this UUID even if the entity has no such
            // skill instance.
            NewHeavenKingOfUniversalAccelerationSkill.clearTimeline(entity.getUUID());
        }
        if (maximumTier >= TIER_ULTIMATE) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get());
            if (instance.isPresent())
                changed |= deactivateAcceleration(instance.get());
        }
        if (maximumTier >= TIER_UNIQUE) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get());
            if (instance.isPresent())
                changed |= deactivateAcceleration(instance.get());
        }
        return changed;
    }

    /**
     * Every acceleration key is reset no matter which skill owns the tag, so one routine serves
     * all three skills. changed is computed before the reset, from the toggle, the two active
     * flags and a positive NewUniverseUntil. markDirty is needed so the reset is persisted.
     */
    private static boolean deactivateAcceleration(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean changed = instance.isToggled() || tag.getBoolean("MadeInHeavenActive") || tag.getBoolean("NewHeavenActive") || tag.getLong("NewUniverseUntil") > 0L;
        instance.setToggled(false);
        tag.putInt("HeavenlyMomentum", 0);
        tag.putBoolean("MadeInHeavenActive", false);
        tag.putInt("MadeInHeavenStage", 0);
        tag.putBoolean("NewHeavenActive", false);
        tag.putInt("NewHeavenStage", 0);
        tag.putLong("NewUniverseUntil", 0L);
        instance.markDirty();
        return changed;
    }

    /**
     * Applies speed and haste together for the same duration. The haste amplifier is clamped to at
     * least 0.
     */
    public static void applyMovementBuff(LivingEntity entity, int durationTicks, int amplifier) {
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, durationTicks, amplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, durationTicks, Math.max(0, amplifier), false, true));
    }

    public static void applyTemporalResistanceBuff(LivingEntity entity, int durationTicks) {
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, durationTicks, 0, false, true));
    }

    /**
     * Saves position, health, magicule and aura under prefix-keyed entries, plus an expiry of now
     * + seconds × 20 ticks. For example, prefix "R" with 5 seconds at game time 1,000 stores
     * RUntil = 1,100.
     */
    public static void snapshotState(ManasSkillInstance instance, LivingEntity entity, String prefix, int seconds) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(prefix + "X", entity.getX());
        tag.putDouble(prefix + "Y", entity.getY());
        tag.putDouble(prefix + "Z", entity.getZ());
        tag.putFloat(prefix + "HP", entity.getHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        tag.putDouble(prefix + "MP", existence.getMagicule());
        tag.putDouble(prefix + "AU", existence.getAura());
        tag.putLong(prefix + "Until", entity.level().getGameTime() + seconds * 20L);
        instance.markDirty();
    }

    /**
     * Uses getTag rather than getOrCreateTag, so a missing tag returns false without creating one.
     * A snapshot stays valid while game time is at or below Until. The snapshot is not cleared, so
     * it can be restored again until it expires. Restored values are capped at the entity's
     * current maxima.
     */
    public static boolean restoreSnapshot(ManasSkillInstance instance, LivingEntity entity, String prefix) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.contains(prefix + "Until"))
            return false;
        if (entity.level().getGameTime() > tag.getLong(prefix + "Until"))
            return false;
        entity.teleportTo(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"), tag.getDouble(prefix + "Z"));
        entity.setHealth(Math.min(entity.getMaxHealth(), tag.getFloat(prefix + "HP")));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), tag.getDouble(prefix + "MP")));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), tag.getDouble(prefix + "AU")));
        existence.markDirty();
        return true;
    }

    /**
     * Wraps the level's result in an ArrayList so callers get a list they can modify. The result
     * includes the user.
     */
    public static List<LivingEntity> nearbyLiving(LivingEntity user, double radius) {
        return new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius), LivingEntity::isAlive));
    }

    /**
     * Matches substrings case-insensitively, so any path containing one of these fragments counts.
     * For example, "the_world_over_heaven" matches through "the_world".
     */
    public static boolean hasTemporalSkillId(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.contains("the_world")
                || p.contains("chronos")
                || p.contains("heavenly_acceleration")
                || p.contains("made_in_heaven")
                || p.contains("new_heaven");
    }

    /**
     * Returns the first learned, enabled skill whose path matches, in the order the storage
     * iterates. Null instances and null ids are skipped.
     */
    public static Optional<ManasSkillInstance> findTemporalSkill(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            if (learned == null || learned.getSkillId() == null) continue;
            if (FeatureConfig.skillEnabled(learned.getSkillId()) && hasTemporalSkillId(learned.getSkillId().getPath())) return Optional.of(learned);
        }
        return Optional.empty();
    }


    /**
     * Result of resolveTemporalClash. An opponent is set only on time-stop-line failures, and
     * durationMultiplier scales the stasis length.
     */
    public static final class ClashResult {
        public final boolean success;
        public final double durationMultiplier;
        public final LivingEntity opponent;
        public final String message;

        public ClashResult(boolean success, double durationMultiplier, LivingEntity opponent, String message) {
            this.success = success;
            this.durationMultiplier = durationMultiplier;
            this.opponent = opponent;
            this.message = message;
        }
    }
}
