// Stand-in for Minecraft's chat text (net.minecraft.network.chat), written for this project.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** Colour, formats and click event of a piece of text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null);

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent clickEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
    }

    public ChatFormatting getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public boolean isBold() { return formats.contains(ChatFormatting.BOLD); }

    public Style withColor(ChatFormatting value) { return new Style(value, formats, clickEvent); }
    /**
     * A null argument switches bold off here; in Minecraft null leaves the format unset.
     */
    public Style withBold(Boolean bold) { return format(ChatFormatting.BOLD, Boolean.TRUE.equals(bold)); }
    public Style withItalic(Boolean italic) { return format(ChatFormatting.ITALIC, Boolean.TRUE.equals(italic)); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, formats, event); }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        return format.isColor() ? withColor(format) : format(format, true);
    }

    private Style format(ChatFormatting format, boolean on) {
        Set<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        if (on) set.add(format); else set.remove(format);
        return new Style(color, set, clickEvent);
    }
}
