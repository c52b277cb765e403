/*
 * Spawns NPC Incarnations beside Overworld regional scenarios and removes them when a scenario
 * ends. A spawn call gives at most one NPC; it has a 50% chance, rolls the NPC's name and stats,
 * binds it to the scenario with REGIONAL scope, and marks it persistent. Cleanup scans every
 * loaded level and discards each NPC whose bound scenario id matches, so the scenario id is the
 * only link between the two.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Spawns, binds and cleans up NPC Incarnations. */
public final class NpcIncarnationManager {
    /** Chance that an Overworld Regional Scenario receives an additional NPC party. */
    private static final double REGIONAL_PARTY_CHANCE = 0.5D;

    private NpcIncarnationManager() {}

    /** NPC Incarnations only ever appear in the Overworld; a Regional Scenario there may receive one, bound to it. */
    public static Optional<NpcIncarnationEntity> maybeSpawnForRegionalScenario(ServerLevel level, UUID scenarioId,
                                                                               WorldScenarioManager.Grade grade, BlockPos center) {
        // canJoinScenario accepts any non-null grade, so only a null grade is rejected here.
        // nextDouble is in [0, 1), so a roll of 0.5 or more, which is half of all rolls, skips the
        // spawn.
        if (!level.dimension().equals(Level.OVERWORLD) || !NpcIncarnationData.canJoinScenario(grade)
                || level.getRandom().nextDouble() >= REGIONAL_PARTY_CHANCE) return Optional.empty();
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        // The entity type's create may return null, and then nothing is spawned.
        if (npc == null) return Optional.empty();
        // nextInt(9) - 4 gives an offset of -4 to 4, and the + 0.5 puts the NPC on a block centre.
        // For centre x = 10, x falls between 6.5 and 14.5. The yaw is random in [0, 360).
        npc.moveTo(center.getX() + 0.5D + level.getRandom().nextInt(9) - 4, center.getY(), center.getZ() + 0.5D + level.getRandom().nextInt(9) - 4,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        NpcIncarnationData.generate(npc, level.getRandom());
        npc.bindToScenario(grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenarioId);
        // Persistence keeps the NPC from despawning on its own, so it lasts until cleanupScenario
        // discards it.
        npc.setPersistenceRequired();
        // addFreshEntity returns false when the level refuses the entity, and then the caller gets
        // an empty result.
        return level.addFreshEntity(npc) ? Optional.of(npc) : Optional.empty();
    }

    /** Scenario-bound Incarnations last only as long as their scenario. */
    public static void cleanupScenario(MinecraftServer server, UUID scenarioId, boolean completed) {
        for (ServerLevel level : server.getAllLevels()) {
            // Discards happen over a snapshot list and not over the level's live entity iterable.
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                // Unbound NPCs hold an empty Optional, so the filter never matches them.
                if (entity instanceof NpcIncarnationEntity npc && npc.scenarioId().filter(scenarioId::equals).isPresent()) npc.discard();
            }
        }
    }
}
