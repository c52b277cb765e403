package com.jz.jeremistensura.nebula;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Nebula Scenarios: creation, recruiting, contribution and rewards. */
public final class NebulaScenarioManager {
    private NebulaScenarioManager() {}

    public static int createDefault(ServerPlayer host, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int create(ServerPlayer host, String type, String difficulty, int minimumMembers, int maximumMembers,
                             long entryCoins, String rewardMode, boolean allowNpcs, String modifiers) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int joinCurrent(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setTeamStructure(ServerPlayer host, String structure) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int selectRecipient(ServerPlayer host, ServerPlayer recipient) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancel(ServerPlayer host) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NebulaScenario current(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tick(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordHealing(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordPrevented(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordRevive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void removeCombatParticipation(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
