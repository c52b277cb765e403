// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Nothing is drawn here. */
public class GuiGraphics {
    /**
     * A fixed 427 by 240 here; Minecraft derives both from the scaled window size.
     */
    public int guiWidth() { return 427; }
    public int guiHeight() { return 240; }
    public void fill(int minX, int minY, int maxX, int maxY, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public int drawString(Font font, String text, int x, int y, int color) { return x; }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return x; }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
}
