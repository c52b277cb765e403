package com.jz.jeremistensura.scenario;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Personal (Sponsor) scenarios. */
public final class ScenarioManager {
    /** Persistent-data flag of a boss that belongs to a player's own scenario (such as the Returner's campaign bosses). */
    public static final String BOSS_TAG = "JeremisScenarioBoss";

    private ScenarioManager() {}

    public static void init() {
    }

    /** True while a scenario issued to this player alone runs: Main Scenario #1. */
    public static boolean hasActiveScenario(ServerPlayer player) {
        return ProofOfValueManager.isRunning(player);
    }

    public static boolean isScenarioBoss(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(BOSS_TAG);
    }
}
