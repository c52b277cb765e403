package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/** The J terminal and the Admin Console pages. */
public final class HubMenus {
    private HubMenus() {}

    public static boolean handlePlayer(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleAdmin(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openOceanBurden(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
