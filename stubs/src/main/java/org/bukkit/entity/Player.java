// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A joined player. With no menu open, the open view is the player's own crafting grid, as on the
 * server.
 */
public class Player extends CommandSender implements Entity, ProjectileSource {

    private final UUID uniqueId;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(null, 27, Component.text("Ender Chest"));
    private final AttributeInstance maxHealth = new AttributeInstance(20.0D);
    private final InventoryView craftingView = new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
    private InventoryView openView = craftingView;
    private Location location;
    private int level;
    private int totalExperience;
    private float exp;
    private double health = 20.0D;
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public Player(String name, boolean op, Location location) {
        super(name);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * Operators hold every permission; others only those plugin.yml gives "default: true".
     */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike the server, an operator here holds even permissions whose default is false or not
        // op, and no permission attachments count.
        return op || "true".equals(Bukkit.getPluginManager().getPermissionDefault(permission));
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Succeeds only into a world the server has.
     */
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // No teleport event fires here, so nothing can cancel it; only a world the server does not
        // know makes it fail.
        if (location.getWorld() == null || Bukkit.getWorld(location.getWorld().getName()) != location.getWorld()) {
            return false;
        }
        this.location = location;
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        // No open or close events fire here, and the previous view is simply replaced without
        // being closed.
        openView = new InventoryView(this, top);
        return openView;
    }

    public void closeInventory() {
        openView = craftingView;
    }

    /**
     * Nothing to do: there is no client to send the inventory to.
     */
    public void updateInventory() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Refuses values outside 0 to the maximum health, as the server does.
     */
    public void setHealth(double health) {
        if (health < 0.0D || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", not " + health);
        }
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute gives this one max-health instance, fixed at 20, where the server keeps
        // a separate instance per attribute.
        return maxHealth;
    }
}
