package com.jz.jeremistensura.scenario;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Personal (Sponsor) scenarios. */
public final class ScenarioManager {
    private ScenarioManager() {}

    public static void init() {
    }

    public static boolean hasActiveScenario(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isScenarioBoss(Entity entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
