package com.jz.jeremistensura.nebula;

/** One Nebula Scenario. */
public final class NebulaScenario {
    public enum State { RECRUITING, ACTIVE, COMPLETED, FAILED, CANCELLED }

    private State state = State.RECRUITING;

    NebulaScenario() {}

    public State state() {
        return state;
    }
}
