// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity.ai.navigation;

/** Mobs here do not walk paths; stopping is all there is. */
public class PathNavigation {
    public void stop() {}
    public boolean isDone() { return true; }
}
