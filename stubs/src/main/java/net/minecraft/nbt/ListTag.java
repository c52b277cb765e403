// Stand-in for Minecraft's NBT (net.minecraft.nbt), written for this project.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags; typed getters give an empty value when the index or type does not match. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {
    }

    @Override public Tag get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public Tag set(int index, Tag tag) { return items.set(index, tag); }
    /**
     * No element type check is made here, so tags of mixed types can be added, unlike Minecraft's
     * ListTag, which throws when the new tag's type differs.
     */
    @Override public void add(int index, Tag tag) { items.add(index, tag); }
    @Override public Tag remove(int index) { return items.remove(index); }

    public int getElementType() {
        return items.isEmpty() ? TAG_END : items.get(0).getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= items.size()) return "";
        Tag tag = items.get(index);
        return tag instanceof StringTag ? tag.getAsString() : "";
    }

    public int getInt(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.value().intValue() : 0;
    }

    public double getDouble(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.value().doubleValue() : 0D;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.copy());
        return copy;
    }

    @Override public String getAsString() { return items.toString(); }
    @Override public String toString() { return getAsString(); }
}
