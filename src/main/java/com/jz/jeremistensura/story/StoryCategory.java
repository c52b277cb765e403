/*
 * Six Story categories, each with a lowercase id; parse turns raw text back into a category, or
 * empty when the text is null or matches no id.
 */
package com.jz.jeremistensura.story;

import java.util.Locale;
import java.util.Optional;

public enum StoryCategory {
    COMBAT("combat"),
    SURVIVAL("survival"),
    EXPLORATION("exploration"),
    LEADERSHIP("leadership"),
    KNOWLEDGE("knowledge"),
    MYSTERY("mystery");

    private final String id;

    StoryCategory(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static Optional<StoryCategory> parse(String raw) {
        if (raw == null) return Optional.empty();
        // Locale.ROOT keeps lowercasing independent of the server locale, so " Knowledge " parses
        // to KNOWLEDGE.
        String key = raw.trim().toLowerCase(Locale.ROOT);
        for (StoryCategory category : values()) {
            if (category.id.equals(key)) return Optional.of(category);
        }
        return Optional.empty();
    }
}
