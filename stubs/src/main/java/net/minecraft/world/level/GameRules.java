// Stand-in for Minecraft (net.minecraft.world.level), written for this project.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Named world rules. Keys are registered once, globally; each server holds its own values. */
public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public enum Category { PLAYER, UPDATES, CHAT, SPAWNING, DROPS, MOBS, MISC }

    public GameRules() {
        for (Key<?> key : KEYS.values()) values.put(key, key.type.factory.get());
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException(name + " is already a registered game rule");
        Key<T> key = new Key<>(name, category, type);
        KEYS.put(name, key);
        return key;
    }

    public static Map<String, Key<?>> keys() {
        return Collections.unmodifiableMap(KEYS);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // In this stub, a key registered after this GameRules was built gets its default value. In
        // Minecraft the value map is fixed at construction, so getRule gives null for such a key.
        return (T) values.computeIfAbsent(key, k -> k.type.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;
        private final Type<T> type;

        Key(String id, Category category, Type<T> type) {
            this.id = id;
            this.category = category;
            this.type = type;
        }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        @Override public String toString() { return id; }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    /** A rule's value; {@link #parse} reads it from command text and refuses what it can't read. */
    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        /** Sets the value from text; false when the text is not a value of this rule. */
        public abstract boolean parse(String text);

        @Override public String toString() { return serialize(); }
    }

    public static final class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        private BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() { return value; }
        /**
         * The server argument is ignored and no change callback runs in this stub; in Minecraft,
         * setting a rule notifies the server through the rule type's callback.
         */
        public void set(boolean newValue, Object server) { value = newValue; }
        @Override public String serialize() { return Boolean.toString(value); }

        @Override
        public boolean parse(String text) {
            if (!text.equals("true") && !text.equals("false")) return false;
            value = Boolean.parseBoolean(text);
            return true;
        }
    }

    public static final class IntegerValue extends Value<IntegerValue> {
        private int value;

        private IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(() -> new IntegerValue(defaultValue));
        }

        public int get() { return value; }
        public void set(int newValue, Object server) { value = newValue; }
        @Override public String serialize() { return Integer.toString(value); }

        @Override
        public boolean parse(String text) {
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}
