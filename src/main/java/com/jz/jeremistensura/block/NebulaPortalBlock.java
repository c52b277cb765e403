/*
 * Connects a portal block to NebulaPortalManager. Placing it registers the new endpoint under the
 * pair id read from the placing item stack. Using it travels to the twin, and sneak-using it
 * dismantles the pair. The block keeps no state of its own, since all pairing is held by the
 * manager, and every manager call here runs on the server with a ServerPlayer.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.nebula.NebulaPortalManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** One endpoint of a linked Nebula Portal pair: use it to cross to its twin, sneak-use it to recover the pair. */
public class NebulaPortalBlock extends Block {
    public NebulaPortalBlock() {
        // Hardness -1 means mining cannot remove it in survival. The light level of 11 is the same
        // for every state.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 11)
                .pushReaction(PushReaction.BLOCK));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // setPlacedBy runs on both sides, so only the server registers, and only when a player
        // placed the block; blocks placed by other means are never registered.
        if (!level.isClientSide() && placer instanceof ServerPlayer player) {
            // The pair id comes from the item stack, so both endpoints placed from one pair share
            // it.
            NebulaPortalManager.registerPlacedEndpoint(player, pos, NebulaPortalBlockItem.pairId(stack));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success so the hand swings, and the server does the work.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // Sneaking chooses dismantle over travel, and both calls receive this block's position.
        if (serverPlayer.isShiftKeyDown()) NebulaPortalManager.dismantle(serverPlayer, pos);
        else NebulaPortalManager.travel(serverPlayer, pos);
        return InteractionResult.SUCCESS;
    }
}
