// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Type, amount and meta. Meta goes in and out as copies, as on the server.
 */
public class ItemStack {

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        // Air gets a fresh meta here, where Bukkit gives null for air.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * What a YAML file keeps of the item: type, amount and display name (as MiniMessage).
     */
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        values.put("amount", amount);
        // Only the display name survives; lore and persistent data are dropped, where Bukkit keeps
        // the whole meta.
        if (meta != null && meta.displayName() != null) {
            values.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
        }
        return values;
    }

    public static ItemStack deserialize(Map<String, Object> values) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(values.get("type"))), ((Number) values.getOrDefault("amount", 1)).intValue());
        if (values.get("name") instanceof String name) {
            ItemMeta meta = new ItemMeta();
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
            item.meta = meta;
        }
        return item;
    }

    @Override
    public String toString() {
        String name = meta == null || meta.displayName() == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + "\"";
        return type + " x" + amount + name;
    }
}
