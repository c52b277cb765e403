// Stand-in for Minecraft (net.minecraft.core), written for this project.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by id, in registration order. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * There is no freeze check, so entries can be added at any time, unlike Minecraft's built-in
     * registries, which throw once they are frozen after bootstrap.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** The entry under the id, or the default entry (or null) when there is none. */
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null && byId.containsKey(defaultId)) return byId.get(defaultId).value();
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> id) { return get(id.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)).map(Holder.Reference::value); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return getHolder(id.location()); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? (defaultId != null && !byId.isEmpty() ? defaultId : null) : holder.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Holder.direct(value) : holder;
    }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    public Set<ResourceLocation> getIds() { return byId.keySet(); }
    public int size() { return byId.size(); }
    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
    public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId.values()).stream(); }

    public List<Map.Entry<ResourceKey<T>, T>> entrySet() {
        List<Map.Entry<ResourceKey<T>, T>> out = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) out.add(Map.entry(holder.key(), holder.value()));
        return out;
    }

    @Override public Iterator<T> iterator() { return stream().iterator(); }
}
