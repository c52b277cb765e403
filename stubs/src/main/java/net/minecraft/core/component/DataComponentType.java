// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.core.component;

/** A kind of data an item stack may carry. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
