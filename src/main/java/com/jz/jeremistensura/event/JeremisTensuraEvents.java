package com.jz.jeremistensura.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/** Game-event hooks that drive the mod's managers. */
public final class JeremisTensuraEvents {
    private JeremisTensuraEvents() {}

    public static void registerArchitecturyHooks() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
    }

    public static void checkCustomEvolutionNow(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
