/*
 * An Ultimate-type skill that, like RulebookSkill, does one thing: when its key is pressed by a
 * server-side player it opens the same shared rule menu, so the two skills differ only in type and
 * icon.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.RuleTensuraMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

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

    /** Opens the rule menu (RuleTensuraMenus). */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player entities and client-side calls fall through without effect, since only a
        // ServerPlayer can be shown the menu.
        if (entity instanceof ServerPlayer player) RuleTensuraMenus.open(player);
    }
}
