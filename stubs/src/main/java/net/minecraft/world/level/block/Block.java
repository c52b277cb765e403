// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        defaultState = new BlockState(this, new HashMap<>());
    }

    /** Declares the block's properties with their default values. */
    protected void withProperties(Map<Property<?>, Comparable<?>> defaults) {
        defaultState = new BlockState(this, new HashMap<>(defaults));
    }

    /** What the block's properties are set to, for {@link BlockState}. */
    public record Settings(float destroyTime, float explosionResistance, boolean collision, boolean replaceable, boolean liquid) {
    }

    public Settings properties() {
        return new Settings(properties.destroyTimeValue(), properties.explosionResistanceValue(), properties.hasCollisionValue(),
                properties.replaceableValue(), properties.liquidValue());
    }

    public BlockState defaultBlockState() { return defaultState; }
    /**
     * Only these two count here; in the game, void air is air too.
     */
    public boolean isAirBlock() { return this == Blocks.AIR || this == Blocks.CAVE_AIR; }
    public float getExplosionResistance() { return properties.explosionResistanceValue(); }

    @Override
    public Item asItem() {
        Item item = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return item == null ? net.minecraft.world.item.Items.AIR : item;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** Using the block with an empty hand, or when the held item did nothing with it. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** How the host calls {@link #useWithoutItem}. */
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit);
    }

    /**
     * Only returns the state; the game's version also plays the break effect and sends a
     * block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /**
     * Gives the bare registry key; the game wraps it as Block{key}.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(this)); }
}
