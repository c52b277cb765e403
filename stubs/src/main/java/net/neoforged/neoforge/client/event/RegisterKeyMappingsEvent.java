// Stand-in for NeoForge client events (net.neoforged.neoforge.client), written for this project; no client runs here.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {}
}
