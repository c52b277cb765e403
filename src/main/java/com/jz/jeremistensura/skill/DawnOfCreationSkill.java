/*
 * Ultimate skill whose every hook (learn, forget, tick, press, hold, release, toggle) forwards
 * straight to DawnOfCreationManager, which holds all the behaviour. The class itself fixes only
 * seven mode ids, the magicule cost of two of them, and that the skill can be toggled and ticks.
 * Toggling on or off sets the manager's retaliatory authority to true or false.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dawn of Creation: the operator-only authority, run by {@link DawnOfCreationManager}.
 */
public class DawnOfCreationSkill extends Skill {
    /**
     * These indexes are what the manager receives as the mode in press, hold and release.
     */
    public static final int MODE_TIME_STOP = 0;
    public static final int MODE_DIVINE_SMITE = 1;
    public static final int MODE_WORLD_CREATOR = 2;
    public static final int MODE_DISCARD = 3;
    public static final int MODE_JUDGEMENT_DAY = 4;
    public static final int MODE_DIVINE_EVOLUTION = 5;
    public static final int MODE_DESCEND = 6;

    public DawnOfCreationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/dawn_of_creation.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_STOP -> "dawn_of_creation.time_stop";
            case MODE_DIVINE_SMITE -> "dawn_of_creation.divine_smite";
            case MODE_WORLD_CREATOR -> "dawn_of_creation.world_creator";
            case MODE_DISCARD -> "dawn_of_creation.discard";
            case MODE_JUDGEMENT_DAY -> "dawn_of_creation.judgement_day";
            case MODE_DIVINE_EVOLUTION -> "dawn_of_creation.divine_evolution";
            case MODE_DESCEND -> "dawn_of_creation.descend";
            default -> super.getModeId(instance, mode);
        };
    }

    /** DawnOfCreationManager refunds these costs when Divine Smite or Judgement Day fails. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Divine Smite and Judgement Day cost magicules; every other mode is free.
        return switch (mode) {
            case MODE_DIVINE_SMITE -> 100_000.0D;
            case MODE_JUDGEMENT_DAY -> 200_000.0D;
            default -> 0.0D;
        };
    }

    /** Toggling sets the retaliatory authority (DawnOfCreationManager.setRetaliatoryAuthority). */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always true, so onTick reaches tickSkill every tick.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.onForget(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.tickSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The key number is dropped; the manager gets only the mode.
        DawnOfCreationManager.press(instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The manager's boolean is returned unchanged as the hold result.
        return DawnOfCreationManager.hold(instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        // The key number is dropped here too.
        DawnOfCreationManager.release(instance, entity, heldTicks, mode);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, false);
    }
}
