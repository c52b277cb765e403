// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game event bus: ticks, players, entities, commands. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
