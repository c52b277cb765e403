package com.jz.jeremistensura.nebula;

import net.minecraft.server.level.ServerPlayer;

/** The no-slot Nebula interface. */
public final class NebulaMenus {
    private NebulaMenus() {}

    public static int open(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
