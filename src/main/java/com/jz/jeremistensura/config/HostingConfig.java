/*
 * Reads server-host settings and builds saved custom scenarios from tables under "custom". Each
 * lookup reads the current snapshot, so a reload changes later results. Missing fields take fixed
 * fallbacks instead of file defaults.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Server-host settings and saved custom scenarios from config/jeremis_tensura-hosting.toml. */
public final class HostingConfig {
    private static final String FILE = "jeremis_tensura-hosting.toml";
    private static final Map<String, Object> DEFAULTS = ConfigFiles.defaults();
    private static volatile ConfigFiles.Values values = ConfigFiles.Values.of(DEFAULTS);

    /**
     * Immutable description of a custom scenario; the list fields hold text as found in the file.
     */
    public record CustomScenarioDefinition(String name, String grade, String title, String type,
                                           List<String> variables, int minutes, int rewardFavor,
                                           List<String> rewardCommands, int failureFavor,
                                           List<String> failureCommands) {}

    private HostingConfig() {}

    public static void load() {
        values = ConfigFiles.load(FILE, DEFAULTS);
    }

    public static Optional<CustomScenarioDefinition> customScenario(String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        // The name is one key under "custom", so a name with dots reads a table such as
        // [custom."a.b"] rather than a nested one.
        UnmodifiableConfig section = values.section(List.of("custom", name));
        if (section == null) return Optional.empty();
        // Fallbacks: grade "f", title the scenario name, type empty, 10 minutes, zero favor and
        // empty lists.
        return Optional.of(new CustomScenarioDefinition(name,
                text(section, "grade", "f"),
                text(section, "title", name),
                text(section, "type", ""),
                texts(section, "variables"),
                number(section, "minutes", 10),
                number(section, "reward_favor", 0),
                texts(section, "reward_commands"),
                number(section, "failure_favor", 0),
                texts(section, "failure_commands")));
    }

    private static String text(UnmodifiableConfig section, String key, String fallback) {
        Object raw = section.get(List.of(key));
        // Any non-null value is turned into text, so a number 3 becomes "3".
        return raw == null ? fallback : String.valueOf(raw);
    }

    private static int number(UnmodifiableConfig section, String key, int fallback) {
        Object raw = section.get(List.of(key));
        // Decimals are truncated, so 2.9 gives 2; non-numbers give the fallback.
        return raw instanceof Number value ? value.intValue() : fallback;
    }

    private static List<String> texts(UnmodifiableConfig section, String key) {
        Object raw = section.get(List.of(key));
        // A missing or non-list value gives an empty list.
        return raw instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
