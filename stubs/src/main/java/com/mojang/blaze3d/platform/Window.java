// Stand-in for Minecraft's client window (com.mojang.blaze3d.platform), written for this project; nothing is shown.
package com.mojang.blaze3d.platform;

public final class Window {
    public long getWindow() { return 0L; }
    public int getScreenWidth() { return 854; }
    public int getScreenHeight() { return 480; }
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
}
