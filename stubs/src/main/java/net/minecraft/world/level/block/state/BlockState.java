// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block with values for its properties; immutable. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.isAirBlock(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        // A new state object is made on each call, unlike Minecraft, which returns one shared
        // state per combination of values, so compare states with equals here, not ==.
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public float getDestroySpeed(Level level, BlockPos pos) { return block.properties().destroyTime(); }
    public boolean canBeReplaced() { return block.properties().replaceable(); }
    public boolean blocksMotion() { return block.properties().collision(); }
    /**
     * Solidity and solid rendering both just follow collision here, unlike Minecraft, which works
     * them out from the block's shape and occlusion.
     */
    public boolean isSolid() { return blocksMotion(); }
    public boolean isSolidRender(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return blocksMotion(); }
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return blocksMotion() ? net.minecraft.world.phys.shapes.VoxelShape.BLOCK : net.minecraft.world.phys.shapes.VoxelShape.EMPTY;
    }
    /**
     * Every liquid block, lava included, gives the water fluid state here, unlike Minecraft, where
     * lava gives a lava fluid state.
     */
    public FluidState getFluidState() { return block.properties().liquid() ? FluidState.WATER : FluidState.EMPTY; }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
