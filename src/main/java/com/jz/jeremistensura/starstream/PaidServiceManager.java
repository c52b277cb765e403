package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.ProofOfValueManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The ORV Paid Service: while gamerule autoPaidService is on, a ten-minute world countdown runs; when it ends (or an
 * admin starts it) every online player is warned, ORV systems awaken and Main Scenario #1 is offered.
 */
public final class PaidServiceManager {
    private static final String FILE = "jeremis_tensura_paid_service";
    private static final long COUNTDOWN_TICKS = 20L * 60L * 10L;
    private static final SavedData.Factory<State> FACTORY = new SavedData.Factory<>(State::new, State::load);

    private PaidServiceManager() {}

    private static final class State extends SavedData {
        boolean active;
        long elapsed;

        private static State load(CompoundTag tag, HolderLookup.Provider registries) {
            State state = new State();
            state.active = tag.getBoolean("Active");
            state.elapsed = tag.getLong("Elapsed");
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Active", active);
            tag.putLong("Elapsed", elapsed);
            return tag;
        }
    }

    public static void init() {
    }

    private static State state(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public static boolean isActive(MinecraftServer server) {
        return server != null && state(server).active;
    }

    /** True once the Paid Service has begun; otherwise tells the player that the feature is still dormant. */
    public static boolean requireActive(ServerPlayer player, String feature) {
        if (isActive(player.getServer())) return true;
        player.sendSystemMessage(Component.literal(feature + " remains dormant until the Paid Service begins.").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** Advances the countdown while autoPaidService is on. */
    public static void tick(MinecraftServer server) {
        State state = state(server);
        if (state.active || !server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE)) return;
        state.elapsed++;
        state.setDirty();
        if (state.elapsed >= COUNTDOWN_TICKS) start(server);
    }

    /** Begins the Paid Service; false when it has already begun. */
    public static boolean start(MinecraftServer server) {
        State state = state(server);
        if (state.active) return false;
        state.active = true;
        state.setDirty();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[The Paid Service is beginning. The Star Stream awakens.]").withStyle(ChatFormatting.AQUA), false);
        ProofOfValueManager.offerAll(server);
        return true;
    }

    /** A player who joins after the Paid Service began is offered Main Scenario #1. */
    public static void onLogin(ServerPlayer player) {
        if (isActive(player.getServer())) ProofOfValueManager.offer(player);
    }
}
