package com.jz.jeremistensura.constellation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** A player's persistent Constellation record and Probability. */
public final class ConstellationData {
    private ConstellationData() {}

    public static CompoundTag data(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void save(ServerPlayer player, CompoundTag data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double probability(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setProbability(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addProbability(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addProbabilityRaw(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }
}
