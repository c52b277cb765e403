package com.jz.jeremistensura.rule;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

/** Rulebook and The Law rules, violations and their counters. */
public final class RuleManager {
    private RuleManager() {}

    public static void init() {
    }

    public static int rulesApplied(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int violationsPunished(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int ruleKills(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int maxSimultaneous(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean cleanBattle(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }
}
