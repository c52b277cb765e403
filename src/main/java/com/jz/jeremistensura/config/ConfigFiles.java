/*
 * Reads one TOML file under the game's config directory, writes any default keys it lacks back to
 * disk, and hands out typed values that fall back to the defaults. Each settings class builds its
 * defaults with defaults(), calls load() for a Values snapshot, and asks that snapshot for
 * booleans, numbers, lists or sections. If the file can't be read or parsed, the snapshot is an
 * empty in-memory config, so every lookup resolves to the defaults.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Opens the TOML files under config/, adding any missing default before reading them. */
final class ConfigFiles {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ConfigFiles() {}

    /**
     * Takes alternating dotted paths and values, keeping their order so new keys are appended to
     * the file in that order. A trailing path with no value is dropped because the loop needs a
     * pair. A repeated path keeps its first position but takes the later value.
     */
    static Map<String, Object> defaults(Object... pathsAndValues) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pathsAndValues.length; i += 2) {
            defaults.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return defaults;
    }

    /**
     * The directory is created first because the config builder expects the parent to exist.
     */
    static Values load(String file, Map<String, Object> defaults) {
        Path path = Path.of("config", file);
        try {
            Files.createDirectories(path.getParent());
            try (CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                    .preserveInsertionOrder().sync().build()) {
                config.load();
                boolean changed = false;
                for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                    // add only writes keys that are absent, so values a user has set are never
                    // overwritten; the file is saved only when at least one key was inserted.
                    changed |= config.add(entry.getKey(), entry.getValue());
                }
                if (changed) config.save();
                // The config is copied before the try block closes the file-backed config, so the
                // snapshot stays readable afterwards.
                return new Values(Config.copy(config), defaults);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Jeremi's Tensura] Could not read {}; using the defaults.", path, e);
            return Values.of(defaults);
        }
    }

    /**
     * Immutable snapshot pairing the file contents with the defaults. Typed getters use the file
     * value only when it has the expected type, otherwise the default for the same path.
     */
    static final class Values {
        private final UnmodifiableConfig config;
        private final Map<String, Object> defaults;

        private Values(UnmodifiableConfig config, Map<String, Object> defaults) {
            this.config = config;
            this.defaults = defaults;
        }

        static Values of(Map<String, Object> defaults) {
            return new Values(Config.inMemory(), defaults);
        }

        boolean bool(String path) {
            return get(path) instanceof Boolean value ? value : (Boolean) defaults.get(path);
        }

        /**
         * Looks up a path given as separate keys, so a key containing a dot is not split; anything
         * that is not a boolean, including a missing key, yields the caller's fallback.
         */
        boolean bool(List<String> path, boolean fallback) {
            Object raw = config.get(path);
            return raw instanceof Boolean value ? value : fallback;
        }

        int integer(String path) {
            return number(path).intValue();
        }

        long longValue(String path) {
            return number(path).longValue();
        }

        double decimal(String path) {
            return number(path).doubleValue();
        }

        /**
         * An empty or non-list file value means the default list is used. The index is clamped
         * into range: for a five-element list, -1 reads element 0 and 7 reads element 4.
         */
        long listValue(String path, int index) {
            List<?> list = get(path) instanceof List<?> value && !value.isEmpty() ? value : (List<?>) defaults.get(path);
            Object raw = list.get(Math.max(0, Math.min(list.size() - 1, index)));
            if (raw instanceof Number number) return number.longValue();
            // A non-numeric element is replaced by the default list's element, with the index
            // clamped against the default list's own size.
            List<?> fallback = (List<?>) defaults.get(path);
            return ((Number) fallback.get(Math.max(0, Math.min(fallback.size() - 1, index)))).longValue();
        }

        List<String> strings(String path) {
            Object raw = get(path);
            // Every element is turned into text, so a number 5 in the file becomes "5".
            List<?> list = raw instanceof List<?> value ? value : (List<?>) defaults.get(path);
            return list.stream().map(String::valueOf).toList();
        }

        /**
         * Returns null, not an empty config, when the path is missing or is not a table.
         */
        UnmodifiableConfig section(List<String> path) {
            Object raw = config.get(path);
            return raw instanceof UnmodifiableConfig section ? section : null;
        }

        private Number number(String path) {
            return get(path) instanceof Number value ? value : (Number) defaults.get(path);
        }

        private Object get(String path) {
            return config.get(path);
        }
    }
}
