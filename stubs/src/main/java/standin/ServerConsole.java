// Stand-in for the server (see README): its console, which loads the plug-in jar and plays the
// players' part. Not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Usage: ServerConsole PLUGIN_JAR. Runs the server in the current folder; its main thread runs the
 * plug-in's tasks and the lines read from standard input, which the README lists.
 */
public final class ServerConsole {

    private static volatile boolean running = true;

    private ServerConsole() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // One line for each log record, after the logger's name.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Bukkit.start(new File("."), new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                System.out.println("Could not read the console: " + exception);
            }
            // The end of input stops the server, as "stop" does.
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            // The plug-in's tasks go first; the next line is taken once none has come for a moment,
            // so a piped script sees each line's results before its next line, as a typing player
            // would.
            if (!Bukkit.getScheduler().runNext(200L)) {
                String line = lines.poll(100L, TimeUnit.MILLISECONDS);
                if (line != null) {
                    handle(line);
                }
            }
        }
    }

    private static void handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> Bukkit.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> Bukkit.quit(player(words[1]));
                case "as" -> Bukkit.dispatchCommand(player(words[1]), rest(line, 2));
                case "tab" -> System.out.println(Bukkit.tabComplete(player(words[1]), rest(line, 2)));
                case "give" -> give(player(words[1]), new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "set" -> set(player(words[1]), words[2], words[3]);
                case "tp" -> {
                    Player player = player(words[1]);
                    Location location = new Location(Bukkit.getWorld(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                            Double.parseDouble(words[5]), player.getLocation().getYaw(), player.getLocation().getPitch());
                    if (!player.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                        System.out.println("No world named " + words[2]);
                    }
                }
                case "hit" -> call(new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
                case "shoot" -> call(new EntityDamageByEntityEvent(new Projectile(player(words[1])), player(words[2])));
                case "click" -> call(new InventoryClickEvent(player(words[1]).getOpenInventory(), Integer.parseInt(words[2]),
                        ClickType.valueOf(words[3].toUpperCase(Locale.ROOT))));
                case "drag" -> call(new InventoryDragEvent(player(words[1]).getOpenInventory()));
                case "show" -> show(player(words[1]));
                case "stop" -> {
                    Bukkit.shutdown();
                    running = false;
                }
                default -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        } catch (RuntimeException exception) {
            System.out.println("Could not run \"" + line.trim() + "\": " + exception);
        }
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /**
     * The line from its word at index on; a trailing space stays, since it starts a new word.
     */
    private static String rest(String line, int index) {
        return line.stripLeading().split(" +", index + 1)[index];
    }

    /**
     * Into the first empty storage slot, as picking the item up would.
     */
    private static void give(Player player, ItemStack item) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                return;
            }
        }
        System.out.println(player.getName() + "'s inventory is full");
    }

    private static void set(Player player, String value, String amount) {
        switch (value) {
            case "level" -> player.setLevel(Integer.parseInt(amount));
            case "exp" -> player.setExp(Float.parseFloat(amount));
            case "health" -> player.setHealth(Double.parseDouble(amount));
            case "food" -> player.setFoodLevel(Integer.parseInt(amount));
            default -> throw new IllegalArgumentException("Unknown value " + value);
        }
    }

    /**
     * Tells when a click or drag was cancelled, since then nothing in the window moved.
     */
    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            System.out.println("(cancelled)");
        }
    }

    private static void show(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println(player.getName() + " at " + player.getLocation() + ", level " + player.getLevel() + " exp " + player.getExp()
                + " (total " + player.getTotalExperience() + "), health " + player.getHealth() + ", food " + player.getFoodLevel()
                + " (saturation " + player.getSaturation() + ")");
        System.out.println("  items: " + contents(player.getInventory()));
        System.out.println("  ender chest: " + contents(player.getEnderChest()));
        System.out.println("  open: " + PlainTextComponentSerializer.plainText().serialize(top.title()) + " " + contents(top));
    }

    private static String contents(Inventory inventory) {
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                joiner.add(slot + ": " + inventory.getItem(slot));
            }
        }
        return joiner.toString();
    }
}
