// Stand-in for Minecraft's chat text (net.minecraft.network.chat), written for this project.
package net.minecraft.network.chat;

import java.util.List;

/** Text with a style and appended siblings; {@link #getString()} gives the plain text. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key);
    }

    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
