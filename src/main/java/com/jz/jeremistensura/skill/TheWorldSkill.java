/*
 * A Unique skill with a single Time Stop mode costing 100,000 magicules. A server-side press calls
 * stopTime, which asks TemporalAuthorityHelper to resolve any clash of temporal authority within
 * the radius, then applies stasis for the resulting length and sets the cooldown. stopTime is
 * static and package-visible, taking tier, duration and cooldown as arguments, so other skills in
 * the package can reuse it.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The World: the temporal Unique Skill that stops time (guidebook I.3.9).
 */
public class TheWorldSkill extends Skill {
    public static final int MODE_TIME_STOP = 0;
    /**
     * The same radius is passed to both the clash check and the stasis, so the area tested and the
     * area frozen match.
     */
    public static final double TIME_STOP_RADIUS = 100.0D;

    public TheWorldSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/the_world.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250_000D;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_TIME_STOP ? "the_world.time_stop" : super.getModeId(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Time Stop has a cost; any other index is free.
        return mode == MODE_TIME_STOP ? 100_000D : 0D;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || mode != MODE_TIME_STOP) return;
        // Unique tier, 100 ticks base (5.00s by the division by 20 in the message) and a 300
        // cooldown.
        stopTime(instance, entity, TemporalAuthorityHelper.TIER_UNIQUE, 100, 300);
    }

    /**
     * Stops time in the moving radius at the tier for the base duration, shortened when a weaker acceleration resists;
     * a stronger or equal authority breaks it and only a short cooldown follows.
     */
    static void stopTime(ManasSkillInstance instance, LivingEntity entity, int tier, int baseTicks, int cooldownSeconds) {
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, TIME_STOP_RADIUS, tier, true);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            // A lost clash still sets a 60 cooldown, far shorter than the success cooldown, and
            // grants no mastery.
            instance.setCoolDown(60, MODE_TIME_STOP);
            return;
        }
        // Duration is floored at 40 ticks: base 100 times a multiplier of 0.3 rounds to 30 and is
        // raised to 40 (2.00s), while a multiplier of 1.0 keeps 100 (5.00s).
        int ticks = (int) Math.max(40L, Math.round(baseTicks * clash.durationMultiplier));
        TemporalAuthorityHelper.applyStasis(entity, TIME_STOP_RADIUS, ticks, tier);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cooldownSeconds, MODE_TIME_STOP);
        TemporalAuthorityHelper.sendAction(entity, "Time Stop: " + String.format("%.2f", ticks / 20.0D) + "s", ChatFormatting.GOLD);
    }
}
