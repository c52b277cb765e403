package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * New Heaven, King of Universal Acceleration (guidebook I.3.10a). Universal Acceleration runs while toggled;
 * TemporalAuthorityHelper reads the tags {@code NewUniverseUntil}, {@code NewHeavenActive} and
 * {@code NewHeavenStage}.
 */
public class NewHeavenKingOfUniversalAccelerationSkill extends Skill {

    public NewHeavenKingOfUniversalAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/new_heaven_king_of_universal_acceleration.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Drops the stored New Universe loop positions of the entity. */
    public static void clearTimeline(UUID entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
