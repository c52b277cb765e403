// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * The loaded mod ids are a fixed set here, not the mods actually found at start.
     */
    private static final Set<String> LOADED = Set.of("minecraft", "neoforge", "manascore", "tensura", "jeremis_tensura");

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
