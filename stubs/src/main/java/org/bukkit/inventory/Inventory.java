// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Slots hold copies of the items put in; an empty slot, or air, is null.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /**
     * Stand-in only: the title a view of this inventory shows.
     */
    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    /**
     * Slots past the end of contents are emptied.
     */
    public void setContents(ItemStack[] contents) {
        setRange(0, items.length, contents);
    }

    protected void setRange(int start, int length, ItemStack[] contents) {
        for (int index = 0; index < length; index++) {
            setItem(start + index, index < contents.length ? contents[index] : null);
        }
    }
}
