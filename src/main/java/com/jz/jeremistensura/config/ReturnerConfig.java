/*
 * Loads the Returner settings from their config file and serves them through static getters.
 * load() swaps in a new value set, which starts as the built-in defaults, and each getter reads
 * its key from whichever set is current.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/** Returner settings from config/jeremistensura/returner.toml. */
public final class ReturnerConfig {
    private static final String FILE = "jeremistensura/returner.toml";
    /**
     * Two defaults: the starter pool is on, and a player starts with 20 seals.
     */
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "starter_pool", true,
            "seals.starting", 20);
    /**
     * Volatile so that a set swapped in by load() is seen by threads that read it later.
     */
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private ReturnerConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    public static boolean starterPoolEnabled() {
        return values.bool("starter_pool");
    }

    public static int startingSeals() {
        return values.integer("seals.starting");
    }
}
