package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Rulebook: the Unique Skill of written conditions and punishments (guidebook I.3.11).
 */
public class RulebookSkill extends Skill {

    public RulebookSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/rulebook.png");
    }
}
