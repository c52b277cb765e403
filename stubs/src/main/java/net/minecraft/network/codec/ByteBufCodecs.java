// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(FriendlyByteBuf buffer) { return buffer.readInt(); }
        @Override public void encode(FriendlyByteBuf buffer, Integer value) { buffer.writeInt(value); }
    };
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override public String decode(FriendlyByteBuf buffer) { return buffer.readUtf(); }
        // writeUtf here cuts strings longer than 32767 characters, where Minecraft throws an
        // EncoderException.
        @Override public void encode(FriendlyByteBuf buffer, String value) { buffer.writeUtf(value); }
    };

    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(FriendlyByteBuf buffer) { return buffer.readBoolean(); }
        @Override public void encode(FriendlyByteBuf buffer, Boolean value) { buffer.writeBoolean(value); }
    };

    private ByteBufCodecs() {
    }
}
