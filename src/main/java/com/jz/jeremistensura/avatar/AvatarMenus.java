package com.jz.jeremistensura.avatar;

import net.minecraft.server.level.ServerPlayer;

/** Avatar's Designate Consciousness menus. */
public final class AvatarMenus {
    private AvatarMenus() {}

    /** No part of the mod opens an Avatar menu, so no action of one is handled. */
    public static boolean handle(ServerPlayer player, String action) {
        return false;
    }
}
