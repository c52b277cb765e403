package com.jz.jeremistensura.story;

import com.jz.jeremistensura.nebula.NebulaManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Feeds story events to Story progress: each event counts toward the unfinished Stories that name it. */
public final class StoryEventDispatcher {
    private StoryEventDispatcher() {}

    public static void dispatch(StoryEventContext context) {
        if (context.player() == null) return;
        PlayerStoryData data = PlayerStoryData.get(context.player());
        List<StoryDefinition> formed = new ArrayList<>();
        for (StoryDefinition story : StoryRegistry.all()) {
            StoryRegistry.Trigger trigger = StoryRegistry.trigger(story.id()).orElse(null);
            if (trigger == null || trigger.type() != context.type() || data.completedStories().contains(story.id())) continue;
            if (trigger.flag() != null && !context.flags().getOrDefault(trigger.flag(), false)) continue;
            if (data.addProgress(story.id(), context.unique()) >= trigger.target()) formed.add(story);
        }
        data.save();
        for (StoryDefinition story : formed) complete(context.player(), story);
    }

    public static void fire(ServerPlayer player, StoryEventType type) {
        dispatch(StoryEventContext.builder(type, player).build());
    }

    /** Completes the Story of this mod with the given id, as {@link #complete(ServerPlayer, StoryDefinition)}. */
    public static boolean complete(ServerPlayer player, String path) {
        return StoryRegistry.get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path)).map(story -> complete(player, story)).orElse(false);
    }

    /** Completes the Story: records it, reapplies the Story effects and tells the player; false when it was complete. */
    public static boolean complete(ServerPlayer player, StoryDefinition story) {
        PlayerStoryData data = PlayerStoryData.get(player);
        if (!data.complete(story.id())) return false;
        data.save();
        StoryEffectManager.reapply(player);
        NebulaManager.onStoryCompleted(player, story);
        player.sendSystemMessage(Component.literal("Story completed: " + story.name() + " (" + story.grade().display() + ")")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }
}
