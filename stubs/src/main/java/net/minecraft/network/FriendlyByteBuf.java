// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

/** Values written in order and read back in the same order. */
public class FriendlyByteBuf {
    private final List<Object> values = new ArrayList<>();
    private int reader;

    public FriendlyByteBuf writeInt(int value) { values.add(value); return this; }
    public FriendlyByteBuf writeUtf(String value, int maxLength) { values.add(value.length() > maxLength ? value.substring(0, maxLength) : value); return this; }
    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, 32767); }
    public FriendlyByteBuf writeBoolean(boolean value) { values.add(value); return this; }
    public int readInt() { return (Integer) values.get(reader++); }
    public String readUtf(int maxLength) { return (String) values.get(reader++); }
    public String readUtf() { return readUtf(32767); }
    public boolean readBoolean() { return (Boolean) values.get(reader++); }
}
