package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The players, summoned mobs and learned skills that the skill tests look at. */
final class Lookup {
    private Lookup() {}

    /**
     * Null when no online player has that name.
     */
    static ServerPlayer player(String name) {
        return TestServer.server().getPlayerList().getPlayerByName(name);
    }

    /** The living entity summoned with this name, or null. */
    static LivingEntity mob(String name) {
        // Searches only the overworld. The first match is cast without a check, so the name must
        // belong to a living entity.
        for (Entity entity : TestServer.server().overworld().getAllEntities()) {
            if (entity.hasCustomName() && entity.getCustomName().getString().equals(name)) return (LivingEntity) entity;
        }
        return null;
    }

    static ManasSkillInstance skill(String player, ManasSkill skill) {
        // Null when the player hasn't learned the skill.
        return SkillAPI.getSkillsFrom(player(player)).getSkill(skill).orElse(null);
    }
}
