package com.lanvitix.profile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Where a profile was saved. The world is kept by name, so a profile stays readable when its world
 * is not loaded.
 */
public record ProfileLocation(String world, double x, double y, double z, float yaw, float pitch) {

    public static ProfileLocation from(Location location) {
        return new ProfileLocation(
                location.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch()
        );
    }

    /**
     * Null when the server has no world of that name.
     */
    public Location toBukkitLocation() {
        World bukkitWorld = Bukkit.getWorld(world);
        return bukkitWorld == null ? null : new Location(bukkitWorld, x, y, z, yaw, pitch);
    }
}
