package com.jz.jeremistensura.story;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The launch Giant Stories. */
public final class GiantStoryRegistry {
    public record GiantStory(ResourceLocation id, String name) {}

    private GiantStoryRegistry() {}

    public static Optional<GiantStory> get(ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
