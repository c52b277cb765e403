/*
 * Converts a fragment record to an item stack and back, keeping the Story id, original owner,
 * grade name and semicolon-joined category ids in one compound under a custom-data key. The tag
 * form of read undoes write, except for the count: write does not store it, the stack's item count
 * carries it, and read always returns a record of count 1. Using the item adds that record to the
 * player's Story data, saves it, reapplies Story effects, and only then spends one item. On the
 * client the player is no ServerPlayer, so use passes there.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** A Story Fragment: records its Story, grade, categories and original owner. Using it consumes it into the user's Stories. */
public final class StoryFragmentItem extends Item {
    private static final String KEY = "JeremisStoryFragment";

    public StoryFragmentItem(Item.Properties properties) {
        super(properties);
    }

    /** The record one fragment item holds (count 1), or null when the stack is no Story Fragment. */
    public static PlayerStoryData.FragmentRecord read(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof StoryFragmentItem)) return null;
        // A stack without the key reads as an empty compound, which has no OriginalOwner UUID, so
        // the tag form returns null.
        return read(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY));
    }

    /** The record (count 1) that {@link #write} put in the tag, or null when it holds none. */
    public static PlayerStoryData.FragmentRecord read(CompoundTag tag) {
        ResourceLocation story = ResourceLocation.tryParse(tag.getString("Story"));
        // A record needs both a parseable Story id and an owner UUID; the grade and categories are
        // optional.
        if (story == null || !tag.hasUUID("OriginalOwner")) return null;
        Set<StoryCategory> categories = new LinkedHashSet<>();
        // Category ids that do not parse are dropped. The LinkedHashSet keeps the written order
        // and removes repeats.
        for (String raw : tag.getString("Categories").split(";")) StoryCategory.parse(raw).ifPresent(categories::add);
        // A missing or unrecognised grade falls back to HISTORICAL.
        return new PlayerStoryData.FragmentRecord(story, tag.getUUID("OriginalOwner"),
                StoryGrade.parse(tag.getString("Grade")).orElse(StoryGrade.HISTORICAL), categories, 1);
    }

    /** A stack of {@code record.count()} fragment items of the record's Story. */
    public static ItemStack create(PlayerStoryData.FragmentRecord record) {
        // A count of zero or less still makes a stack of one item.
        ItemStack stack = new ItemStack(ModItems.STORY_FRAGMENT_ITEM.get(), Math.max(1, record.count()));
        CompoundTag root = new CompoundTag();
        // Nesting the tag under KEY matches where read(ItemStack) looks for it.
        root.put(KEY, write(record));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    /** The record's Story, original owner, grade and categories as a tag. */
    public static CompoundTag write(PlayerStoryData.FragmentRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Story", record.story().toString());
        tag.putUUID("OriginalOwner", record.originalOwner());
        tag.putString("Grade", record.grade().name());
        // Categories are stored as their ids joined by ';', which read splits again.
        tag.putString("Categories", String.join(";", record.categories().stream().map(StoryCategory::id).toList()));
        return tag;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        PlayerStoryData.FragmentRecord record = read(stack);
        // Non-fragment stacks and client-side calls pass without consuming anything.
        if (record == null || !(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.pass(stack);
        PlayerStoryData data = PlayerStoryData.get(serverPlayer);
        data.addStoryFragments(record);
        // The data is saved before effects are reapplied, so the reapplied effects include the new
        // fragment.
        data.save();
        StoryEffectManager.reapply(serverPlayer);
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        serverPlayer.sendSystemMessage(Component.literal("The fragment of " + storyName(record) + " was stored in your Stories.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResultHolder.consume(stack);
    }

    private static String storyName(PlayerStoryData.FragmentRecord record) {
        // Falls back to the raw Story id when the registry has no entry for it.
        return StoryRegistry.get(record.story()).map(story -> story.name()).orElse(record.story().toString());
    }
}
