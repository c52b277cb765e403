/*
 * Runs a timed per-player challenge whose state sits in a compound under the player's persisted
 * data. "State" 0 means not started, 1 running, 2 completed and 3 failed. offer starts the
 * one-minute deadline and queues a card. onKill banks coin rewards while the challenge is running.
 * tick checks once per second, shows the remaining time, and at expiry either pays out through
 * complete or marks failure and kills the player. onActualDeath marks failure if the player dies
 * first. Every access reads a copy of the state, so each change is followed by save to reach the
 * player's data. Each public method other than isRunning returns early when the feature is off in
 * config.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.story.StoryEventDispatcher;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/** F-rank main scenario: kill at least one living thing within a minute or die. */
public final class ProofOfValueManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisProofOfValue";
    /**
     * 20 ticks per second times 60 seconds gives 1200 ticks.
     */
    private static final long DURATION = 20L * 60L;

    private ProofOfValueManager() {}

    public static void offerAll(MinecraftServer server) {
        if (server == null || !FeatureConfig.proofOfValueEnabled()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) offer(player);
    }

    public static void offer(ServerPlayer player) {
        if (player == null || !FeatureConfig.proofOfValueEnabled()) return;
        CompoundTag data = data(player);
        // Only state 0 starts a run, so a player who has completed or failed it is never offered
        // it again.
        if (data.getInt("State") != 0) return;
        data.putInt("State", 1);
        // The deadline uses the player's level time, which is the same clock tick reads when it
        // computes the remaining time.
        data.putLong("Deadline", player.level().getGameTime() + DURATION);
        data.putInt("Kills", 0);
        data.putLong("Coins", 0L);
        save(player, data);
        ScenarioTensuraMenus.queueOpen(player, ProofOfValueManager::openCard);
    }

    private static void openCard(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "MAIN"),
                info("DIFFICULTY", "F"),
                info("TIME LIMIT", "1 MINUTE"),
                info("CLEAR CONDITION", "KILL ONE OR MORE LIVING ORGANISMS"),
                info("REWARD", "COINS BASED ON EVERY VALID KILL"),
                info("PENALTY FOR FAILURE", "DEATH"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "MAIN SCENARIO #1 — PROVE YOUR VALUE", "", "proof_of_value", entries);
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        // Killing oneself never counts.
        if (!FeatureConfig.proofOfValueEnabled() || killer == null || victim == null || victim == killer) return;
        CompoundTag data = data(killer);
        if (data.getInt("State") != 1) return;
        int kills = data.getInt("Kills");
        // The first-kill bonus depends on the count before this kill. Killing two players gives
        // 300, then 150, so 450 is banked.
        long coins = data.getLong("Coins") + reward(victim, kills == 0);
        data.putInt("Kills", kills + 1);
        data.putLong("Coins", coins);
        save(killer, data);
        killer.displayClientMessage(Component.literal("Proof of Value: " + (kills + 1) + " kill(s) • "
                + coins + " Coins banked").withStyle(ChatFormatting.AQUA), true);
    }

    private static int reward(LivingEntity victim, boolean first) {
        // Players and NPC incarnations pay 300 first and 150 after. Monsters, neutral mobs or any
        // mob with a target pay 100 or 50. Anything else pays 50 or 25.
        if (victim instanceof Player || victim instanceof NpcIncarnationEntity) return first ? 300 : 150;
        boolean hostileOrNeutral = victim instanceof Monster || victim instanceof NeutralMob
                || (victim instanceof Mob mob && mob.getTarget() != null);
        if (hostileOrNeutral) return first ? 100 : 50;
        return first ? 50 : 25;
    }

    public static boolean isRunning(ServerPlayer player) {
        return player != null && data(player).getInt("State") == 1;
    }

    /**
     * A death while running only records failure. The banked coins are never paid.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (!FeatureConfig.proofOfValueEnabled()) return;
        CompoundTag data = data(player);
        if (data.getInt("State") != 1) return;
        data.putInt("State", 3);
        save(player, data);
        ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
                "Kill one or more living organisms", data.getInt("Kills") + " kill(s)",
                data.getLong("Coins") + " Coins banked", "Death");
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !FeatureConfig.proofOfValueEnabled()) return;
        long now = server.overworld().getGameTime();
        // Acts only on every twentieth overworld tick, once a second.
        if (now % 20L != 0L) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = data(player);
            if (data.getInt("State") != 1) continue;
            long remaining = Math.max(0L, data.getLong("Deadline") - player.level().getGameTime());
            // Remaining ticks are rounded up to whole seconds: 21 ticks shows 2s, 20 shows 1s and
            // 0 shows 0s.
            player.displayClientMessage(Component.literal("MAIN SCENARIO #1 • " + ((remaining + 19L) / 20L)
                    + "s • " + data.getInt("Kills") + " kill(s) • " + data.getLong("Coins") + " Coins")
                    .withStyle(ChatFormatting.AQUA), true);
            // The challenge resolves only once the deadline has passed. At that point any kill
            // completes it, and none means failure.
            if (remaining > 0L) continue;
            if (data.getInt("Kills") > 0) {
                complete(player, data);
            } else {
                // State 3 is saved before the kill, so onActualDeath, which acts only on state 1,
                // returns early if it is called for this death.
                data.putInt("State", 3);
                save(player, data);
                ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
                        "Kill one or more living organisms", "0 kills", "0 Coins", "Death");
                player.kill();
            }
        }
    }

    private static void complete(ServerPlayer player, CompoundTag data) {
        // A negative banked value pays nothing. State 2 is saved before the coins are added.
        long reward = Math.max(0L, data.getLong("Coins"));
        data.putInt("State", 2);
        save(player, data);
        CoinManager.add(player, reward);
        StoryEventDispatcher.complete(player, "proof_of_value");
        ScenarioTensuraMenus.queueResult(player, true, "Main Scenario #1 — Prove Your Value", "F",
                "Kill one or more living organisms", data.getInt("Kills") + " kill(s)",
                reward + " Coins", "Death");
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Returns a copy, so changes reach the player only through save.
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        return persisted.contains(DATA, Tag.TAG_COMPOUND)
                ? persisted.getCompound(DATA).copy() : new CompoundTag();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        // The persisted compound is copied, given the new data and put back, which keeps its other
        // keys.
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
        persisted.put(DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
