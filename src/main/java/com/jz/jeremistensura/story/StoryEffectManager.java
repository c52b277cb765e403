package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/** Applies the benefits of equipped Stories, titles and fragments. */
public final class StoryEffectManager {
    private StoryEffectManager() {}

    public static void reapply(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double appraisalRangeMultiplier(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean showsGiantStoryGrade(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
