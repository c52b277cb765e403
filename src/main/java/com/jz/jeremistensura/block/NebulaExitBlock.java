package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The permanent block above a Nebula headquarters beacon that leads back out. */
public class NebulaExitBlock extends Block {
    public NebulaExitBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_MAGENTA)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 15)
                .pushReaction(PushReaction.BLOCK));
    }
}
