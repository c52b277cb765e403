package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Spawns, binds and cleans up NPC Incarnations. */
public final class NpcIncarnationManager {
    private NpcIncarnationManager() {}

    public static Optional<NpcIncarnationEntity> maybeSpawnForRegionalScenario(ServerLevel level, UUID scenarioId,
                                                                               WorldScenarioManager.Grade grade, BlockPos center) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void cleanupScenario(MinecraftServer server, UUID scenarioId, boolean completed) {
        throw new UnsupportedOperationException("not written yet");
    }
}
