// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size = 59999968.0D;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX() + 0.5D) < size / 2 && Math.abs(pos.getZ() + 0.5D) < size / 2;
    }

    public double getSize() { return size; }
}
