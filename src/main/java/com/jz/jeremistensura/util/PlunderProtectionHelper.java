/*
 * Static checks that sort an entity into protected NPC kinds or scenario-linked mobs. The two
 * checks are joined into one answer by isAnyPlunderProtected.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * 劫掠保护帮助类 - 判断NPC和剧情怪物是否受劫掠保护
 */
public final class PlunderProtectionHelper {
    private PlunderProtectionHelper() {}

    public static boolean isProtectedNpc(Entity entity) {
        return entity instanceof NpcIncarnationEntity
                || entity instanceof ConstellationManifestationEntity
                || ManifestationManager.isManifestation(entity);
    }

    public static boolean isScenarioMob(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (ScenarioManager.isScenarioBoss(entity) || WorldScenarioManager.isScenarioBoss(entity)) {
            return true;
        }
        // An incarnation counts only while it carries a scenario id; one with an empty id falls
        // through to the tag checks.
        if (entity instanceof NpcIncarnationEntity npc && npc.scenarioId().isPresent()) {
            return true;
        }

        // The boundary flag counts when its key is present at all, whatever its value. The
        // green-zone scenario key needs a stored UUID, and the last two flags must be true.
        CompoundTag tag = entity.getPersistentData();
        return tag.contains("JeremisScenarioBoundaryMob")
                || tag.hasUUID("JeremisGreenZoneScenario")
                || tag.getBoolean("JeremisEmergencyDefense")
                || tag.getBoolean("JeremisGreenZoneMonster");
    }

    /**
     * The NPC test runs first, so the scenario tests run only for entities it rejects.
     */
    public static boolean isAnyPlunderProtected(Entity entity) {
        return isProtectedNpc(entity) || isScenarioMob(entity);
    }
}
