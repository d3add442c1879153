/*
 * Turns configured text into chat components. Every public method reads strings from the plugin's
 * config and passes them through one MiniMessage deserializer, along with any tag resolvers
 * supplied. Keyed messages live under "messages." and get the configured prefix, while arbitrary
 * config paths are rendered without it.
 */
package com.lanvitix.message;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {

    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void send(CommandSender sender, String key, TagResolver... placeholders) {
        sender.sendMessage(message(key, placeholders));
    }

    public void sendUsage(CommandSender sender) {
        // A multi-line usage list takes priority. When it is absent or empty, the single keyed
        // "usage" message is sent instead, which carries the prefix through message().
        List<String> usage = plugin.getConfig().getStringList("messages.usage");
        if (usage.isEmpty()) {
            send(sender, "usage");
            return;
        }

        String prefix = plugin.getConfig().getString("messages.prefix", "");
        for (String line : usage) {
            // Each line gets the prefix and is sent as its own chat message, with no placeholders.
            sender.sendMessage(deserialize(prefix + line));
        }
    }

    public Component message(String key, TagResolver... placeholders) {
        String prefix = plugin.getConfig().getString("messages.prefix", "");
        // A missing key does not fail. It renders a red notice naming the key, still preceded by
        // the prefix.
        String template = plugin.getConfig().getString("messages." + key, "<red>Missing message: " + key);
        return deserialize(prefix + template, placeholders);
    }

    public Component configComponent(String path, TagResolver... placeholders) {
        String template = plugin.getConfig().getString(path, "<red>Missing text: " + path);
        return deserialize(template, placeholders);
    }

    public List<Component> configComponentList(String path, TagResolver... placeholders) {
        // getStringList yields an empty list for an absent path, so nothing is rendered in that
        // case.
        return plugin.getConfig().getStringList(path).stream()
                .map(line -> deserialize(line, placeholders))
                .toList();
    }

    private Component deserialize(String input, TagResolver... placeholders) {
        // All placeholders are merged into one resolver, so a single pass fills every tag.
        return miniMessage.deserialize(input, TagResolver.resolver(placeholders));
    }
}
