package com.jz.jeremistensura.command;

import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Dokkaebi-hosted scenario commands. */
public final class DokkaebiCommand {
    private static final SuggestionProvider<CommandSourceStack> GRADES = (ctx, builder) -> SharedSuggestionProvider.suggest(
            Arrays.stream(WorldScenarioManager.Grade.values()).map(grade -> grade.name().toLowerCase(Locale.ROOT)).toList(), builder);

    private DokkaebiCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("dokkaebi")
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("start")
                                        .then(Commands.argument("grade", StringArgumentType.word()).suggests(GRADES)
                                                .executes(ctx -> startHosted(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "grade"), ""))
                                                .then(Commands.argument("selection", StringArgumentType.string())
                                                        .executes(ctx -> startHosted(ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .then(Commands.argument("grade", StringArgumentType.word()).suggests(GRADES)
                                                        .executes(ctx -> inviteHosted(ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getPlayers(ctx, "players"), StringArgumentType.getString(ctx, "grade"), ""))
                                                        .then(Commands.argument("selection", StringArgumentType.string())
                                                                .executes(ctx -> inviteHosted(ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayers(ctx, "players"), StringArgumentType.getString(ctx, "grade"),
                                                                        StringArgumentType.getString(ctx, "selection"))))))))
                        .then(Commands.literal("hosted")
                                .executes(ctx -> showHosted(ctx.getSource().getPlayerOrException())))));
    }

    private static int startHosted(ServerPlayer host, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int inviteHosted(ServerPlayer host, Collection<ServerPlayer> players, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int showHosted(ServerPlayer host) {
        throw new UnsupportedOperationException("not written yet");
    }
}
