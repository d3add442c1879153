/*
 * Tags players as in combat when one player damages another, either directly or with a projectile
 * they shot. Each qualifying hit gives both players the same expiry time, which is now plus the
 * configured cooldown. Queries work out the remaining time from that shared concurrent map.
 * Expired entries are removed only when a lookup finds them.
 */
package com.lanvitix.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;

public final class CombatService implements Listener {

    private final JavaPlugin plugin;
    /**
     * Maps a player UUID to an absolute expiry time in epoch milliseconds.
     */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();

    public CombatService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means only damage that no other listener cancelled
     * starts a tag.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = findAttackingPlayer(event.getDamager());
        // Self-damage, such as a player hit by their own arrow, does not tag.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        // With the default cooldown of 15, the expiry is now + 15000 ms. Every hit overwrites both
        // players' entries, so the timer restarts from the latest hit.
        long until = System.currentTimeMillis() + cooldownSeconds() * 1000L;
        combatUntil.put(victim.getUniqueId(), until);
        combatUntil.put(attacker.getUniqueId(), until);
    }

    public boolean isInCombat(Player player) {
        return remainingSeconds(player) > 0L;
    }

    public long remainingSeconds(Player player) {
        long until = combatUntil.getOrDefault(player.getUniqueId(), 0L);
        long remainingMillis = until - System.currentTimeMillis();
        // A missing entry defaults to 0 and also lands here; removing it then does nothing.
        if (remainingMillis <= 0L) {
            combatUntil.remove(player.getUniqueId());
            return 0L;
        }

        // Partial seconds round up, so 14001 ms gives 15 and 1 ms gives 1. The result is above
        // zero exactly while the tag is live.
        return Math.max(1L, (long) Math.ceil(remainingMillis / 1000.0));
    }

    private int cooldownSeconds() {
        // A negative config value becomes 0, which makes the expiry equal to now, so the tag has
        // already lapsed at the next check.
        return Math.max(0, plugin.getConfig().getInt("combat.cooldown-seconds", 15));
    }

    /**
     * Returns null for any damager that is not a player or a projectile shot by a player, for
     * example a mob.
     */
    private Player findAttackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player shooterPlayer) {
                return shooterPlayer;
            }
        }

        return null;
    }
}
