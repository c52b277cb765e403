package com.jz.jeremistensura.gui;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Scenario pages, scenario cards and scenario result popups. */
public final class ScenarioTensuraMenus {
    private ScenarioTensuraMenus() {}

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handlePopup(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void queueResult(ServerPlayer player, boolean success, String title, String grade, String condition,
                                   String progress, String reward, String penalty) {
        throw new UnsupportedOperationException("not written yet");
    }
}
