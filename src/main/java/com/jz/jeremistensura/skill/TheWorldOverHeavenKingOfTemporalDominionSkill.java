/*
 * Adds the top tier of the time-stop line to ChronosLordOfStoppedTimeSkill and routes three modes
 * on the server. Mode 0 runs a King-tier clash check, then a stasis over radius 100 whose length
 * the clash can shorten. Mode 1 strikes the entity being targeted, and mode 2 freezes nearby
 * projectiles on press and on every held tick. Any other mode falls back to the parent. Each
 * action checks and then sets its own per-mode cooldown.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class TheWorldOverHeavenKingOfTemporalDominionSkill extends ChronosLordOfStoppedTimeSkill {
    public static final int MODE_HEAVENS_TIME_STOP = 0;
    public static final int MODE_TEMPORAL_OVERWRITE = 1;
    public static final int MODE_OVER_HEAVEN_FROZEN_PROJECTILES = 2;

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_world_over_heaven_king_of_temporal_dominion.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 8_000_000D; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case MODE_HEAVENS_TIME_STOP -> "the_world_over_heaven.heavens_time_stop"; case MODE_TEMPORAL_OVERWRITE -> "the_world_over_heaven.temporal_overwrite"; case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> "the_world_over_heaven.frozen_projectiles"; default -> super.getModeId(instance, mode); }; }
    /**
     * Magicule cost per mode. Any mode outside the three listed costs 0.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return switch (mode) { case MODE_HEAVENS_TIME_STOP -> 1_500_000D; case MODE_TEMPORAL_OVERWRITE -> 250_000D; case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> 2_500D; default -> 0D; }; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Skill effects run only on the server, and the client returns before any mode is handled.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_HEAVENS_TIME_STOP -> useHeavensTimeStop(instance, entity);
            case MODE_TEMPORAL_OVERWRITE -> useTemporalOverwrite(instance, entity);
            case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> useFrozenProjectilesOverHeaven(instance, entity);
            default -> super.onPressed(instance, entity, heldTicks, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        // Freezing repeats every held tick in projectile mode with no cooldown or mastery gain.
        // This is what keeps projectiles stopped while the key is held.
        if (mode == MODE_OVER_HEAVEN_FROZEN_PROJECTILES) TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        return true;
    }

    protected void useHeavensTimeStop(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_HEAVENS_TIME_STOP)) return;
        // timeStopLine true makes accelerating entities within 100 blocks the opponents of this
        // King-tier stop.
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100.0D, TemporalAuthorityHelper.TIER_KING, true);
        // A failed clash sets a cooldown of only 60 against 600 on success, so a blocked attempt
        // is cheaper to retry.
        if (!clash.success) { TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED); instance.setCoolDown(60, MODE_HEAVENS_TIME_STOP); return; }
        // Base length is 400 ticks scaled by the clash multiplier, with a floor of 60. A 0.75
        // multiplier gives 300 ticks, which the message shows as 15.00s.
        int ticks = (int) Math.max(60L, Math.round(400.0D * clash.durationMultiplier));
        TemporalAuthorityHelper.applyStasis(entity, 100.0D, ticks, TemporalAuthorityHelper.TIER_KING, ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_START.get(), ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_END.get());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(600, MODE_HEAVENS_TIME_STOP);
        TemporalAuthorityHelper.sendAction(entity, "Time Stop: " + String.format("%.2f", ticks / 20.0D) + "s", ChatFormatting.GOLD);
    }

    protected void useFrozenProjectilesOverHeaven(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_OVER_HEAVEN_FROZEN_PROJECTILES)) return;
        TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        instance.addMasteryPoint(entity);
        // Freezing on press shares the 12-block radius used by onHeld but adds a cooldown of 30.
        instance.setCoolDown(30, MODE_OVER_HEAVEN_FROZEN_PROJECTILES);
    }

    protected void useTemporalOverwrite(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TEMPORAL_OVERWRITE)) return;
        // Targets the entity the user is aiming at within 8 blocks. With no target the attempt
        // costs only a cooldown of 15.
        LivingEntity target = TemporalAuthorityHelper.getTarget(entity, 8.0D);
        if (target == null) { TemporalAuthorityHelper.sendAction(entity, "No target to overwrite.", ChatFormatting.YELLOW); instance.setCoolDown(15, MODE_TEMPORAL_OVERWRITE); return; }
        // Damage scales with the target's own max health: 10%, so a target with 200 max health
        // takes 20.
        target.hurt(target.damageSources().generic(), target.getMaxHealth() * 0.1F);
        // Nudges the target 0.1 blocks upward in place.
        target.teleportTo(target.getX(), target.getY() + 0.10D, target.getZ());
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Removes 15% of the target's max magicule, clamped at 0. A target with a max of 100,000
        // and 10,000 current ends at 0.
        existence.setMagicule(Math.max(0D, existence.getMagicule() - EnergyHelper.getMaxMagicule(target) * 0.15D));
        existence.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(180, MODE_TEMPORAL_OVERWRITE);
    }
}
