// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit;

/**
 * The items the plug-in names, and a few ordinary ones to play with.
 */
public enum Material {
    AIR, ARROW, COMPASS, GRAY_DYE, PLAYER_HEAD,
    STONE, DIRT, BREAD, DIAMOND, DIAMOND_SWORD, DIAMOND_HELMET, IRON_CHESTPLATE, SHIELD, ENDER_PEARL;

    public boolean isAir() {
        return this == AIR;
    }
}
