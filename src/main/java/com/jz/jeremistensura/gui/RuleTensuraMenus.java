package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/** Rulebook and The Law menus. */
public final class RuleTensuraMenus {
    private RuleTensuraMenus() {}

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
