package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/** Story titles a player earns and displays. */
public final class StoryTitleManager {
    private StoryTitleManager() {}

    public static String displayed(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
