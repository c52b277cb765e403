/*
 * Decides whether an item id is allowed by checking a global switch first and then an exact list
 * of ids.
 */
package com.jz.jeremistensura.config;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Items that Constellations may send, list or request, from config/constellation_item_whitelist.toml. */
public final class ConstellationItemWhitelist {
    private static final String FILE = "constellation_item_whitelist.toml";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults(
            "allow_all", true,
            "allowed_items", List.of());
    /**
     * Holds the defaults until load() runs; volatile so a reload is seen by other threads without
     * locking.
     */
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    private ConstellationItemWhitelist() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    public static boolean isAllowed(ResourceLocation id) {
        if (id == null) return false;
        // Ids are compared by their full "namespace:path" text, so an entry must include the
        // namespace to match.
        return values.bool("allow_all") || values.strings("allowed_items").contains(id.toString());
    }
}
