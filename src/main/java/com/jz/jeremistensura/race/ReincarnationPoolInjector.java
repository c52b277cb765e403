/*
 * Keeps the skill and race pools in the Tensura reincarnation config in step with this mod's
 * feature switches. For each pool list, reconcile removes every id this class manages, keeps the
 * other entries trimmed and deduplicated in order, then appends the managed ids that are enabled
 * right now. A list is written back only when its result differs. If any list changed, the config
 * file is copied to a one-time backup and then saved. Both inject methods are synchronized, so
 * calls never interleave their edits to the shared config object.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ReincarnationPoolInjector {
    /**
     * Managed skill ids: each is removed from both skill pools and added back only when enabled.
     */
    private static final List<String> STARTER_UNIQUES = List.of(
            "jeremis_tensura:false_mirage",
            "jeremis_tensura:collector",
            "jeremis_tensura:equivalent_exchange",
            "jeremis_tensura:adaptor",
            "jeremis_tensura:reader",
            "jeremis_tensura:returner",
            "jeremis_tensura:the_world",
            "jeremis_tensura:heavenly_acceleration",
            "jeremis_tensura:divine_blessing",
            "jeremis_tensura:restless_gambler",
            "jeremis_tensura:evil_kitchen",
            "jeremis_tensura:rulebook",
            "jeremis_tensura:judgement",
            "jeremis_tensura:deadly_sentencing",
            "jeremis_tensura:avatar",
            "jeremis_tensura:ocean_memory",
            "jeremis_tensura:one_for_all");
    private static final String DOKKAEBI_EGG = "jeremis_tensura:dokkaebi_egg";
    private static final String OCEAN_SPIRIT_ENTRY = "jeremis_tensura:lesser_ocean_spirit";
    private static final String PLAYER = "jeremis_tensura:player";
    private static final String BACKUP_SUFFIX = ".jeremis_backup";

    private ReincarnationPoolInjector() {
    }

    public static synchronized void inject() {
        // The no-argument form treats the player race as enabled.
        inject(true);
    }

    public static synchronized void inject(boolean playerRaceEnabled) {
        ReincarnationConfig config;
        try {
            // If the config cannot be obtained, or its Skills or Races section is null, the method
            // returns without touching anything.
            config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        } catch (Throwable ignored) {
            return;
        }
        if (config == null || config.Skills == null || config.Races == null) {
            return;
        }

        boolean changed = false;
        // Returner must also pass ReturnerConfig.starterPoolEnabled; every id must pass
        // FeatureConfig.skillEnabled.
        List<String> enabledStarterUniques = STARTER_UNIQUES.stream()
                .filter(id -> !id.equals("jeremis_tensura:returner") || ReturnerConfig.starterPoolEnabled())
                .filter(id -> FeatureConfig.skillEnabled(net.minecraft.resources.ResourceLocation.tryParse(id)))
                .toList();
        List<String> newStartingSkills = reconcile(config.Skills.startingSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.startingSkills, newStartingSkills)) {
            config.Skills.startingSkills = newStartingSkills;
            changed = true;
        }
        List<String> newSecondSkills = reconcile(config.Skills.secondSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.secondSkills, newSecondSkills)) {
            config.Skills.secondSkills = newSecondSkills;
            changed = true;
        }

        // The lesser ocean spirit entry is added unconditionally. Dokkaebi egg depends on its
        // feature flag, and the player race depends on the parameter.
        List<String> managedRaces = List.of(DOKKAEBI_EGG, OCEAN_SPIRIT_ENTRY, PLAYER);
        List<String> enabledRaces = new java.util.ArrayList<>();
        if (FeatureConfig.dokkaebiEnabled()) {
            enabledRaces.add(DOKKAEBI_EGG);
        }
        enabledRaces.add(OCEAN_SPIRIT_ENTRY);
        if (playerRaceEnabled) {
            enabledRaces.add(PLAYER);
        }
        List<String> startingRaces = reconcile(config.Races.startingRaces, managedRaces, enabledRaces);
        if (!sameList(config.Races.startingRaces, startingRaces)) {
            config.Races.startingRaces = startingRaces;
            changed = true;
        }
        List<String> randomRaces = reconcile(config.Races.randomRaces, managedRaces, enabledRaces);
        if (!sameList(config.Races.randomRaces, randomRaces)) {
            config.Races.randomRaces = randomRaces;
            changed = true;
        }
        List<String> reincarnationRaces = reconcile(config.Races.reincarnationRaces, managedRaces, enabledRaces);
        if (!sameList(config.Races.reincarnationRaces, reincarnationRaces)) {
            config.Races.reincarnationRaces = reincarnationRaces;
            changed = true;
        }
        List<String> reincarnationRandomRaces = reconcile(config.Races.reincarnationRandomRaces, managedRaces, enabledRaces);
        if (!sameList(config.Races.reincarnationRandomRaces, reincarnationRandomRaces)) {
            config.Races.reincarnationRandomRaces = reincarnationRandomRaces;
            changed = true;
        }
        List<String> reincarnationRacesMastered = reconcile(config.Races.reincarnationRacesMastered, managedRaces, enabledRaces);
        if (!sameList(config.Races.reincarnationRacesMastered, reincarnationRacesMastered)) {
            config.Races.reincarnationRacesMastered = reincarnationRacesMastered;
            changed = true;
        }
        List<String> reincarnationRandomRacesMastered = reconcile(config.Races.reincarnationRandomRacesMastered, managedRaces, enabledRaces);
        if (!sameList(config.Races.reincarnationRandomRacesMastered, reincarnationRandomRacesMastered)) {
            config.Races.reincarnationRandomRacesMastered = reincarnationRandomRacesMastered;
            changed = true;
        }

        // Nothing is written unless at least one list changed. The backup is made before saving,
        // and a failed save is ignored.
        if (changed) {
            createBackup(config);
            try {
                config.save();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A LinkedHashSet keeps the first occurrence of each trimmed value and drops null or blank
     * ones. For example, ["a", " b ", "a"] plus ["b", "c"] gives ["a", "b", "c"]. The original may
     * be null, but additions may not.
     */
    private static List<String> append(List<String> original, List<String> additions) {
        Set<String> values = new LinkedHashSet<>();
        if (original != null) {
            for (String value : original) {
                if (value != null && !value.isBlank()) {
                    values.add(value.trim());
                }
            }
        }
        for (String value : additions) {
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }
        return new java.util.ArrayList<>(values);
    }

    /**
     * Managed ids are compared after trimming, so an enabled managed id moves to the end. For
     * example, original ["x", "jeremis_tensura:player", "y"] with player enabled becomes ["x",
     * "y", "jeremis_tensura:player"]; with player disabled it becomes ["x", "y"].
     */
    private static List<String> reconcile(List<String> original, List<String> managed, List<String> enabled) {
        Set<String> managedIds = new LinkedHashSet<>(managed);
        List<String> preserved = new java.util.ArrayList<>();
        if (original != null) {
            for (String value : original) {
                if (value != null && !value.isBlank() && !managedIds.contains(value.trim())) {
                    preserved.add(value.trim());
                }
            }
        }
        return append(preserved, enabled);
    }

    private static boolean sameList(List<String> first, List<String> second) {
        // A null list counts as equal to an empty result, so a missing list is not rewritten as an
        // empty one and the field stays null.
        if (first == null) {
            return second == null || second.isEmpty();
        }
        return first.equals(second);
    }

    /**
     * An existing backup is never overwritten, so the first copy taken before any edit is kept. If
     * the config file is missing, no backup is made, and copy failures are ignored.
     */
    private static void createBackup(ReincarnationConfig config) {
        try {
            java.nio.file.Path original = config.getConfigPath();
            if (original == null || !java.nio.file.Files.exists(original)) {
                return;
            }
            // The backup sits next to the config file under the same name with the suffix added,
            // for example "name" becomes "name.jeremis_backup".
            java.nio.file.Path backup = original.resolveSibling(original.getFileName().toString() + BACKUP_SUFFIX);
            if (java.nio.file.Files.exists(backup)) {
                return;
            }
            java.nio.file.Files.copy(original, backup, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Throwable ignored) {
        }
    }
}
