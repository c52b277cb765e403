/*
 * A Unique skill whose only behaviour is opening the shared rule menu when its key is pressed by a
 * server-side player; TheLawLordOfCommandmentsSkill opens the same menu, so changes to the menu
 * affect both skills.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.RuleTensuraMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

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

    /** Opens the rule menu (RuleTensuraMenus). */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only a ServerPlayer can be sent the menu, so client-side calls and non-player entities
        // do nothing.
        if (entity instanceof ServerPlayer player) RuleTensuraMenus.open(player);
    }
}
