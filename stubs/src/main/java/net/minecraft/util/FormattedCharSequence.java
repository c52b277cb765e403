// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.util;

/** A line of styled text, as the client's font lays it out. */
public interface FormattedCharSequence {
}
