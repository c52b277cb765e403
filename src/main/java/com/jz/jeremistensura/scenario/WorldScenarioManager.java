package com.jz.jeremistensura.scenario;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Global World Scenarios, their grades and challenges. */
public final class WorldScenarioManager {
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

        public static Optional<Grade> parse(String raw) {
            if (raw == null) return Optional.empty();
            String key = raw.trim().toUpperCase(Locale.ROOT);
            for (Grade grade : values()) {
                if (grade.name().equals(key)) return Optional.of(grade);
            }
            return Optional.empty();
        }
    }

    private WorldScenarioManager() {}

    public static String describeChallenge(MinecraftServer server, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isActiveParticipant(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isScenarioBoss(Entity entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
