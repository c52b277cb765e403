/*
 * Loads the story config file into a value set. No keys are declared yet and no getters exist, so
 * only load() uses it.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/** Story settings from config/jeremistensura/stories.toml. */
public final class StoryConfig {
    private static final String FILE = "jeremistensura/stories.toml";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults();
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private StoryConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }
}
