package org.bukkit.inventory;

/**
 * Stand-in for Bukkit's Inventory: a titled row of slots.
 */
public class Inventory {

    private final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts each item in the first empty slot; items that find none are dropped. */
    public void addItem(ItemStack... add) {
        for (ItemStack item : add) {
            for (int slot = 0; slot < items.length; slot++) {
                // Only empty slots are filled, where Bukkit first tops up similar stacks and
                // returns what did not fit.
                if (items[slot] == null) {
                    items[slot] = item;
                    break;
                }
            }
        }
    }
}
