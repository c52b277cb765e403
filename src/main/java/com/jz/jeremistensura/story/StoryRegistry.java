package com.jz.jeremistensura.story;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Every Story the mod can complete. */
public final class StoryRegistry {
    private StoryRegistry() {}

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
