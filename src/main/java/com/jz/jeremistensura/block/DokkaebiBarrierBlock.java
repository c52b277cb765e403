/*
 * Block defined by properties alone: hardness -1 stops survival mining, the bedrock-level blast
 * resistance withstands explosions, pistons cannot push it, and it drops nothing.
 */
package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The unbreakable translucent wall of Dokkaebi cages and Nebula headquarters. */
public class DokkaebiBarrierBlock extends Block {
    public DokkaebiBarrierBlock() {
        // noOcclusion keeps neighbouring faces drawn, so the wall can be seen through.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK));
    }
}
