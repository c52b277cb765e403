package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Evil Kitchen: the starter Unique of invisible slashes, Cleave, Dismantle, Dice and Furnace (guidebook I.3.2).
 */
public class EvilKitchenSkill extends Skill {

    public EvilKitchenSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/evil_kitchen.png");
    }

    /** Breaks blocks along the user's look line, with capped destruction. */
    public static void destroyBlocksLine(LivingEntity user, double length, float power) {
        throw new UnsupportedOperationException("not written yet");
    }
}
