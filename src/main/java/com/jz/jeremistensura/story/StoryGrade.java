/*
 * Four Story grades in rising order, each with a display name. power is the ordinal, from 0 for
 * Historical to 3 for Mythical.
 */
package com.jz.jeremistensura.story;

import java.util.Locale;
import java.util.Optional;

public enum StoryGrade {
    HISTORICAL("Historical"),
    LEGENDARY("Legendary"),
    QUASI_MYTHICAL("Quasi-Mythical"),
    MYTHICAL("Mythical");

    private final String display;

    StoryGrade(String display) {
        this.display = display;
    }

    public String display() {
        return display;
    }

    /**
     * Reordering the constants changes power and so the maximum health bonus StoryEffectManager
     * derives from it.
     */
    public int power() {
        return ordinal();
    }

    public static Optional<StoryGrade> parse(String raw) {
        if (raw == null) return Optional.empty();
        // Spaces and hyphens become underscores, so "Quasi-Mythical" and "quasi mythical" both
        // parse to QUASI_MYTHICAL.
        String key = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (StoryGrade grade : values()) {
            if (grade.name().equals(key)) return Optional.of(grade);
        }
        return Optional.empty();
    }
}
