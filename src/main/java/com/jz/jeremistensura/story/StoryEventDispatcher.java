package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/** Feeds story events to Story progress. */
public final class StoryEventDispatcher {
    private StoryEventDispatcher() {}

    public static void dispatch(StoryEventContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void fire(ServerPlayer player, StoryEventType type) {
        throw new UnsupportedOperationException("not written yet");
    }
}
