// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.projectiles.ProjectileSource;

/**
 * An arrow in flight, remembering who shot it.
 */
public final class Projectile implements Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final ProjectileSource shooter;

    public Projectile(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
