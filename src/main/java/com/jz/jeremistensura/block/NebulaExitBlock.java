/*
 * Defines an unbreakable block that glows at full light. Right-clicking it takes a server player
 * out of a Nebula headquarters through NebulaManager.exitHeadquarters.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.nebula.NebulaManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** The permanent block above a Nebula headquarters beacon that leads back out when used (not when stepped on). */
public class NebulaExitBlock extends Block {
    public NebulaExitBlock() {
        // Hardness -1 makes it unbreakable by hand. The huge blast resistance keeps explosions
        // from removing it. With no loot table nothing drops, and PushReaction.BLOCK stops pistons
        // from moving it.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_MAGENTA)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 15)
                .pushReaction(PushReaction.BLOCK));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers SUCCESS without acting, so the click counts as handled on both sides.
        // Only a ServerPlayer on the server is sent out.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        NebulaManager.exitHeadquarters(serverPlayer);
        return InteractionResult.SUCCESS;
    }
}
