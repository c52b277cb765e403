package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** One endpoint of a linked Nebula Portal pair. */
public class NebulaPortalBlock extends Block {
    public NebulaPortalBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 11)
                .pushReaction(PushReaction.BLOCK));
    }
}
