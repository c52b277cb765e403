// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

/** One instance of each config class, made on first request. */
public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new HashMap<>();

    private ConfigRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getConfig(Class<T> type) {
        return (T) CONFIGS.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create config " + t, e);
            }
        });
    }
}
