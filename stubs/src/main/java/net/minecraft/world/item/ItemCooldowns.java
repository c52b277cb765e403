// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items that can't be used again until the given tick. */
public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tickCount;

    public void addCooldown(Item item, int ticks) { until.put(item, tickCount + ticks); }
    public boolean isOnCooldown(Item item) { return until.getOrDefault(item, 0) > tickCount; }
    public void tick() { tickCount++; }
}
