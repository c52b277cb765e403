package com.jz.jeremistensura.scenario;

import net.minecraft.world.level.Level;

/** Hidden Scenario — Theatre Dungeon in jeremis_tensura:subtheatredungeon. */
public final class TheatreDungeonManager {
    private TheatreDungeonManager() {}

    public static boolean isTheatreDimension(Level level) {
        throw new UnsupportedOperationException("not written yet");
    }
}
