package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/** The Story Archive pages. */
public final class StoryArchiveMenus {
    private StoryArchiveMenus() {}

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
