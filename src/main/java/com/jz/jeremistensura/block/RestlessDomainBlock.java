/*
 * Block shared by the Domain barrier and inner sphere. Each instance sets its own hardness, blast
 * resistance and light level, while the black map colour and having no drops are common to all of
 * them.
 */
package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** Barrier and inner-sphere blocks of the Domains. */
public class RestlessDomainBlock extends Block {
    public RestlessDomainBlock(float hardness, float resistance, int lightLevel) {
        // The lambda captures lightLevel, so every state of an instance emits the same level.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(hardness, resistance)
                .noLootTable()
                .lightLevel(state -> lightLevel));
    }
}
