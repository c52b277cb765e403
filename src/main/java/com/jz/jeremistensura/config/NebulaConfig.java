/*
 * Exposes Nebula limits, costs, headquarters, war and progression settings from a TOML file,
 * filling in missing keys from the defaults. Per-level lists are read with 1-based levels, and
 * out-of-range levels take the nearest end of the list. Getters read the latest snapshot that
 * load() or reload() stored.
 */
package com.jz.jeremistensura.config;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Nebula settings from config/jeremistensura/nebulas.toml. */
public final class NebulaConfig {
    private static final String FILE = "jeremistensura/nebulas.toml";
    /**
     * Each entry is added to the file when absent; the five-element lists are indexed by level,
     * with level 1 at the first element.
     */
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "enabled", true,
            "creation.enabled", true,
            "creation.maximum_nebulas", 100,
            "creation.minimum_founder_scenarios", 30,
            "creation.require_mythical_founder_story", true,
            "creation.legendary_fragments", 25,
            "creation.probability_cost", 50_000.0D,
            "creation.ep_cost", 0.0D,
            "creation.mp_cost", 0.0D,
            "names.minimum_length", 3,
            "names.maximum_length", 24,
            "names.banned", List.of(),
            "members.limit_by_level", List.of(5, 7, 10, 15, 25),
            "headquarters.enabled", true,
            "headquarters.radius_by_level", List.of(50, 100, 100, 200, 300),
            "headquarters.plot_spacing", 1200,
            "headquarters.allow_relocation", true,
            "headquarters.portal_price", 5000,
            "wars.preparation_hours", 24,
            "wars.deserter_cooldown_hours", 24,
            "wars.allow_explosions", false,
            "wars.permanent_block_destruction", false,
            "wars.allow_offline_raiding", false,
            "progression.prestige_by_level", List.of(0, 10_000, 50_000, 150_000, 500_000),
            "progression.daily_prestige_cap", 5000,
            "progression.weekly_prestige_cap", 25_000,
            "progression.repeated_kill_reduction", true,
            "authorities.cooldown_minutes", 60,
            "authorities.assemble_cooldown_minutes", 60,
            "communication.chat_logging", false);
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private NebulaConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    /**
     * Same as load(); it rereads the file and replaces the snapshot.
     */
    public static void reload() {
        load();
    }

    public static boolean enabled() {
        return values.bool("enabled");
    }

    public static boolean creationEnabled() {
        return values.bool("creation.enabled");
    }

    public static int maximumNebulas() {
        // Uses the number's int value, so a decimal such as 3.7 in the file reads as 3.
        return values.integer("creation.maximum_nebulas");
    }

    public static int minimumFounderScenarios() {
        return values.integer("creation.minimum_founder_scenarios");
    }

    public static boolean requireMythicalFounderStory() {
        return values.bool("creation.require_mythical_founder_story");
    }

    public static int creationLegendaryFragments() {
        return values.integer("creation.legendary_fragments");
    }

    public static double creationProbabilityCost() {
        return values.decimal("creation.probability_cost");
    }

    public static double creationEpCost() {
        return values.decimal("creation.ep_cost");
    }

    public static double creationMpCost() {
        return values.decimal("creation.mp_cost");
    }

    public static int minimumNameLength() {
        return values.integer("names.minimum_length");
    }

    public static int maximumNameLength() {
        return values.integer("names.maximum_length");
    }

    public static List<String> bannedNames() {
        // Names are lowercased with the root locale, so comparisons against them do not depend on
        // the server's language.
        return values.strings("names.banned").stream().map(name -> name.toLowerCase(Locale.ROOT)).toList();
    }

    /**
     * Level 1 reads index 0 and gives 5 with the defaults; level 0 or below gives 5 too, and level
     * 9 gives the last value, 25.
     */
    public static int memberLimit(int level) {
        return (int) values.listValue("members.limit_by_level", level - 1);
    }

    public static boolean headquartersEnabled() {
        return values.bool("headquarters.enabled");
    }

    public static int headquartersRadius(int level) {
        // Defaults: level 2 gives 100 and any level above 5 gives 300.
        return (int) values.listValue("headquarters.radius_by_level", level - 1);
    }

    public static int plotSpacing() {
        return values.integer("headquarters.plot_spacing");
    }

    public static boolean allowRelocation() {
        return values.bool("headquarters.allow_relocation");
    }

    public static int nebulaPortalPrice() {
        return values.integer("headquarters.portal_price");
    }

    public static int preparationHours() {
        return values.integer("wars.preparation_hours");
    }

    public static long deserterCooldownHours() {
        // Read as a long, so large hour counts do not overflow an int.
        return values.longValue("wars.deserter_cooldown_hours");
    }

    public static boolean allowExplosions() {
        return values.bool("wars.allow_explosions");
    }

    public static boolean permanentBlockDestruction() {
        return values.bool("wars.permanent_block_destruction");
    }

    public static boolean allowOfflineRaiding() {
        return values.bool("wars.allow_offline_raiding");
    }

    public static long prestigeForLevel(int level) {
        // With the defaults, level 1 needs 0 prestige and level 3 needs 50_000; levels beyond 5
        // give 500_000.
        return values.listValue("progression.prestige_by_level", level - 1);
    }

    public static long dailyPrestigeCap() {
        return values.longValue("progression.daily_prestige_cap");
    }

    public static long weeklyPrestigeCap() {
        return values.longValue("progression.weekly_prestige_cap");
    }

    public static boolean repeatedKillReduction() {
        return values.bool("progression.repeated_kill_reduction");
    }

    public static long authorityCooldownMinutes() {
        return values.longValue("authorities.cooldown_minutes");
    }

    public static long assembleCooldownMinutes() {
        return values.longValue("authorities.assemble_cooldown_minutes");
    }

    public static boolean chatLogging() {
        return values.bool("communication.chat_logging");
    }
}
