package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Hadal, Lord of the Abyss: the Ultimate evolution of Ocean Memory.
 */
public class HadalLordOfTheAbyssSkill extends OceanMemorySkill {

    public HadalLordOfTheAbyssSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/hadal_lord_of_the_abyss.png");
    }
}
