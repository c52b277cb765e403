// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** A player's 36 slots; slot 0 is the selected hotbar slot, the main hand. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }
    public ItemStack getSelected() { return getItem(selected); }
    public void setChanged() {}

    /** Merges the stack into matching stacks, then empty slots; true when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && here.getItem() == stack.getItem() && here.getDamageValue() == stack.getDamageValue()
                    && java.util.Objects.equals(here.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA), stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA))) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /** Every non-empty slot's stack, as "count item" lines. */
    public int countItem(net.minecraft.world.item.Item item) {
        int total = 0;
        for (ItemStack stack : items) if (stack.is(item)) total += stack.getCount();
        return total;
    }
}
