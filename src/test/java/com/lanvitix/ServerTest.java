/*
 * Base class for the plug-in tests. Before each test it starts a server in a fresh temporary
 * folder with the plug-in from target/classes and joins operator Steve; after each test it shuts
 * the server down. Helpers find and parse profile files and dispatch command lines and clicks.
 * until and await advance main-thread tasks until an expected state or reply appears.
 */
package com.lanvitix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the built plug-in on the stand-in server, as the server loads it, with the operator
 * Steve online, and drives it as players and the console do.
 */
abstract class ServerTest {

    /**
     * JUnit gives each test its own empty folder, so config and profiles never carry over between
     * tests.
     */
    @TempDir
    Path folder;
    Player steve;

    /**
     * A test may also call this directly to restart after Bukkit.shutdown().
     */
    @BeforeEach
    void startServer() throws IOException {
        Bukkit.start(folder.toFile(), new File("target/classes"));
        steve = Bukkit.join("Steve", true);
    }

    @AfterEach
    void stopServer() {
        Bukkit.shutdown();
    }

    /**
     * Profiles are plain YAML files named after the profile, under plugins/LanviTix/profiles.
     */
    Path profile(String name) {
        return folder.resolve("plugins/LanviTix/profiles/" + name + ".yml");
    }

    YamlConfiguration read(String name) throws Exception {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.load(profile(name).toFile());
        return configuration;
    }

    static void run(CommandSender sender, String commandLine) {
        Bukkit.dispatchCommand(sender, commandLine);
    }

    static void click(Player player, int slot, ClickType click) {
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), slot, click));
    }

    /**
     * Runs main-thread tasks until the condition holds.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of wall time. The failure lists each online player's messages
        // to show what did arrive.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, () -> "Timed out; messages: " + Bukkit.getOnlinePlayers().stream()
                    .map(player -> player.getName() + " " + player.receivedMessages()).toList());
            Bukkit.getScheduler().runNext(20L);
        }
    }

    /**
     * Runs main-thread tasks until the sender has a message containing text, then forgets the
     * sender's messages so the next wait starts afresh.
     */
    static void await(CommandSender sender, String text) throws Exception {
        until(() -> sender.receivedMessages().stream().anyMatch(message -> message.contains(text)));
        // Clearing here means a later await for the same text needs a new message, not the one
        // just matched.
        sender.receivedMessages().clear();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Gives the player something in every part of the state a profile keeps.
     */
    static void fillState(Player player) {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.displayName(Component.text("Edge"));
        sword.setItemMeta(meta);
        player.getInventory().setItem(0, sword);
        player.getInventory().setItem(35, new ItemStack(Material.DIAMOND, 3));
        // Index 3 of the armor array is the helmet slot, and the other three slots stay empty.
        player.getInventory().setArmorContents(new ItemStack[]{null, null, null, new ItemStack(Material.DIAMOND_HELMET)});
        player.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        player.getEnderChest().setItem(26, new ItemStack(Material.ENDER_PEARL, 16));
        player.setLevel(7);
        player.setTotalExperience(120);
        player.setExp(0.5F);
        player.setHealth(15.0D);
        player.setFoodLevel(12);
        player.setSaturation(3.0F);
        // The teleport comes last, so the saved location is the nether point rather than the join
        // spawn.
        player.teleport(new Location(Bukkit.getWorld("world_nether"), 10.5D, 70.0D, -3.0D, 90.0F, 0.0F), PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
}
