/*
 * Holds a snapshot of a player's storage inventory, armor, offhand, ender chest, experience,
 * vitals and location under a profile name. capture reads a live player, and the copy methods
 * supply the arrays and items that ProfileService writes back when a profile is applied. The
 * compact constructor clones every item into arrays of fixed length. Each copy method clones
 * again, so those callers never share ItemStack instances with the stored snapshot.
 */
package com.lanvitix.profile;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public record ProfileData(
        String name,
        ItemStack[] inventoryContents,
        ItemStack[] armorContents,
        ItemStack offhand,
        ItemStack[] enderChestContents,
        int level,
        int totalExperience,
        float expProgress,
        double health,
        int foodLevel,
        float saturation,
        ProfileLocation location
) {
    /**
     * These are the lengths every stored array is cut or padded to, whatever length the input had.
     */
    public static final int INVENTORY_SIZE = 36;
    public static final int ARMOR_SIZE = 4;
    public static final int ENDER_CHEST_SIZE = 27;

    /**
     * A null array becomes an all-null array of full length, and air stacks become null. For
     * example, four air armor pieces are stored as four nulls.
     */
    public ProfileData {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(location, "location");
        inventoryContents = cloneArray(inventoryContents, INVENTORY_SIZE);
        armorContents = cloneArray(armorContents, ARMOR_SIZE);
        offhand = cloneItem(offhand);
        enderChestContents = cloneArray(enderChestContents, ENDER_CHEST_SIZE);
    }

    /**
     * profileName is stored exactly as given. Validation and canonical naming happen in the
     * caller.
     */
    public static ProfileData capture(Player player, String profileName) {
        PlayerInventory inventory = player.getInventory();
        return new ProfileData(
                profileName,
                inventory.getStorageContents(),
                inventory.getArmorContents(),
                inventory.getItemInOffHand(),
                player.getEnderChest().getContents(),
                player.getLevel(),
                player.getTotalExperience(),
                player.getExp(),
                player.getHealth(),
                player.getFoodLevel(),
                player.getSaturation(),
                ProfileLocation.from(player.getLocation())
        );
    }

    public ItemStack[] copyInventoryContents() {
        return cloneArray(inventoryContents, INVENTORY_SIZE);
    }

    public ItemStack[] copyArmorContents() {
        return cloneArray(armorContents, ARMOR_SIZE);
    }

    public ItemStack copyOffhandOrAir() {
        ItemStack item = cloneItem(offhand);
        // ProfileService passes this straight to setItemInOffHand, so an empty offhand is written
        // as an AIR stack rather than null.
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public ItemStack[] copyEnderChestContents() {
        return cloneArray(enderChestContents, ENDER_CHEST_SIZE);
    }

    private static ItemStack[] cloneArray(ItemStack[] source, int size) {
        ItemStack[] copy = new ItemStack[size];
        if (source == null) {
            return copy;
        }
        // Entries beyond the size are dropped, and missing ones stay null. A 41-entry source
        // copied at size 36 keeps indices 0–35, while a 4-entry source at size 27 leaves 23 nulls.
        for (int index = 0; index < Math.min(source.length, size); index++) {
            copy[index] = cloneItem(source[index]);
        }
        return copy;
    }

    private static ItemStack cloneItem(ItemStack item) {
        // Null and air both normalize to null, so an empty slot has one representation whatever
        // the server returned.
        if (item == null || item.getType().isAir()) {
            return null;
        }
        return item.clone();
    }

    @Override
    public String toString() {
        // Arrays are printed element by element, since concatenating them directly would show only
        // array identities.
        return "ProfileData{"
                + "name='" + name + '\''
                + ", inventoryContents=" + Arrays.toString(inventoryContents)
                + ", armorContents=" + Arrays.toString(armorContents)
                + ", enderChestContents=" + Arrays.toString(enderChestContents)
                + ", level=" + level
                + ", totalExperience=" + totalExperience
                + ", expProgress=" + expProgress
                + ", health=" + health
                + ", foodLevel=" + foodLevel
                + ", saturation=" + saturation
                + ", location=" + location
                + '}';
    }
}
