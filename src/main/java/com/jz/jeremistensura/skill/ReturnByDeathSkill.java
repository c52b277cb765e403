/*
 * Defines a four-mode Unique skill whose behaviour lives in static methods of
 * ReturnByDeathManager: learning, forgetting, each tick, damage taken, presses, holds and releases
 * are forwarded with the skill instance and entity. Invisible Grasp and Invisible Punch act on a
 * press, while Forced Return and Heart Stopper are channelled while the key is held. Every release
 * goes to releaseChannel whatever the mode. The MODE_ constants are the indices that getModeId,
 * onPressed and onHeld switch on, so they must stay in step with the count from getModes.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Return by Death: the world-exclusive Unique (guidebook I.3.0 / I.3.0a), run by {@link ReturnByDeathManager}.
 */
public class ReturnByDeathSkill extends Skill {
    /**
     * Mode indices 0 to 3; any index without a case here reaches the base class in getModeId and
     * does nothing in onPressed or onHeld.
     */
    public static final int MODE_FORCED_RETURN = 0;
    public static final int MODE_INVISIBLE_GRASP = 1;
    public static final int MODE_INVISIBLE_PUNCH = 2;
    public static final int MODE_HEART_STOPPER = 3;

    public ReturnByDeathSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/return_by_death.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Matches the four MODE_ constants; raising it without adding a case would send the new
        // index to super.getModeId.
        return 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORCED_RETURN -> "return_by_death.forced_return";
            case MODE_INVISIBLE_GRASP -> "return_by_death.invisible_grasp";
            case MODE_INVISIBLE_PUNCH -> "return_by_death.invisible_punch";
            case MODE_HEART_STOPPER -> "return_by_death.heart_stopper";
            // Indices outside 0 to 3 fall back to the base class's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always ticking lets the manager's per-tick work run through onTick in every state of the
        // skill.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        ReturnByDeathManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        ReturnByDeathManager.onForget(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        ReturnByDeathManager.tickSkill(instance, entity);
    }

    /** Damage taken breaks the Forced Return and Heart Stopper channels. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Only the current amount is passed on; the Changeable is never set here, so this skill
        // does not alter the damage itself.
        ReturnByDeathManager.onSkillDamage(instance, entity, source, amount.get());
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the two instant modes act on a press; Forced Return and Heart Stopper are driven
        // from onHeld instead.
        if (mode == MODE_INVISIBLE_GRASP) ReturnByDeathManager.useInvisibleGrasp(instance, entity);
        else if (mode == MODE_INVISIBLE_PUNCH) ReturnByDeathManager.useInvisiblePunch(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return switch (mode) {
            // The channelled modes return whatever the manager decides for this tick; the press
            // modes return false.
            case MODE_FORCED_RETURN -> ReturnByDeathManager.holdForcedReturn(instance, entity, heldTicks);
            case MODE_HEART_STOPPER -> ReturnByDeathManager.holdHeartStopper(instance, entity, heldTicks);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        // Release is forwarded for all modes, press modes included, with the hold length and mode
        // so the manager can decide what to end.
        ReturnByDeathManager.releaseChannel(instance, entity, heldTicks, mode);
    }
}
