// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The one running server: its worlds, online players, plug-ins and main-thread scheduler.
 */
public final class Bukkit {

    private static final Map<String, World> WORLDS = Map.of("world", new World("world"), "world_nether", new World("world_nether"));
    private static final Map<UUID, Player> PLAYERS = new LinkedHashMap<>();
    private static CommandSender console = new CommandSender("CONSOLE");
    private static PluginManager pluginManager = new PluginManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();

    private Bukkit() {
    }

    /**
     * Stand-in only: starts an empty server in folder, with the calling thread as its main thread,
     * and loads and enables the plug-in at source (a jar or a classes folder) from folder/plugins.
     */
    public static JavaPlugin start(File folder, File source) throws IOException {
        PLAYERS.clear();
        console = new CommandSender("CONSOLE");
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        // Normalized as the server's own relative "plugins" is, so "." never stays in the path.
        return pluginManager.loadPlugin(source, new File(folder, "plugins").toPath().normalize().toFile());
    }

    public static void shutdown() {
        pluginManager.disablePlugins();
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    public static CommandSender getConsoleSender() {
        return console;
    }

    public static World getWorld(String name) {
        return WORLDS.get(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(PLAYERS.values());
    }

    public static Player getPlayer(UUID id) {
        return PLAYERS.get(id);
    }

    public static Player getPlayerExact(String name) {
        return PLAYERS.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /**
     * Stand-in only: a player joins at the spawn of "world".
     */
    public static Player join(String name, boolean op) {
        Player player = new Player(name, op, new Location(WORLDS.get("world"), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        PLAYERS.put(player.getUniqueId(), player);
        return player;
    }

    /**
     * Stand-in only: fires PlayerQuitEvent, then the player is gone.
     */
    public static void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        PLAYERS.remove(player.getUniqueId());
    }

    public static PluginCommand getPluginCommand(String name) {
        return pluginManager.getPlugins().stream()
                .map(plugin -> plugin.getCommand(name))
                .filter(command -> command != null)
                .findFirst().orElse(null);
    }

    /**
     * Runs a command line typed without its slash, such as "profile list".
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Stand-in only: the completions a client asks for while the line is typed; a trailing space
     * starts a new, empty word.
     */
    public static List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
