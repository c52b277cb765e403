/*
 * Holds the scenario grades with a lenient name parser, and a fixed table of challenge texts for
 * every grade. describeChallenge turns a grade name and an optional 1-based selection into one
 * challenge, falling back to a random pick from the overworld's random source. Participation is
 * answered by the regional scenario manager. A boss is recognised by a UUID under BOSS_TAG in its
 * persistent data.
 */
package com.jz.jeremistensura.scenario;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Global World Scenarios, their grades and challenges. */
public final class WorldScenarioManager {
    /**
     * display() is the text shown to players; parse matches the constant name instead.
     */
    public enum Grade {
        F("F"),
        D("D"),
        C("C"),
        B("B"),
        A("A"),
        S("S"),
        HISTORICAL("Historical"),
        NARRATIVE("Narrative"),
        MYTHICAL("Mythical");

        private final String display;

        Grade(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }

        /**
         * Input is trimmed and upper-cased before it is compared with constant names, so "
         * historical " gives HISTORICAL and "s" gives S. Null or unknown text gives empty.
         */
        public static Optional<Grade> parse(String raw) {
            if (raw == null) return Optional.empty();
            String key = raw.trim().toUpperCase(Locale.ROOT);
            for (Grade grade : values()) {
                if (grade.name().equals(key)) return Optional.of(grade);
            }
            return Optional.empty();
        }
    }

    /** Persistent-data key that a World Scenario puts on its bosses (the scenario's UUID). */
    public static final String BOSS_TAG = "JeremisWorldScenarioBoss";

    /**
     * Every grade has an entry. The lists are immutable, and a challenge's 1-based selection
     * number is its place in its list.
     */
    private static final Map<Grade, List<String>> CHALLENGES = new EnumMap<>(Map.of(
            Grade.F, List.of("Defeat 50 entities", "Survive fifteen minutes with all abilities sealed", "Defeat one player"),
            Grade.D, List.of("Survive fifteen minutes at 10% health without healing", "Defeat an Orc Lord", "Defeat 100 entities",
                    "Defeat an Elemental Colossus", "Defeat two players"),
            Grade.C, List.of("Defeat an Orc Lord", "Defeat two random Otherworlders", "Defeat a player with at least 500,000 EP"),
            Grade.B, List.of("Defeat Rimuru", "Defeat two Orc Disasters", "Defeat a player with at least 1,000,000 EP"),
            Grade.A, List.of("Defeat Carrion", "Defeat Hinata", "Defeat five Rimuru challengers", "Defeat three players with at least 1,000,000 EP"),
            Grade.S, List.of("Defeat Luminous", "Defeat one Historical-grade Constellation", "Defeat three Hinata challengers",
                    "Defeat five players with at least 1,000,000 EP"),
            Grade.HISTORICAL, List.of("Defeat two Historical-grade Constellations with every Ultimate sealed",
                    "Defeat Luminous while Ultimates, Resistances and Nullifications are sealed"),
            Grade.NARRATIVE, List.of("Defeat all six Historical-grade Constellations at once", "Defeat one hostile Narrative-grade Constellation"),
            Grade.MYTHICAL, List.of("Defeat one Myth-grade Constellation", "Defeat two Narrative-grade Constellations with one Ultimate sealed")));

    private WorldScenarioManager() {}

    /** The grade's challenge: the selection's number (1 = first) when it names one, otherwise a random one. */
    public static String describeChallenge(MinecraftServer server, String grade, String selection) {
        // An unknown or missing grade yields no challenges and the generic title.
        List<String> challenges = Grade.parse(grade).map(CHALLENGES::get).orElse(List.of());
        if (challenges.isEmpty()) return "World Scenario";
        int index;
        try {
            // Null becomes an empty string, which fails to parse and becomes -1. Grade F with
            // selection "2" gives index 1, "Survive fifteen minutes with all abilities sealed".
            index = Integer.parseInt(selection == null ? "" : selection.trim()) - 1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        // Selections such as "0", "9" or unparsable text fall through to a uniformly random
        // challenge of the grade.
        if (index < 0 || index >= challenges.size()) index = server.overworld().getRandom().nextInt(challenges.size());
        return challenges.get(index);
    }

    /** Regional Scenarios are the World Scenarios that run now; a player who joined one takes part. */
    public static boolean isActiveParticipant(ServerPlayer player) {
        return RegionalScenarioManager.isParticipant(player);
    }

    public static boolean isScenarioBoss(Entity entity) {
        // The key must hold a UUID: a scenario's id, not a boolean flag.
        return entity != null && entity.getPersistentData().hasUUID(BOSS_TAG);
    }
}
