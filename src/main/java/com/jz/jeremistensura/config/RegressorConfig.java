package com.jz.jeremistensura.config;

import java.util.Map;

/** Regression Archive settings from config/jeremistensura/regressor.toml. */
public final class RegressorConfig {
    private static final String FILE = "jeremistensura/regressor.toml";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "archive.resistance", 5,
            "archive.intrinsic", 3,
            "archive.common", 5,
            "archive.extra", 3,
            "archive.battlewill", 3,
            "archive.magic", 3,
            "archive.unique", 3,
            "archive.ultimate", 1,
            "transmission.first_unique_max_mp", 50_000.0D,
            "transmission.remaining_uniques_max_mp", 500_000.0D,
            "transmission.first_ultimate_ep", 1_500_000.0D,
            "transmission.all_ultimates_ep", 2_500_000.0D);
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private RegressorConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    /** How many abilities of the category (resistance, intrinsic, ..., ultimate) the Regression Archive keeps; 0 hides it. */
    public static int archiveLimit(String category) {
        return Math.max(0, values.integer("archive." + category));
    }

    /** A transmission threshold: first_unique_max_mp, remaining_uniques_max_mp, first_ultimate_ep or all_ultimates_ep. */
    public static double transmission(String key) {
        return values.decimal("transmission." + key);
    }
}
