/*
 * Shows a server-built TensuraListMenu as a scrolling list and turns clicks into menu button ids.
 * The panel is sized from the window in init, and rows are drawn from the scroll offset. entryAt
 * maps cursor positions back to entry indices for both hovering and clicking. The cursor position
 * is remembered before a click and restored when the replacing screen initialises.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.TensuraListMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The screen of every {@link TensuraListMenu}: its title, subtitle and one row per entry. Clicking a row sends the
 * entry's number to the server's {@code clickMenuButton}; a right click sends it in reverse mode (past the list).
 */
public final class TensuraListScreen extends AbstractContainerScreen<TensuraListMenu> {
    /**
     * The height of one row; the row fill stops 2 pixels short of it, leaving a gap between rows.
     */
    private static final int ROW = 24;
    private static final int LIST_TOP = 34;
    /**
     * The index of the first visible entry.
     */
    private int scroll;

    public TensuraListScreen(TensuraListMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // The size is set before super.init, which centres the panel from imageWidth and
        // imageHeight; the panel is at most 340 wide and keeps a 10-pixel margin.
        imageWidth = Math.min(340, width - 20);
        imageHeight = height - 20;
        super.init();
        // A menu that replaced the one clicked keeps the cursor where the click was.
        GuiCursorKeeper.restoreIfPending(minecraft, this);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel is a translucent dark fill, with no texture.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0101820);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, and both lines are cut to fit its width.
        graphics.drawString(font, font.plainSubstrByWidth(menu.titleText(), imageWidth - 16), 8, 8, 0x55FFFF);
        graphics.drawString(font, font.plainSubstrByWidth(menu.subtitleText(), imageWidth - 16), 8, 20, 0xA0A0A0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and labels first, so the rows are drawn on top of
        // them.
        super.render(graphics, mouseX, mouseY, partialTick);
        List<TensuraListMenu.Entry> entries = menu.entries();
        int hovered = entryAt(mouseX, mouseY);
        int textWidth = imageWidth - 40;
        for (int row = 0; row < visibleRows() && scroll + row < entries.size(); row++) {
            TensuraListMenu.Entry entry = entries.get(scroll + row);
            int x = leftPos + 6;
            int y = topPos + LIST_TOP + row * ROW;
            graphics.fill(x, y, leftPos + imageWidth - 6, y + ROW - 2, scroll + row == hovered ? 0x60FFFFFF : 0x30FFFFFF);
            graphics.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(entry.icon()))), x + 3, y + 3);
            graphics.drawString(font, font.plainSubstrByWidth(entry.label(), textWidth), x + 24, y + 3, 0xFFFFFF);
            // The detail is cut to one line here, and the tooltip below shows it whole.
            graphics.drawString(font, font.plainSubstrByWidth(detail(entry), textWidth), x + 24, y + 13, 0xA0A0A0);
        }
        // A detail too long for its row is shown whole under the cursor.
        if (hovered >= 0 && font.width(detail(entries.get(hovered))) > textWidth) {
            graphics.renderTooltip(font, font.split(Component.literal(detail(entries.get(hovered))), 240), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = entryAt(mouseX, mouseY);
        // Only left (0) and right (1) clicks on a row are taken, and other clicks fall through.
        if (index < 0 || button > 1) return super.mouseClicked(mouseX, mouseY, button);
        GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
        // A right click offsets the index by the entry count: with 5 entries, right-clicking entry
        // 2 sends 7.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button == 1 ? index + menu.entries().size() : index);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up lowers the offset. The offset never goes below 0, nor past the point where the
        // last entry sits in the last row, and it stays at 0 when all entries fit.
        scroll = Math.max(0, Math.min(menu.entries().size() - visibleRows(), scroll - (int) Math.signum(scrollY)));
        return true;
    }

    private int visibleRows() {
        return Math.max(1, (imageHeight - LIST_TOP - 6) / ROW);
    }

    /** The number of the entry under the cursor, or -1. */
    private int entryAt(double mouseX, double mouseY) {
        // Only the horizontal span of the row fills counts, and only below the list top.
        if (mouseX < leftPos + 6 || mouseX >= leftPos + imageWidth - 6 || mouseY < topPos + LIST_TOP) return -1;
        int row = (int) (mouseY - topPos - LIST_TOP) / ROW;
        // Rows beyond the visible area or past the last entry give -1, so the empty space under a
        // short list neither highlights nor clicks.
        return row < visibleRows() && scroll + row < menu.entries().size() ? scroll + row : -1;
    }

    private static String detail(TensuraListMenu.Entry entry) {
        // Newlines are flattened so the detail fits on one row, and the tooltip wraps it again at
        // 240 pixels.
        return entry.detail().replace('\n', ' ');
    }
}
