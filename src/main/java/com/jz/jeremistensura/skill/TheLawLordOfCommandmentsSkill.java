package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * The Law, Lord of Commandments: the Ultimate evolution of Rulebook (guidebook I.3.11a).
 */
public class TheLawLordOfCommandmentsSkill extends Skill {

    public TheLawLordOfCommandmentsSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_law_lord_of_commandments.png");
    }
}
