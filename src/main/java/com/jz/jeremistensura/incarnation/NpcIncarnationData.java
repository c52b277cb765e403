package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

/** Generation rules and scenario eligibility of NPC Incarnations. */
public final class NpcIncarnationData {
    public enum ScenarioScope { GLOBAL, REGIONAL }

    private NpcIncarnationData() {}

    public static boolean canJoinScenario(WorldScenarioManager.Grade grade) {
        throw new UnsupportedOperationException("not written yet");
    }
}
