/*
 * Defines the fixed catalogue of twenty-five cooperative task templates: fifteen daily and ten
 * weekly. Each template pairs an Event counter and a target with coin, authority and prestige
 * rewards. Every Event value is used, and several back both a daily and a weekly task. The daily
 * and weekly helpers fill in the Period so the table rows stay short.
 */
package com.jz.jeremistensura.nebula;

import java.util.List;

/** The fifteen daily and ten weekly cooperative Nebula tasks. */
public final class NebulaTasks {
    public enum Event {
        SCENARIO, KILL, BOSS_KILL, STORY, DAMAGE, HEALING, DAMAGE_PREVENTED, OBJECTIVE, REVIVE,
        COINS_DONATED, ITEMS_DONATED, FRAGMENTS_DONATED, MEMBER_LOGIN, HEADQUARTERS_TIME, DISTANCE,
        AUTHORITY, WAR_POINTS, CHAT
    }

    public enum Period { DAILY, WEEKLY }

    /**
     * target is a double so fractional amounts such as damage or distance can accumulate; rewards
     * are whole numbers.
     */
    public record Template(String id, String name, Event event, Period period, double target,
                           long coinReward, long authorityReward, long prestigeReward) {}

    /**
     * Helper arguments run target, coins, authority, prestige: daily_scenario needs 1 Scenario and
     * pays 500 coins, 3 authority and 150 prestige. The target 1,800 for daily_headquarters equals
     * the 30 minutes in its name when counted in seconds.
     */
    private static final List<Template> TEMPLATES = List.of(
            daily("daily_scenario", "Clear a Scenario", Event.SCENARIO, 1, 500, 3, 150),
            daily("daily_hunt", "Defeat 25 hostile beings", Event.KILL, 25, 300, 1, 75),
            daily("daily_boss", "Defeat a boss", Event.BOSS_KILL, 1, 600, 3, 150),
            daily("daily_story", "Complete a Story", Event.STORY, 1, 500, 3, 125),
            daily("daily_damage", "Deal 5,000 damage", Event.DAMAGE, 5_000, 300, 1, 75),
            daily("daily_healing", "Heal 1,000 health", Event.HEALING, 1_000, 300, 1, 75),
            daily("daily_prevention", "Prevent 1,000 damage", Event.DAMAGE_PREVENTED, 1_000, 300, 1, 75),
            daily("daily_revive", "Survive a fatal blow", Event.REVIVE, 1, 400, 2, 100),
            daily("daily_coins", "Donate 1,000 Coins", Event.COINS_DONATED, 1_000, 200, 1, 100),
            daily("daily_items", "Donate 64 items", Event.ITEMS_DONATED, 64, 250, 1, 75),
            daily("daily_fragment", "Donate a Story Fragment", Event.FRAGMENTS_DONATED, 1, 300, 2, 100),
            daily("daily_roll_call", "Five members log in", Event.MEMBER_LOGIN, 5, 250, 1, 50),
            daily("daily_headquarters", "Spend 30 minutes at headquarters", Event.HEADQUARTERS_TIME, 1_800, 250, 1, 50),
            daily("daily_travel", "Travel 5,000 blocks", Event.DISTANCE, 5_000, 250, 1, 50),
            daily("daily_chat", "Send 20 Nebula messages", Event.CHAT, 20, 100, 1, 25),
            weekly("weekly_scenarios", "Clear 10 Scenarios", Event.SCENARIO, 10, 4_000, 15, 1_500),
            weekly("weekly_hunt", "Defeat 250 hostile beings", Event.KILL, 250, 2_500, 10, 800),
            weekly("weekly_bosses", "Defeat 5 bosses", Event.BOSS_KILL, 5, 4_000, 15, 1_200),
            weekly("weekly_stories", "Complete 5 Stories", Event.STORY, 5, 3_500, 20, 1_200),
            weekly("weekly_damage", "Deal 100,000 damage", Event.DAMAGE, 100_000, 2_500, 10, 800),
            weekly("weekly_support", "Heal 25,000 health", Event.HEALING, 25_000, 2_500, 10, 800),
            weekly("weekly_treasury", "Donate 25,000 Coins", Event.COINS_DONATED, 25_000, 2_000, 10, 1_000),
            weekly("weekly_authority", "Invoke 3 collective Authorities", Event.AUTHORITY, 3, 2_000, 10, 600),
            weekly("weekly_objectives", "Complete 10 objectives", Event.OBJECTIVE, 10, 3_000, 15, 1_000),
            weekly("weekly_war_points", "Earn 100 war points", Event.WAR_POINTS, 100, 5_000, 20, 1_500));

    private NebulaTasks() {}

    public static List<Template> all() {
        return TEMPLATES;
    }

    /**
     * Fixes Period.DAILY, so a row in the daily block cannot carry the wrong period.
     */
    private static Template daily(String id, String name, Event event, double target, long coins, long authority, long prestige) {
        return new Template(id, name, event, Period.DAILY, target, coins, authority, prestige);
    }

    /**
     * Same as daily, but with Period.WEEKLY.
     */
    private static Template weekly(String id, String name, Event event, double target, long coins, long authority, long prestige) {
        return new Template(id, name, event, Period.WEEKLY, target, coins, authority, prestige);
    }
}
