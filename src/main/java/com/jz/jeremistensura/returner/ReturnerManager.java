package com.jz.jeremistensura.returner;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The Returner campaign in the private Otherworld cells. */
public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    private ReturnerManager() {}

    public static int locateDemonLord(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandStatus(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandVault(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandCell(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean commandReturn(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminEnter(ServerPlayer admin, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminLeave(ServerPlayer admin) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminRegenerateCell(ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminSetPhase(ServerPlayer player, String phase) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean breakSeal(ServerPlayer player, int amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminResetSeals(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminSpawnDemonLord(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminCompleteObjective(ServerPlayer player, String objective) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean adminCompleteAllObjectives(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminRepairVault(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openPersistentSubspace(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
