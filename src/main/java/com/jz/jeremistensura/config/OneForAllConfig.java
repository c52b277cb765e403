/*
 * Loads the One for All blacklist from a TOML file. The values live in a volatile snapshot that
 * starts from the built-in empty list and is replaced whole on each load, so a reader sees either
 * the old set or the new one.
 */
package com.jz.jeremistensura.config;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** One for All settings from config/jeremistensura/one_for_all.toml. */
public final class OneForAllConfig {
    private static final String FILE = "jeremistensura/one_for_all.toml";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "blacklist", List.of());
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private OneForAllConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    /** Skills that can't be stockpiled into One for All. */
    public static boolean isBlacklisted(ResourceLocation id) {
        return values.strings("blacklist").contains(id.toString());
    }
}
