package com.jz.jeremistensura.client;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** The J terminal key and the unbound Admin Console key. */
public final class StoryKeybind {
    private StoryKeybind() {}

    public static void register(RegisterKeyMappingsEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        throw new UnsupportedOperationException("not written yet");
    }
}
