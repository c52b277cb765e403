package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * One for All: lineage ownership, Stockpile, Pass the Torch and Legacy, over {@link OneForAllSavedData}.
 */
public final class OneForAllManager {

    private OneForAllManager() {}

    public static void init() {
    }

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openStockpile(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Passes the skill to the looked-at player; true when it was passed. */
    public static boolean passTorch(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openLegacy(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Handles a TensuraListMenu Kind.ONE_FOR_ALL action. */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
