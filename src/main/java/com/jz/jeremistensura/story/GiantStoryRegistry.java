/*
 * Holds a fixed table of six Giant Stories built once in the static block, one per StoryCategory
 * listed, with ids in the jeremis_tensura namespace. The LinkedHashMap keeps insertion order, so
 * all() yields them in the order declared below.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The launch Giant Stories; each forms from completed Stories of its category (guidebook II.5). */
public final class GiantStoryRegistry {
    public record GiantStory(ResourceLocation id, String name, StoryCategory category) {}

    /** Completed Stories of the Giant Story's category needed to awaken it. */
    public static final int REQUIRED_STORIES = 2;

    /**
     * Keyed by the same id stored in each record; a repeated path would replace the earlier entry.
     */
    private static final Map<ResourceLocation, GiantStory> GIANT_STORIES = new LinkedHashMap<>();

    static {
        add("demon_king_of_salvation", "Demon King of Salvation", StoryCategory.COMBAT);
        add("the_one_who_endures", "The One Who Endures", StoryCategory.SURVIVAL);
        add("walker_of_the_end_of_the_world", "Walker of the End of the World", StoryCategory.EXPLORATION);
        add("liberator_of_the_nameless", "Liberator of the Nameless", StoryCategory.LEADERSHIP);
        add("the_last_reader", "The Last Reader", StoryCategory.KNOWLEDGE);
        add("the_unwritten_page", "The Unwritten Page", StoryCategory.MYSTERY);
    }

    private GiantStoryRegistry() {}

    private static void add(String path, String name, StoryCategory category) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        GIANT_STORIES.put(id, new GiantStory(id, name, category));
    }

    public static Optional<GiantStory> get(ResourceLocation id) {
        // A null id yields an empty Optional instead of a map lookup.
        return Optional.ofNullable(id == null ? null : GIANT_STORIES.get(id));
    }

    public static Collection<GiantStory> all() {
        // A view backed by the map, in the order added, not a copy.
        return GIANT_STORIES.values();
    }
}
