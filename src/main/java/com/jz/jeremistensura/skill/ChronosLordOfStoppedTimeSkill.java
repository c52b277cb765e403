/*
 * Ultimate skill with three modes, each run on the server when pressed. Time stop is handed to
 * TheWorldSkill.stopTime at the ultimate tier. Return to the Moment alternates between storing and
 * restoring a TemporalAuthorityHelper snapshot under one key. Time Beyond Time runs a temporal
 * clash and, on success, grants two buffs. The mode constants index the mode ids, the magicule
 * costs and the cooldown slots alike.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chronos, Lord of Stopped Time: the Ultimate evolution of The World (guidebook I.3.9a).
 * The World Over Heaven extends it.
 */
public class ChronosLordOfStoppedTimeSkill extends Skill {
    /**
     * The same numbers serve as mode indexes, cooldown slots and switch cases, so changing one
     * shifts all three.
     */
    public static final int MODE_TIME_STOP = 0;
    public static final int MODE_RETURN_TO_THE_MOMENT = 1;
    public static final int MODE_TIME_BEYOND_TIME = 2;
    /**
     * Snapshot key in the instance tag; the helper's expiry entry is this key with "Until"
     * appended, which the restore path deletes.
     */
    private static final String MOMENT = "ChronosMoment";

    public ChronosLordOfStoppedTimeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/chronos_lord_of_stopped_time.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Magicule cost to acquire the skill, separate from the per-mode costs below.
        return 2_000_000D;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_STOP -> "chronos.time_stop";
            case MODE_RETURN_TO_THE_MOMENT -> "chronos.return_to_the_moment";
            case MODE_TIME_BEYOND_TIME -> "chronos.time_beyond_time";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Any mode outside the three returns 0.
        return switch (mode) {
            case MODE_TIME_STOP -> 500_000D;
            case MODE_RETURN_TO_THE_MOMENT -> 50_000D;
            case MODE_TIME_BEYOND_TIME -> 100_000D;
            default -> 0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Everything below runs only on the server side.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_TIME_STOP -> TheWorldSkill.stopTime(instance, entity, TemporalAuthorityHelper.TIER_ULTIMATE, 200, 450);
            case MODE_RETURN_TO_THE_MOMENT -> returnToTheMoment(instance, entity);
            case MODE_TIME_BEYOND_TIME -> timeBeyondTime(instance, entity);
            default -> {
            }
        }
    }

    /** The first press stores the moment for 30 s; the next press within it returns there. */
    private void returnToTheMoment(ManasSkillInstance instance, LivingEntity entity) {
        // A restore is tried first; only when it fails (nothing stored, or the helper refuses it)
        // is a new moment stored. Storing sets no cooldown, while a return sets 120 on slot 1.
        if (TemporalAuthorityHelper.restoreSnapshot(instance, entity, MOMENT)) {
            // The expiry entry is cleared after a return so a stale deadline does not stay behind.
            instance.getOrCreateTag().remove(MOMENT + "Until");
            instance.addMasteryPoint(entity);
            instance.setCoolDown(120, MODE_RETURN_TO_THE_MOMENT);
            TemporalAuthorityHelper.sendAction(entity, "Returned to the stored moment.", ChatFormatting.GOLD);
            return;
        }
        TemporalAuthorityHelper.snapshotState(instance, entity, MOMENT, 30);
        TemporalAuthorityHelper.sendAction(entity, "Moment stored for 30s.", ChatFormatting.AQUA);
    }

    private void timeBeyondTime(ManasSkillInstance instance, LivingEntity entity) {
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 0.0D, TemporalAuthorityHelper.TIER_ULTIMATE, false);
        // The 60 cooldown is set before the success check, so a lost clash still costs it.
        instance.setCoolDown(60, MODE_TIME_BEYOND_TIME);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            return;
        }
        // 400 ticks is 20 seconds, and amplifier 1 is level II. The effects are not ambient, and
        // their particles are visible.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1, false, true));
        instance.addMasteryPoint(entity);
        TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.GOLD);
    }
}
