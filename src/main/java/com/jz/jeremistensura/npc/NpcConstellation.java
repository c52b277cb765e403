/*
 * Fixed set of ten NPC Sponsor constellations, each pairing a lowercase id with a display name for
 * chat. The id is what player records and offer lists store. byId maps a stored or typed id back
 * to its constant, ignoring case, and returns empty for unknown or null input.
 */
package com.jz.jeremistensura.npc;

import java.util.Optional;

public enum NpcConstellation {
    MASS_PRODUCTION_MAKER("mass_production_maker", "Mass Production Maker"),
    QUEEN_OF_THE_DARKEST_SPRING("queen_of_the_darkest_spring", "Queen of the Darkest Spring"),
    DEMON_LIKE_JUDGE_OF_FIRE("demon_like_judge_of_fire", "Demon-like Judge of Fire"),
    ABYSSAL_BLACK_FLAME_DRAGON("abyssal_black_flame_dragon", "Abyssal Black Flame Dragon"),
    SUPREME_GOD_OF_LIGHT("supreme_god_of_light", "Supreme God of Light"),
    PRISONER_OF_THE_GOLDEN_HEADBAND("prisoner_of_the_golden_headband", "Prisoner of the Golden Headband"),
    FATHER_OF_THE_RICH_NIGHT("father_of_the_rich_night", "Father of the Rich Night"),
    SCRIBE_OF_HEAVEN("scribe_of_heaven", "Scribe of Heaven"),
    LIGHTNING_THRONE("lightning_throne", "Lightning Throne"),
    MOST_ANCIENT_LIBERATOR("most_ancient_liberator", "Most Ancient Liberator");

    private final String id;
    private final String displayName;

    NpcConstellation(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * A linear scan over values(): "Lightning_Throne" finds LIGHTNING_THRONE, and a null argument
     * finds nothing because equalsIgnoreCase(null) is false.
     */
    public static Optional<NpcConstellation> byId(String id) {
        for (NpcConstellation constellation : values()) {
            if (constellation.id.equalsIgnoreCase(id)) return Optional.of(constellation);
        }
        return Optional.empty();
    }
}
