/*
 * Loads the Player Race settings file; no default keys are declared yet.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/** Player Race settings from config/jeremistensura/player_race.toml. */
public final class PlayerRaceConfig {
    private static final String FILE = "jeremistensura/player_race.toml";
    /**
     * With no defaults, loading creates or reads the file but never adds keys to it.
     */
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults();
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private PlayerRaceConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }
}
