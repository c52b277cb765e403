package com.jz.jeremistensura.nebula;

/** One scheduled war between two Nebulas. */
public final class NebulaWar {
    public enum State { PREPARING, ACTIVE, ENDED }

    private final Nebula.Dimension dimension;
    private State state = State.PREPARING;

    NebulaWar(Nebula.Dimension dimension) {
        this.dimension = dimension;
    }

    public State state() {
        return state;
    }

    public Nebula.Dimension dimension() {
        return dimension;
    }
}
