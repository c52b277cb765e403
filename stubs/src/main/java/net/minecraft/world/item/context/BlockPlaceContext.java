// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Placing against a face: the block goes into the clicked position when it is replaceable, else next to it. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getHitResult().getBlockPos();
        placePos = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return placePos; }
}
