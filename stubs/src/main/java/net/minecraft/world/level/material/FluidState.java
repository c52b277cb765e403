// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.material;

/**
 * Unlike Minecraft's, keeps no fluid type or level.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);
    public static final FluidState LAVA = new FluidState(true);
    private final boolean fluid;

    private FluidState(boolean fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() { return !fluid; }
}
