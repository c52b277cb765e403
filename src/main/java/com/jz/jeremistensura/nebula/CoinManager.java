package com.jz.jeremistensura.nebula;

import net.minecraft.server.level.ServerPlayer;

/** The persistent Coin wallet of each player. */
public final class CoinManager {
    private CoinManager() {}

    public static long balance(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void add(ServerPlayer player, long amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean take(ServerPlayer player, long amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void set(ServerPlayer player, long amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean pay(ServerPlayer sender, ServerPlayer receiver, long amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int scenarioReward(String reward) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        throw new UnsupportedOperationException("not written yet");
    }
}
