package com.jz.jeremistensura.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player-Constellation contracts, grades and aliases, including the Regressor contract. */
public final class RegressorCommand {
    private RegressorCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("contract")
                        .then(Commands.literal("self")
                                .then(Commands.argument("ability", ResourceLocationArgument.id())
                                        .executes(ctx -> contractSelf(ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "ability")))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("ability", ResourceLocationArgument.id())
                                        .executes(ctx -> contract(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "player"), ResourceLocationArgument.getId(ctx, "ability"))))))
                .then(Commands.literal("constellation")
                        .then(Commands.literal("status")
                                .executes(ctx -> constellationStatus(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("nick")
                        .then(Commands.argument("alias", StringArgumentType.greedyString())
                                .executes(ctx -> setAlias(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "alias")))))
                .then(Commands.literal("incarnation")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("end")
                                                .executes(ctx -> endContract(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player"))))))));
    }

    public static int obtainRegressor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int requestPlayerSponsorSummon(ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int playerSponsorStatus(ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int constellationGrade(ServerPlayer sponsor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isMythical(ServerPlayer sponsor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Optional<UUID> permanentSponsorOf(ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isSponsorOf(ServerPlayer sponsor, ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String sponsorDisplay(ServerPlayer sponsor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isUltimateAbility(ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addSponsorEp(ServerPlayer sponsor, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean deductSponsorEp(ServerPlayer sponsor, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int contractSelf(ServerPlayer sponsor, ResourceLocation ability) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int contract(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation ability) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int constellationStatus(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int setAlias(ServerPlayer sponsor, String alias) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int endContract(ServerPlayer sponsor, ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }
}
