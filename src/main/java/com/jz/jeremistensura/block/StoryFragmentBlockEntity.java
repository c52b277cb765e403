/*
 * Keeps one FragmentRecord for a placed Story Fragment and saves it with the world under the
 * Fragment tag. It uses StoryFragmentItem's write and read, so the block and the item share one
 * encoding.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.registry.ModBlockEntities;
import com.jz.jeremistensura.story.PlayerStoryData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The one fragment record a Story Fragment block holds until it is mined. */
public class StoryFragmentBlockEntity extends BlockEntity {
    /**
     * The record is null until setRecord is called, and a null record is not written at all.
     */
    private PlayerStoryData.FragmentRecord record;

    public StoryFragmentBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORY_FRAGMENT.get(), pos, state);
    }

    public PlayerStoryData.FragmentRecord record() {
        return record;
    }

    public void setRecord(PlayerStoryData.FragmentRecord record) {
        this.record = record;
        // Marks the block entity dirty so the new record is saved with its chunk.
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (record != null) tag.put("Fragment", StoryFragmentItem.write(record));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getCompound yields an empty tag when no Fragment was saved, and whatever read returns
        // for that becomes the record.
        record = StoryFragmentItem.read(tag.getCompound("Fragment"));
    }
}
