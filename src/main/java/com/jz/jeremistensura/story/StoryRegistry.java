/*
 * Builds a fixed table of Story definitions when the class loads, keyed by ids in the
 * jeremis_tensura namespace, and a second table holding the triggers of the Stories that story
 * events can complete. StoryEventDispatcher walks all() in registration order and looks up each
 * Story's trigger. Stories added without a trigger are completed only by other code. add is called
 * only from the static block, so both maps are filled once.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Every Story the mod can complete, and the story event that each one counts. */
public final class StoryRegistry {
    /** A Story forms after {@code target} events of the type; with a flag, only events that set it count. */
    public record Trigger(StoryEventType type, String flag, int target) {}

    /**
     * Registration order is kept here, and all() and ofGrade return Stories in that order.
     */
    private static final Map<ResourceLocation, StoryDefinition> STORIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Trigger> TRIGGERS = new LinkedHashMap<>();

    static {
        // Completed by Kyrgios's Energy Training (guidebook I.3.12d) or the admin command.
        add("beaten_by_a_dwarf", "Beaten by a Dwarf", StoryGrade.HISTORICAL, Set.of(StoryCategory.COMBAT), null);
        // A target of 1 means the Story completes as soon as its progress reaches one counted
        // appraisal.
        add("the_first_page", "The First Page", StoryGrade.HISTORICAL, Set.of(StoryCategory.KNOWLEDGE),
                new Trigger(StoryEventType.APPRAISAL_USED, null, 1));
        add("character_wiki", "Author of the Character Wiki", StoryGrade.LEGENDARY, Set.of(StoryCategory.KNOWLEDGE),
                new Trigger(StoryEventType.APPRAISAL_USED, null, 25));
        add("behind_the_status_window", "Behind the Status Window", StoryGrade.HISTORICAL,
                Set.of(StoryCategory.KNOWLEDGE, StoryCategory.MYSTERY), new Trigger(StoryEventType.HIDDEN_STAT_REVEALED, null, 10));
        add("seer_of_the_unseen", "Seer of the Unseen", StoryGrade.LEGENDARY, Set.of(StoryCategory.MYSTERY),
                new Trigger(StoryEventType.INVISIBLE_ENTITY_DETECTED, null, 5));
        // Only hidden-stat events whose flags map god_class_skill to true count; a missing flag is
        // read as false.
        add("reader_of_gods", "Reader of Gods", StoryGrade.QUASI_MYTHICAL, Set.of(StoryCategory.KNOWLEDGE, StoryCategory.MYSTERY),
                new Trigger(StoryEventType.HIDDEN_STAT_REVEALED, "god_class_skill", 1));
        // Completed where their milestones are reached: Main Scenario #1, a first Sponsor, the Returner's Demon Lord.
        add("proof_of_value", "Proof of Value", StoryGrade.HISTORICAL, Set.of(StoryCategory.COMBAT, StoryCategory.SURVIVAL), null);
        add("chosen_by_a_constellation", "Chosen by a Constellation", StoryGrade.HISTORICAL, Set.of(StoryCategory.LEADERSHIP), null);
        add("savior_of_the_otherworld", "Savior of the Otherworld", StoryGrade.LEGENDARY, Set.of(StoryCategory.COMBAT, StoryCategory.EXPLORATION), null);
        // Only appraisals flagged mythical_entity count, so the first such appraisal completes
        // this Mythical Story.
        add("witness_of_a_myth", "Witness of a Myth", StoryGrade.MYTHICAL, Set.of(StoryCategory.KNOWLEDGE, StoryCategory.EXPLORATION),
                new Trigger(StoryEventType.APPRAISAL_USED, "mythical_entity", 1));
    }

    private StoryRegistry() {}

    private static void add(String path, String name, StoryGrade grade, Set<StoryCategory> categories, Trigger trigger) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        STORIES.put(id, new StoryDefinition(id, name, grade, categories));
        // A Story without a trigger is still listed by all() but is skipped by the dispatcher. A
        // second add with the same path replaces the earlier entry.
        if (trigger != null) TRIGGERS.put(id, trigger);
    }

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        // A null id gives empty rather than a map lookup.
        return Optional.ofNullable(id == null ? null : STORIES.get(id));
    }

    public static Collection<StoryDefinition> all() {
        // A view of the map's values, not a copy.
        return STORIES.values();
    }

    public static Optional<Trigger> trigger(ResourceLocation id) {
        return Optional.ofNullable(TRIGGERS.get(id));
    }

    public static List<StoryDefinition> ofGrade(StoryGrade grade) {
        // ofGrade(LEGENDARY) gives character_wiki, seer_of_the_unseen and savior_of_the_otherworld
        // in that order. The list is unmodifiable, and empty when no Story has the grade.
        return STORIES.values().stream().filter(story -> story.grade() == grade).toList();
    }
}
