/*
 * Holds a fixed catalogue of twelve Nebula Story templates, one for each Trigger value. Each
 * template names a counter, the target it must reach, a StoryGrade and bonus values. all returns
 * the shared immutable list, and get looks a template up by id.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.story.StoryGrade;

import java.util.List;

/** The twelve collective launch Nebula Stories. */
public final class NebulaStories {
    public enum Trigger {
        CREATED, MEMBERS, SCENARIOS, PLAYER_STORIES, BOSS_KILLS, COINS_DONATED, HEADQUARTERS_UPGRADES,
        PRESTIGE, RIVALRIES, WAR_VICTORIES, SURVIVED_DEFEATS, LEVEL
    }

    /**
     * Each template sets only the bonuses it grants and leaves the rest at 0; nebula_of_legends is
     * the only one with two non-zero bonuses.
     */
    public record Template(String id, String name, StoryGrade grade, Trigger trigger, int target,
                           double epBonus, double coinBonus, double damageBonus, double damageReduction,
                           double prestigeBonus) {}

    /**
     * List.of makes the catalogue immutable and fixes its order. The ids are distinct, so get
     * finds at most one match.
     */
    private static final List<Template> TEMPLATES = List.of(
            new Template("first_light", "The First Light", StoryGrade.HISTORICAL, Trigger.CREATED, 1, 0.02D, 0.0D, 0.0D, 0.0D, 0.0D),
            new Template("gathered_stars", "Gathered Stars", StoryGrade.HISTORICAL, Trigger.MEMBERS, 10, 0.0D, 0.03D, 0.0D, 0.0D, 0.0D),
            new Template("scenario_veterans", "Veterans of the Scenarios", StoryGrade.LEGENDARY, Trigger.SCENARIOS, 100, 0.0D, 0.0D, 0.05D, 0.0D, 0.0D),
            new Template("chronicle_of_many", "Chronicle of Many", StoryGrade.LEGENDARY, Trigger.PLAYER_STORIES, 50, 0.0D, 0.0D, 0.0D, 0.0D, 0.05D),
            new Template("goliath_hunters", "Hunters of Goliaths", StoryGrade.LEGENDARY, Trigger.BOSS_KILLS, 25, 0.0D, 0.0D, 0.05D, 0.0D, 0.0D),
            new Template("golden_treasury", "The Golden Treasury", StoryGrade.HISTORICAL, Trigger.COINS_DONATED, 100_000, 0.0D, 0.05D, 0.0D, 0.0D, 0.0D),
            new Template("fortress_among_stars", "Fortress Among the Stars", StoryGrade.LEGENDARY, Trigger.HEADQUARTERS_UPGRADES, 3, 0.0D, 0.0D, 0.0D, 0.05D, 0.0D),
            new Template("renown_of_the_stream", "Renown of the Star Stream", StoryGrade.QUASI_MYTHICAL, Trigger.PRESTIGE, 500_000, 0.0D, 0.0D, 0.0D, 0.0D, 0.10D),
            new Template("eternal_rivals", "Eternal Rivals", StoryGrade.LEGENDARY, Trigger.RIVALRIES, 1, 0.0D, 0.0D, 0.05D, 0.0D, 0.0D),
            new Template("war_conquerors", "Conquerors of the Nebula Wars", StoryGrade.QUASI_MYTHICAL, Trigger.WAR_VICTORIES, 3, 0.0D, 0.0D, 0.08D, 0.0D, 0.0D),
            new Template("the_unbroken", "The Unbroken", StoryGrade.LEGENDARY, Trigger.SURVIVED_DEFEATS, 1, 0.0D, 0.0D, 0.0D, 0.08D, 0.0D),
            new Template("nebula_of_legends", "Nebula of Legends", StoryGrade.MYTHICAL, Trigger.LEVEL, 5, 0.05D, 0.05D, 0.0D, 0.0D, 0.0D));

    private NebulaStories() {}

    public static List<Template> all() {
        return TEMPLATES;
    }

    public static Template get(String id) {
        // A null id gives null; the match is case-sensitive and scans the whole list.
        if (id == null) return null;
        for (Template template : TEMPLATES) {
            if (template.id().equals(id)) return template;
        }
        return null;
    }
}
