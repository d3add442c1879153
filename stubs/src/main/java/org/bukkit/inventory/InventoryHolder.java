// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
