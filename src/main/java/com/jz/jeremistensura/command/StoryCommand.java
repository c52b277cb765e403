package com.jz.jeremistensura.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The Story Archive command and the canonical admin story branch. */
public final class StoryCommand {
    private StoryCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("story")
                        .executes(ctx -> openArchive(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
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
        throw new UnsupportedOperationException("not written yet");
    }

    private static int complete(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int reset(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int resetAll(CommandSourceStack source, ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }
}
