/*
 * Draws a two-column guidebook from GuidebookContent.PAGES, using three pieces of state: the
 * selected page, the first visible contents row and the first visible body line. Clicking a
 * contents row selects its page and resets the body scroll, and the wheel moves whichever column
 * is under the cursor. Layout is recomputed from the screen size on every call, and the body is
 * re-wrapped each time it is needed.
 */
package com.jz.jeremistensura.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The guidebook: the contents list of {@link GuidebookContent#PAGES} on the left, the chosen page on the right. */
public final class GuidebookScreen extends Screen {
    private static final int ROW = 11;
    private static final int TOP = 24;
    /**
     * This is an index into PAGES that starts at 0, so PAGES must not be empty.
     */
    private int page;
    private int contentsScroll;
    private int bodyScroll;

    public GuidebookScreen() {
        super(Component.literal("Guidebook"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookScreen());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        List<GuidebookContent.Page> pages = GuidebookContent.PAGES;
        graphics.drawString(font, "Contents", 10, 10, 0xFFD700);
        // Drawing stops at the last page even if rows remain, and the selected page's row is
        // highlighted.
        for (int row = 0; row < rows() && contentsScroll + row < pages.size(); row++) {
            GuidebookContent.Page entry = pages.get(contentsScroll + row);
            graphics.drawString(font, font.plainSubstrByWidth(entry.code() + " " + entry.title(), contentsWidth() - 10), 10, TOP + row * ROW,
                    contentsScroll + row == page ? 0xFFFF55 : 0xC0C0C0);
        }
        GuidebookContent.Page shown = pages.get(page);
        graphics.drawString(font, shown.code() + " " + shown.title(), bodyX(), 10, 0xFFD700);
        List<FormattedCharSequence> lines = bodyLines();
        for (int row = 0; row < rows() && bodyScroll + row < lines.size(); row++) {
            graphics.drawString(font, lines.get(bodyScroll + row), bodyX(), TOP + row * ROW, 0xFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Integer division maps the height offset to a row: with mouseY 50, (50 - 24) / 11 = 2,
        // which is the third visible row.
        int index = contentsScroll + (int) (mouseY - TOP) / ROW;
        // Clicks to the right of the contents column, above the list or past the last page go to
        // the default handling.
        if (mouseX >= contentsWidth() || mouseY < TOP || index >= GuidebookContent.PAGES.size()) return super.mouseClicked(mouseX, mouseY, button);
        page = index;
        // A newly chosen page starts at its first line.
        bodyScroll = 0;
        return true;
    }

    /** The wheel scrolls the contents list or the page, whichever is under the cursor. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int step = -(int) Math.signum(scrollY);
        // Clamping to size minus rows keeps the last page at the bottom. When everything fits,
        // that bound is negative and max pins the scroll at 0; with 30 pages and 19 rows,
        // contentsScroll stays within 0 to 11.
        if (mouseX < contentsWidth()) contentsScroll = Math.max(0, Math.min(GuidebookContent.PAGES.size() - rows(), contentsScroll + step));
        else bodyScroll = Math.max(0, Math.min(bodyLines().size() - rows(), bodyScroll + step));
        return true;
    }

    private List<FormattedCharSequence> bodyLines() {
        return font.split(Component.literal(GuidebookContent.PAGES.get(page).body()), width - bodyX() - 10);
    }

    private int contentsWidth() {
        // One third of the width, capped at 150: a width of 300 gives 100, and a width of 600
        // gives 150.
        return Math.min(150, width / 3);
    }

    private int bodyX() {
        return contentsWidth() + 20;
    }

    private int rows() {
        // A height of 240 gives (240 - 30) / 11 = 19 rows, and at least one row is kept on tiny
        // screens.
        return Math.max(1, (height - TOP - 6) / ROW);
    }
}
