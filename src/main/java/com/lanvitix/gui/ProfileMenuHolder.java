/*
 * Marks an inventory as a profile menu and records the viewer, the target's UUID and name, and the
 * page. ProfileGui recognises its menus by checking the top inventory's holder type. The inventory
 * reference is set after construction because creating the inventory needs the holder first, so
 * getInventory returns null until then.
 */
package com.lanvitix.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

final class ProfileMenuHolder implements InventoryHolder {

    private final UUID viewerId;
    private final UUID targetId;
    /**
     * The name is kept so "not found" messages can still name a target who has gone offline.
     */
    private final String targetName;
    private final int page;
    private Inventory inventory;

    ProfileMenuHolder(UUID viewerId, UUID targetId, String targetName, int page) {
        this.viewerId = viewerId;
        this.targetId = targetId;
        this.targetName = targetName;
        this.page = page;
    }

    UUID viewerId() {
        return viewerId;
    }

    UUID targetId() {
        return targetId;
    }

    String targetName() {
        return targetName;
    }

    int page() {
        return page;
    }

    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
