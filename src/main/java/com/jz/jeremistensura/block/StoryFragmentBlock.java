package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The mineable Story Fragment left by Incarnations and manifestations. */
public class StoryFragmentBlock extends Block {
    public StoryFragmentBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(1.5F, 6.0F)
                .sound(SoundType.AMETHYST));
    }
}
