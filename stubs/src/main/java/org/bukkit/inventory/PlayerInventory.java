// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/**
 * Slots 0 to 35 are storage (hotbar first), 36 to 39 armor and 40 the offhand.
 */
public final class PlayerInventory extends Inventory {

    private static final int ARMOR_START = 36;
    private static final int OFFHAND_SLOT = 40;

    public PlayerInventory() {
        super(null, 41, Component.text("Inventory"));
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, ARMOR_START);
    }

    public void setStorageContents(ItemStack[] items) {
        setRange(0, ARMOR_START, items);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), ARMOR_START, OFFHAND_SLOT);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(ARMOR_START, OFFHAND_SLOT - ARMOR_START, items);
    }

    /**
     * Air rather than null when the hand is empty, as on the server.
     */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFFHAND_SLOT);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFFHAND_SLOT, item);
    }
}
