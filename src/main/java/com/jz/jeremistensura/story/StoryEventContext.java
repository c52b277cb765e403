/*
 * Carries one story event to StoryEventDispatcher: its type and player, plus an optional target,
 * resource, unique key and named boolean flags. The Builder gathers the optional parts, and build
 * freezes the flags into an immutable copy, so later builder calls never reach a built context.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public record StoryEventContext(StoryEventType type, ServerPlayer player, LivingEntity target,
                                ResourceLocation resource, String unique, Map<String, Boolean> flags) {

    public static Builder builder(StoryEventType type, ServerPlayer player) {
        return new Builder(type, player);
    }

    public static final class Builder {
        private final StoryEventType type;
        private final ServerPlayer player;
        /**
         * Insertion order is kept, and setting the same key twice keeps the last value.
         */
        private final Map<String, Boolean> flags = new LinkedHashMap<>();
        private LivingEntity target;
        private ResourceLocation resource;
        private String unique = "";

        private Builder(StoryEventType type, ServerPlayer player) {
            this.type = type;
            this.player = player;
        }

        public Builder target(LivingEntity target) {
            this.target = target;
            return this;
        }

        public Builder resource(ResourceLocation resource) {
            this.resource = resource;
            return this;
        }

        public Builder unique(String unique) {
            // Null becomes blank, so a built context's unique() is never null.
            this.unique = unique == null ? "" : unique;
            return this;
        }

        public Builder flag(String key, boolean value) {
            flags.put(key, value);
            return this;
        }

        public StoryEventContext build() {
            // Map.copyOf throws if a null key was set, since the builder map accepts one but the
            // copy does not.
            return new StoryEventContext(type, player, target, resource, unique, Map.copyOf(flags));
        }
    }
}
