package com.jz.jeremistensura.starstream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The ORV Paid Service: the world countdown and the flag that wakes the ORV systems. */
public final class PaidServiceManager {
    private PaidServiceManager() {}

    public static void init() {
    }

    public static boolean isActive(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean requireActive(ServerPlayer player, String feature) {
        throw new UnsupportedOperationException("not written yet");
    }
}
