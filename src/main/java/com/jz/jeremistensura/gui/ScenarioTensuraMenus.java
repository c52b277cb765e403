/*
 * Handles the scenario page, Regional Scenario cards and scenario result popups, and schedules
 * when those popups open. Cards and results are not opened straight away. queueOpen puts an opener
 * in a per-player FIFO, and tick() runs at most one opener per player on each call, so popups
 * queued together open one after another. handle() serves the SCENARIOS page, while handlePopup()
 * serves cards and results, including accept and decline.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.scenario.RegionalScenarioManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Scenario pages, scenario cards and scenario result popups. */
public final class ScenarioTensuraMenus {
    /**
     * One queue of pending openers per player UUID. ConcurrentHashMap lets tick() remove entries
     * while it iterates over the map.
     */
    private static final Map<UUID, Deque<Consumer<ServerPlayer>>> QUEUED = new ConcurrentHashMap<>();

    private ScenarioTensuraMenus() {}

    /** Actions of the scenario page. */
    public static boolean handle(ServerPlayer player, String action) {
        if ("regional_card".equals(action)) {
            // A result of 0 means no card was opened, so the player is told nothing is in range.
            if (RegionalScenarioManager.openScenarioCard(player) == 0) {
                player.sendSystemMessage(Component.literal("No Regional Scenario is within range.").withStyle(ChatFormatting.GRAY));
            }
            return true;
        }
        // Info entries carry "noop" and are treated as handled without doing anything.
        return "noop".equals(action);
    }

    /** Actions of scenario cards and result popups. */
    public static boolean handlePopup(ServerPlayer player, String action) {
        // The limit of 2 keeps the full scenario id after the first bar, for example
        // "regional_accept|ab12".
        String[] parts = action.split("\\|", 2);
        switch (parts[0]) {
            case "noop" -> {
                return true;
            }
            case "regional_accept", "regional_decline" -> {
                if (parts.length < 2) return false;
                // Closes the card before answering, so any menu opened as a result is not covered
                // by it.
                player.closeContainer();
                answerRegional(player, parts[1], parts[0].equals("regional_accept"));
                return true;
            }
            case "hub" -> {
                // "hub" is accepted only when it points back to the scenario menu.
                if (parts.length < 2 || !parts[1].equals("scenario_menu")) return false;
                openScenarioMenu(player);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Accepts or declines a Regional Scenario by (a prefix of) its id and tells the player what changed. */
    public static int answerRegional(ServerPlayer player, String id, boolean accept) {
        // The result is passed through unchanged, and 0 means no matching scenario was within
        // range.
        int result = accept ? RegionalScenarioManager.accept(player, id) : RegionalScenarioManager.decline(player, id);
        if (result == 0) {
            player.sendSystemMessage(Component.literal("No Regional Scenario " + id + " is within range.").withStyle(ChatFormatting.RED));
        } else {
            player.sendSystemMessage(Component.literal(accept ? "You joined Regional Scenario " + id + "."
                    : "You declined Regional Scenario " + id + ".").withStyle(accept ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        return result;
    }

    public static void openScenarioMenu(ServerPlayer player) {
        boolean nearby = RegionalScenarioManager.hasNearbyScenario(player);
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "SCENARIOS", "", List.of(
                new TensuraListMenu.Entry("REGIONAL", nearby ? "A Regional Scenario is nearby" : "None in range", "regional_card", "minecraft:compass")));
    }

    /** Opens the card on a later server tick, one card per player per tick, in the order queued. */
    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        // Openers queued for one player run in the order added.
        QUEUED.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>()).add(opener);
    }

    public static void queueResult(ServerPlayer player, boolean success, String title, String grade, String condition,
                                   String progress, String reward, String penalty) {
        // Five info rows. The last one shows the reward on success and the penalty on failure.
        List<TensuraListMenu.Entry> entries = List.of(
                info("RESULT", success ? "CLEARED" : "FAILED"),
                info("DIFFICULTY", grade),
                info("CLEAR CONDITION", condition),
                info("PROGRESS", progress),
                success ? info("REWARD", reward) : info("PENALTY", penalty));
        // The lambda receives the player object that is current when tick() runs, which can differ
        // from the one passed at queue time.
        queueOpen(player, current -> TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP,
                title + (success ? " — CLEARED" : " — FAILED"), "", "scenario_result", entries));
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /** Opens the next queued card of every online player. */
    public static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Deque<Consumer<ServerPlayer>>> entry : QUEUED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // An offline player's queue is skipped but kept, so pending popups open after they
            // rejoin.
            if (player == null) continue;
            Consumer<ServerPlayer> opener = entry.getValue().poll();
            if (opener != null) opener.accept(player);
            // Drops the player's entry once the queue is empty, so the map holds only players with
            // pending popups.
            if (entry.getValue().isEmpty()) QUEUED.remove(entry.getKey());
        }
    }
}
