// Stand-in for Minecraft (net.minecraft.core), written for this project.
package net.minecraft.core;

/** Registry access handed to data that reads registry entries while loading. */
public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
