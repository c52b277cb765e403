/*
 * Holds global feature switches and per-Skill switches from a TOML file, and stops disabled Skills
 * through ManasCore skill events. Getters that combine a system switch with a scenario-type switch
 * need both to be true. initSkillGuards must be registered once for the Skill checks to take
 * effect; they read whatever snapshot load() last stored.
 */
package com.jz.jeremistensura.config;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Feature switches from config/jeremistensura/features.toml. */
public final class FeatureConfig {
    private static final String FILE = "jeremistensura/features.toml";
    /**
     * Only Skills in this namespace can be switched off here.
     */
    private static final String NAMESPACE = "jeremis_tensura";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "systems.scenarios", true,
            "systems.player_constellations", true,
            "systems.dokkaebi", true,
            "systems.nebulas", true,
            "systems.custom_skills", true,
            "scenario_types.regional", true,
            "scenario_types.proof_of_value", true,
            "scenario_types.nebula", true,
            "disaster_of_questions.answer_chance", 0.5D);
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private FeatureConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    /** A disabled Skill can't be newly learned, activated, toggled on or ticked; one that is on can still be toggled off. */
    public static void initSkillGuards() {
        SkillEvents.UNLOCK_SKILL.register((instance, owner, message) -> guard(instance));
        SkillEvents.ACTIVATE_SKILL.register((selected, owner, key, mode) -> guard(selected.get()));
        // A Skill that is already toggled passes, so it can always be switched off even after it
        // is disabled.
        SkillEvents.TOGGLE_SKILL.register((selected, owner) ->
                selected.get() != null && selected.get().isToggled() ? EventResult.pass() : guard(selected.get()));
        SkillEvents.SKILL_PRE_TICK.register((instance, owner) -> guard(instance));
    }

    private static EventResult guard(ManasSkillInstance instance) {
        // A null instance passes; otherwise a disabled Skill interrupts the event with a false
        // result.
        return instance == null || skillEnabled(instance.getSkillId()) ? EventResult.pass() : EventResult.interruptFalse();
    }

    public static boolean playerConstellationsEnabled() {
        return values.bool("systems.player_constellations");
    }

    public static boolean nebulasEnabled() {
        return values.bool("systems.nebulas") && values.bool("scenario_types.nebula");
    }

    public static boolean dokkaebiEnabled() {
        return values.bool("systems.dokkaebi");
    }

    public static boolean proofOfValueEnabled() {
        return values.bool("systems.scenarios") && values.bool("scenario_types.proof_of_value");
    }

    public static boolean regionalScenariosEnabled() {
        return values.bool("systems.scenarios") && values.bool("scenario_types.regional");
    }

    public static boolean customSkillsEnabled() {
        return values.bool("systems.custom_skills");
    }

    public static double questionAnswerChance() {
        // The chance is clamped into 0..1, so 1.5 gives 1.0 and -0.2 gives 0.0.
        return Math.max(0.0D, Math.min(1.0D, values.decimal("disaster_of_questions.answer_chance")));
    }

    public static boolean skillEnabled(ResourceLocation id) {
        if (id == null) return false;
        if (!NAMESPACE.equals(id.getNamespace())) return true;
        // Reads skills.<path> as separate keys; these keys are not in the defaults, so they are
        // never written to the file, and a missing entry means enabled.
        return values.bool(List.of("skills", id.getPath()), true);
    }

    public static boolean skillEnabled(ManasSkill skill) {
        return skill != null && skillEnabled(skill.getRegistryName());
    }
}
