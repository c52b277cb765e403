/*
 * Loads the domain settings file; no default keys are declared yet.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/** Domain settings from config/jeremistensura/domains.toml. */
public final class DomainConfig {
    private static final String FILE = "jeremistensura/domains.toml";
    /**
     * With no defaults, loading creates or reads the file but never adds keys to it.
     */
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults();
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private DomainConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }
}
