package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Judgement: the starter Unique of dodging and KARMA (guidebook I.3.J). Its modes run through
 * {@link JudgementManager}; the mode numbers are the manager's cooldown slots.
 */
public class JudgementSkill extends Skill {
    public static final int MODE_BONE_SPEAR = 0;
    public static final int MODE_BLUE_SOUL = 1;
    public static final int MODE_GASTER_BLASTER = 2;
    public static final int MODE_DODGE = 3;
    public static final int MODE_GRAVITY_FLIP = 4;
    public static final int MODE_FINAL_CORRIDOR = 5;

    public JudgementSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/judgement.png");
    }

    /** Toggled with KARMA 3 or more, hits become Certain Outcome (JudgementManager.modifyOutgoing). */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_SPEAR -> "judgement.bone_spear";
            case MODE_BLUE_SOUL -> "judgement.blue_soul";
            case MODE_GASTER_BLASTER -> "judgement.gaster_blaster";
            case MODE_DODGE -> "judgement.dodge";
            case MODE_GRAVITY_FLIP -> "judgement.gravity_flip";
            case MODE_FINAL_CORRIDOR -> "judgement.final_corridor";
            default -> super.getModeId(instance, mode);
        };
    }

    /** Later: the JudgementManager.use* of the mode, with the held ticks as the charge. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Later: the JudgementManager.use* of the mode, with the held ticks as the charge. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Later: JudgementManager.modifyOutgoing(instance, user, target, amount, false). */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        throw new UnsupportedOperationException("not written yet");
    }
}
