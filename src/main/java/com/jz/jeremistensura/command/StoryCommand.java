/*
 * Registers /jeremistensura story, which opens the caller's Story Archive menu. Also adds a
 * gamemaster-only admin story branch that completes one story, resets one story or resets every
 * story for a chosen player. Completion goes through StoryEventDispatcher. The two resets edit
 * PlayerStoryData directly, save it, then reapply story effects so the player's active effects
 * follow the changed progress.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryRegistry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The Story Archive command and the canonical admin story branch. */
public final class StoryCommand {
    private StoryCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registered under the same root literal as JeremisCommand, so Brigadier merges story and
        // admin into the existing node. The story argument accepts any resource id; unknown ids
        // reach the handlers and are dealt with there.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("story")
                        .executes(ctx -> openArchive(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("story")
                                .then(Commands.literal("complete")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("story", ResourceLocationArgument.id())
                                                        .executes(ctx -> complete(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                ResourceLocationArgument.getId(ctx, "story"))))))
                                .then(Commands.literal("reset")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("story", ResourceLocationArgument.id())
                                                        .executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                ResourceLocationArgument.getId(ctx, "story"))))))
                                .then(Commands.literal("resetall")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> resetAll(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))));
    }

    private static int openArchive(ServerPlayer player) {
        StoryArchiveMenus.open(player);
        return 1;
    }

    private static int complete(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        // An id missing from StoryRegistry fails with 0 before any player data is read or changed.
        StoryDefinition definition = StoryRegistry.get(story).orElse(null);
        if (definition == null) {
            source.sendFailure(Component.literal("Unknown Story: " + story));
            return 0;
        }
        // complete returns false when the player has already finished this story, which is
        // reported as a failure rather than completing it again.
        if (!StoryEventDispatcher.complete(target, definition)) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " has already completed " + definition.name() + "."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Completed " + definition.name() + " for " + target.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * No registry check here: reset works on the raw id, so progress stored under any id the data
     * holds can be cleared. It returns false only when there is no progress under that id.
     */
    private static int reset(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        PlayerStoryData data = PlayerStoryData.get(target);
        if (!data.reset(story)) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " has no progress in " + story + "."));
            return 0;
        }
        // Saving and then reapplying keeps the stored progress and the player's applied story
        // effects in step with the reset.
        data.save();
        StoryEffectManager.reapply(target);
        source.sendSuccess(() -> Component.literal("Reset " + story + " for " + target.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * There is no "nothing to reset" case. A player with no progress still gets a save, a reapply
     * and a success message.
     */
    private static int resetAll(CommandSourceStack source, ServerPlayer target) {
        PlayerStoryData data = PlayerStoryData.get(target);
        data.resetAll();
        data.save();
        StoryEffectManager.reapply(target);
        source.sendSuccess(() -> Component.literal("Reset every Story of " + target.getGameProfile().getName() + "."), true);
        return 1;
    }
}
