package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Chronos, Lord of Stopped Time: the Ultimate evolution of The World (guidebook I.3.9a).
 * The World Over Heaven extends it.
 */
public class ChronosLordOfStoppedTimeSkill extends Skill {

    public ChronosLordOfStoppedTimeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/chronos_lord_of_stopped_time.png");
    }
}
