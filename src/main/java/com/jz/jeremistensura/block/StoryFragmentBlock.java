/*
 * Places Story Fragments and pays them out. leave turns the spot where an Incarnation or
 * manifestation died into this block and stores a randomly chosen completed Story in its block
 * entity. Breaking the block turns that stored record into an item for the breaker. The record
 * passes from PlayerStoryData through StoryFragmentBlockEntity to StoryFragmentItem, and the block
 * itself keeps no state.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** The mineable Story Fragment left by Incarnations and manifestations: it holds one fragment, given to whoever mines it. */
public class StoryFragmentBlock extends Block implements EntityBlock {
    public StoryFragmentBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(1.5F, 6.0F)
                .sound(SoundType.AMETHYST));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoryFragmentBlockEntity(pos, state);
    }

    /**
     * This runs before the block is removed, while the block entity and its record can still be
     * read; a block whose record was never set gives nothing here.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level.getBlockEntity(pos) instanceof StoryFragmentBlockEntity fragment && fragment.record() != null) {
            ItemStack stack = StoryFragmentItem.create(fragment.record());
            // A full inventory drops the stack at the player instead of losing it.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * A dying Incarnation (a player holding completed Stories) or manifestation of a player Constellation leaves a
     * Story Fragment where it fell: one of those Stories, with their holder as its original owner.
     */
    public static void leave(LivingEntity victim) {
        // The holder is the dying player, or for a manifestation the Constellation player behind
        // it; anything else yields null, and nothing is left.
        ServerPlayer holder = victim instanceof ServerPlayer player ? player : ProjectionManager.manifestedConstellation(victim);
        BlockPos pos = victim.blockPosition();
        // Only a replaceable spot such as air is taken, so the fragment never overwrites a solid
        // block.
        if (holder == null || !victim.level().getBlockState(pos).canBeReplaced()) return;
        // Completed ids with no registered definition are dropped, so a player holding only
        // unknown ids leaves nothing.
        List<StoryDefinition> stories = PlayerStoryData.get(holder).completedStories().stream()
                .map(StoryRegistry::get).flatMap(Optional::stream).toList();
        if (stories.isEmpty()) return;
        // Each Story is equally likely: with three Stories, nextInt(3) yields 0, 1 or 2.
        StoryDefinition story = stories.get(victim.getRandom().nextInt(stories.size()));
        // Placing the block creates its block entity, which must exist before the record can be
        // stored in it.
        victim.level().setBlockAndUpdate(pos, ModBlocks.STORY_FRAGMENT.get().defaultBlockState());
        if (victim.level().getBlockEntity(pos) instanceof StoryFragmentBlockEntity fragment) {
            // The record names the holder as original owner and copies the Story's id, grade and
            // categories.
            fragment.setRecord(new PlayerStoryData.FragmentRecord(story.id(), holder.getUUID(), story.grade(), story.categories(), 1));
        }
    }
}
