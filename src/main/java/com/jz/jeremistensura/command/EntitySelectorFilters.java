package com.jz.jeremistensura.command;

/** Registers the nebula, constellation and race entity-selector options. */
public final class EntitySelectorFilters {
    private EntitySelectorFilters() {}

    public static void register() {
    }
}
