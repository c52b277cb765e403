package com.jz.jeremistensura.skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Divine Blessing's Blessing Management menu (TensuraListMenu Kind.BLESSING).
 */
public final class DivineBlessingMenus {

    private DivineBlessingMenus() {}

    public static void open(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
