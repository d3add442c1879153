// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * An open window: the top inventory above the player's own.
 */
public final class InventoryView {

    private final Player player;
    private final Inventory topInventory;

    public InventoryView(Player player, Inventory topInventory) {
        this.player = player;
        this.topInventory = topInventory;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }
}
