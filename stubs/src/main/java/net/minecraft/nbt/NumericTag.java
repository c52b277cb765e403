// Stand-in for Minecraft's NBT (net.minecraft.nbt), written for this project.
package net.minecraft.nbt;

/** Byte, short, int, long, float and double tags: one class that keeps its type id. */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    public Number value() {
        return value;
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return String.valueOf(value); }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
}
