package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/** Story titles a player earns and displays: every completed Story is a title; one is displayed. */
public final class StoryTitleManager {
    private StoryTitleManager() {}

    /** The displayed title, or blank when none is chosen. */
    public static String displayed(ServerPlayer player) {
        return PlayerStoryData.get(player).title();
    }
}
