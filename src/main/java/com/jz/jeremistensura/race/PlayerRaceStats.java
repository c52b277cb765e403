package com.jz.jeremistensura.race;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Player race's rolled stats, upgrade levels and their attribute modifiers (guidebook II.1a).
 */
public final class PlayerRaceStats {

    private PlayerRaceStats() {}

    /** Rolls the starting stats once; true when they were rolled just now. */
    public static boolean ensureStartingStats(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The rolled base maximum MP. */
    public static double baseMp(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The rolled base maximum Aura. */
    public static double baseAp(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void apply(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tick(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateSprint(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearModifiers(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
