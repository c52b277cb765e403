/*
 * Reuses Made in Heaven's stage counter and flag helpers under its own tag keys and adds a timed
 * New Universe phase on top. On each server tick while toggled, it first finishes an expired
 * phase, which teleports the snapshotted entities back and resets the stage to 1. It then advances
 * the stage, starts a phase once the stage reaches MAX_STAGE, applies the movement buff and
 * refreshes an action-bar line once a second. The static TIMELINES map holds each user's snapshot
 * between the start and the end of a phase. It is keyed by the user's UUID and cleared on
 * toggle-off.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * New Heaven, King of Universal Acceleration (guidebook I.3.10a). Universal Acceleration runs while toggled;
 * TemporalAuthorityHelper reads the tags {@code NewUniverseUntil}, {@code NewHeavenActive} and
 * {@code NewHeavenStage}.
 */
public class NewHeavenKingOfUniversalAccelerationSkill extends Skill {
    private static final String TAG_ACTIVE = "NewHeavenActive";
    private static final String TAG_STAGE = "NewHeavenStage";
    /**
     * Holds the absolute game time at which the running New Universe ends; 0 means no phase is
     * running.
     */
    private static final String TAG_NEW_UNIVERSE_UNTIL = "NewUniverseUntil";
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final long NEW_UNIVERSE_TICKS = 600L;
    /**
     * Radius handed to nearbyLiving when the snapshot is taken.
     */
    private static final double NEW_UNIVERSE_RADIUS = 64.0D;
    // Per user: the positions that New Universe loops the affected entities back to
    private static final Map<UUID, Map<UUID, Vec3>> TIMELINES = new HashMap<>();

    public NewHeavenKingOfUniversalAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/new_heaven_king_of_universal_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 8_000_000D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        MadeInHeavenLordOfAccelerationSkill.setActive(instance, TAG_ACTIVE, TAG_STAGE, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Zeroing the end time keeps a later toggle-on from completing a phase that was cut off,
        // and clearTimeline drops that phase's snapshot.
        instance.getOrCreateTag().putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
        MadeInHeavenLordOfAccelerationSkill.setActive(instance, TAG_ACTIVE, TAG_STAGE, false);
        clearTimeline(entity.getUUID());
    }

    /**
     * Universal Acceleration develops a stage every 10 s; at stage 20 New Universe runs for 30 s, then loops the
     * entities around the user back to where they stood when it began and the stages start over.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The phase deadline uses the level's game time, while advanceStage paces stages by the
        // entity's own tickCount.
        long now = entity.level().getGameTime();
        long until = tag.getLong(TAG_NEW_UNIVERSE_UNTIL);
        // Completion is checked before advancing, so advanceStage sees the reset stage of 1 on
        // this tick. For example, with a deadline of 1600, the tick at game time 1600 completes
        // the phase and restarts at stage 1.
        if (until > 0L && now >= until) {
            completeNewUniverse(entity);
            tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
            tag.putInt(TAG_STAGE, 1);
            instance.markDirty();
        }
        // advanceStage never returns less than 1.
        int stage = MadeInHeavenLordOfAccelerationSkill.advanceStage(instance, entity, TAG_STAGE);
        // While a phase runs, the stage stays at 20 because advanceStage caps it there. The
        // deadline test therefore keeps a second phase from starting until this one completes.
        if (stage >= MadeInHeavenLordOfAccelerationSkill.MAX_STAGE && tag.getLong(TAG_NEW_UNIVERSE_UNTIL) <= 0L) {
            beginNewUniverse(entity);
            // For example, reaching stage 20 at game time 10,000 sets the deadline to 10,600.
            tag.putLong(TAG_NEW_UNIVERSE_UNTIL, now + NEW_UNIVERSE_TICKS);
            instance.markDirty();
        }
        // The second number is 2 + stage / 5 with integer division: stage 1 gives 2 and stage 20
        // gives 6, one higher than Made in Heaven at the same stage.
        TemporalAuthorityHelper.applyMovementBuff(entity, 40, 2 + stage / 5);
        // Once a second it shows the phase's remaining seconds (600 ticks left shows "30s");
        // outside a phase it shows the stage instead.
        if (entity.tickCount % 20 == 0)
            TemporalAuthorityHelper.sendAction(entity, tag.getLong(TAG_NEW_UNIVERSE_UNTIL) > now ? "New Universe: " + (tag.getLong(TAG_NEW_UNIVERSE_UNTIL) - now) / 20L + "s"
                    : "Universal Acceleration: Stage " + stage + "/" + MadeInHeavenLordOfAccelerationSkill.MAX_STAGE, ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Records the position of each living entity nearbyLiving returns within 64 blocks, apart from
     * the user, and replaces any earlier snapshot of the same user.
     */
    private static void beginNewUniverse(LivingEntity user) {
        Map<UUID, Vec3> positions = new HashMap<>();
        for (LivingEntity living : TemporalAuthorityHelper.nearbyLiving(user, NEW_UNIVERSE_RADIUS))
            if (living != user) positions.put(living.getUUID(), living.position());
        TIMELINES.put(user.getUUID(), positions);
        TemporalAuthorityHelper.sendChat(user, "New Universe has begun.", ChatFormatting.GOLD);
    }

    /**
     * Removes the snapshot and teleports each entity that is still alive and found in the user's
     * current level back to its stored position; entities not found there are skipped. The
     * completion message is sent even when no snapshot existed.
     */
    private static void completeNewUniverse(LivingEntity user) {
        Map<UUID, Vec3> positions = TIMELINES.remove(user.getUUID());
        if (positions != null && user.level() instanceof ServerLevel level) {
            for (Map.Entry<UUID, Vec3> entry : positions.entrySet()) {
                Entity found = level.getEntity(entry.getKey());
                if (found instanceof LivingEntity living && living.isAlive())
                    living.teleportTo(entry.getValue().x, entry.getValue().y, entry.getValue().z);
            }
        }
        TemporalAuthorityHelper.sendChat(user, "New Universe is complete. The world has looped.", ChatFormatting.GOLD);
    }

    /** Drops the stored New Universe loop positions of the entity. */
    public static void clearTimeline(UUID entity) {
        TIMELINES.remove(entity);
    }
}
