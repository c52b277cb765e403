package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * The World: the temporal Unique Skill that stops time (guidebook I.3.9).
 */
public class TheWorldSkill extends Skill {

    public TheWorldSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/the_world.png");
    }
}
