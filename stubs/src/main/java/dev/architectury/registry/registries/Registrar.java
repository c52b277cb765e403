// Stand-in for Architectury (dev.architectury.registry.registries), written for this project.
package dev.architectury.registry.registries;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** A registry's entries by id, as ManasCore hands them out; backed by the game's registry. */
public final class Registrar<T> {
    private final Registry<T> registry;

    public Registrar(Registry<T> registry) {
        this.registry = registry;
    }

    public T get(ResourceLocation id) { return registry.get(id); }
    public Set<ResourceLocation> getIds() { return registry.getIds(); }
    public boolean contains(ResourceLocation id) { return registry.containsKey(id); }
}
