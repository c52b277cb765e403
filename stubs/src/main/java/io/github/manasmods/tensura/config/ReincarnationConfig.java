// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Tensura's reincarnation pools: the skills and races a new character may start with. */
public class ReincarnationConfig {
    public SkillPools Skills = new SkillPools();
    public RacePools Races = new RacePools();

    public static class SkillPools {
        public List<String> startingSkills = new ArrayList<>(List.of("tensura:great_sage", "tensura:predator"));
        public List<String> secondSkills = new ArrayList<>(List.of("tensura:great_sage"));
    }

    public static class RacePools {
        public List<String> startingRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> randomRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRandomRaces = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRacesMastered = new ArrayList<>(List.of("tensura:human"));
        public List<String> reincarnationRandomRacesMastered = new ArrayList<>(List.of("tensura:human"));
    }

    public Path getConfigPath() {
        return Path.of("config", "tensura", "reincarnation.txt");
    }

    /** Writes the pools, one "name = [ids]" line each. */
    public void save() {
        StringBuilder out = new StringBuilder();
        out.append("startingSkills = ").append(Skills.startingSkills).append('\n');
        out.append("secondSkills = ").append(Skills.secondSkills).append('\n');
        out.append("startingRaces = ").append(Races.startingRaces).append('\n');
        out.append("randomRaces = ").append(Races.randomRaces).append('\n');
        out.append("reincarnationRaces = ").append(Races.reincarnationRaces).append('\n');
        out.append("reincarnationRandomRaces = ").append(Races.reincarnationRandomRaces).append('\n');
        out.append("reincarnationRacesMastered = ").append(Races.reincarnationRacesMastered).append('\n');
        out.append("reincarnationRandomRacesMastered = ").append(Races.reincarnationRandomRacesMastered).append('\n');
        try {
            Files.createDirectories(getConfigPath().getParent());
            Files.writeString(getConfigPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
