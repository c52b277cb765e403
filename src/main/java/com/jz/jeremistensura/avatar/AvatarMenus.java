package com.jz.jeremistensura.avatar;

import net.minecraft.server.level.ServerPlayer;

/** Avatar's Designate Consciousness menus. */
public final class AvatarMenus {
    private AvatarMenus() {}

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
