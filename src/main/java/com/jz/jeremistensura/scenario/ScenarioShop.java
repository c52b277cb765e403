package com.jz.jeremistensura.scenario;

import net.minecraft.server.level.ServerPlayer;

/** The Coin-priced Scenario Shop and the Player Shop. */
public final class ScenarioShop {
    private ScenarioShop() {}

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
