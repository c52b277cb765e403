/*
 * Holds the key of this mod's subtheatredungeon dimension and a check that compares a level's
 * dimension key against it. A null level simply counts as not being that dimension, so callers
 * need no null check of their own.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Hidden Scenario — Theatre Dungeon in jeremis_tensura:subtheatredungeon. */
public final class TheatreDungeonManager {
    public static final ResourceKey<Level> THEATRE = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subtheatredungeon"));

    private TheatreDungeonManager() {}

    public static boolean isTheatreDimension(Level level) {
        return level != null && level.dimension().equals(THEATRE);
    }
}
