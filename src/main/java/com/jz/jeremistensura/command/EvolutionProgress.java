package com.jz.jeremistensura.command;

import net.minecraft.server.level.ServerPlayer;

/** Prints the requirements of a custom evolution line for /jeremistensura obtain. */
public final class EvolutionProgress {
    private EvolutionProgress() {}

    public static int show(ServerPlayer player, String ability) {
        throw new UnsupportedOperationException("not written yet");
    }
}
