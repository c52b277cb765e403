package com.jz.jeremistensura.client;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Remembers the cursor position of one screen and puts the cursor back there once a different
 * screen is shown, as long as that happens within a short time.
 */
public final class GuiCursorKeeper {
    private static double rawX;
    private static double rawY;
    private static boolean pending;
    private static Object sourceScreen;
    private static long rememberedAtNanos;
    private static final long MAX_AGE_NANOS = 2_000_000_000L;

    private GuiCursorKeeper() {}

    /**
     * Converts GUI-scaled coordinates to raw window pixels for GLFW. Example: guiX 100, window
     * width 1920, scaled width 480 gives rawX 400. Math.max avoids dividing by zero.
     */
    public static void remember(Minecraft minecraft, Object screen, double guiX, double guiY) {
        if (minecraft == null || minecraft.getWindow() == null) return;
        double scaledWidth = Math.max(1.0, minecraft.getWindow().getGuiScaledWidth());
        double scaledHeight = Math.max(1.0, minecraft.getWindow().getGuiScaledHeight());
        rawX = guiX * minecraft.getWindow().getScreenWidth() / scaledWidth;
        rawY = guiY * minecraft.getWindow().getScreenHeight() / scaledHeight;
        rememberedAtNanos = System.nanoTime();
        sourceScreen = screen;
        pending = true;
    }

    /**
     * Restores at most once per remember call.
     */
    public static void restoreIfPending(Minecraft minecraft, Object screen) {
        if (!pending || minecraft == null || minecraft.getWindow() == null) return;
        // Still on the screen the position was taken from; keep waiting.
        if (screen == sourceScreen) return;
        // Cleared before the age check, so a position older than two seconds is dropped, not kept.
        pending = false;
        sourceScreen = null;
        if (System.nanoTime() - rememberedAtNanos > MAX_AGE_NANOS) return;
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), rawX, rawY);
    }

    public static void clear() {
        pending = false;
        sourceScreen = null;
    }
}
