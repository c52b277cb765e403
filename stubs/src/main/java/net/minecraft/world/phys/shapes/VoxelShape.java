// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.phys.shapes;

/** A block's collision: either a full cube or nothing. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }
}
