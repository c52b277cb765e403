package com.jz.jeremistensura.item;

import com.jz.jeremistensura.story.PlayerStoryData;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A Story Fragment: records its Story, grade, categories and original owner. */
public final class StoryFragmentItem extends Item {
    public StoryFragmentItem(Item.Properties properties) {
        super(properties);
    }

    public static PlayerStoryData.FragmentRecord read(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static ItemStack create(PlayerStoryData.FragmentRecord record) {
        throw new UnsupportedOperationException("not written yet");
    }
}
