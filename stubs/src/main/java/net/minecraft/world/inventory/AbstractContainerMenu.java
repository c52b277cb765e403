// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    /** A click on one of the menu's buttons; true when it did something. */
    public boolean clickMenuButton(Player player, int id) { return false; }

    /**
     * Does nothing here, unlike Minecraft, which returns or drops the carried stack.
     */
    public void removed(Player player) {}
}
