package com.jz.jeremistensura.npc;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** NPC Sponsor offers, contracts, Favor and Sponsor scenarios. */
public final class NpcSponsorManager {
    private NpcSponsorManager() {}

    public static Optional<NpcConstellation> sponsor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasSponsor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int listOffers(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int viewOffer(ServerPlayer player, String constellation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int acceptOffer(ServerPlayer player, String constellation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int declineOffer(ServerPlayer player, String constellation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static CompletableFuture<Suggestions> suggestPending(ServerPlayer player, SuggestionsBuilder builder) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int viewScenario(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int acceptScenario(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int declineScenario(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int requestScenario(ServerPlayer player, String difficulty, String reward) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static CompletableFuture<Suggestions> suggestRewards(ServerPlayer player, SuggestionsBuilder builder) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int requestFavor(ServerPlayer player, String favor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int reset(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int giveScenario(ServerPlayer player, String difficulty) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int favor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setFavor(ServerPlayer player, int amount, boolean notify) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addFavor(ServerPlayer player, int amount, boolean notify) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setScenarioCooldown(MinecraftServer server, int seconds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int resetScenarioCooldown(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setRequestCooldown(MinecraftServer server, int seconds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int resetRequestCooldown(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int completedScenarios(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int completedNarrativeScenarios(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int completedMythicalScenarios(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setScenarioCount(ServerPlayer player, String type, int amount, boolean add) {
        throw new UnsupportedOperationException("not written yet");
    }
}
