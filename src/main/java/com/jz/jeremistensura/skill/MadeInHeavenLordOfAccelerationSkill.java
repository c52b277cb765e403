package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Made in Heaven, Lord of Acceleration: the Ultimate acceleration skill (guidebook I.3.10a). Stages develop while
 * toggled; TemporalAuthorityHelper reads the tags {@code MadeInHeavenActive} and {@code MadeInHeavenStage}.
 */
public class MadeInHeavenLordOfAccelerationSkill extends Skill {

    public MadeInHeavenLordOfAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/made_in_heaven_lord_of_acceleration.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
}
