/*
 * Checks the refusals and edge cases the jobs rest on. These are name validation and its fallback
 * pattern, one operation per player at a time, missing profiles and worlds, and permission checks
 * in both command and menu. They also cover what does not tag players for combat, value clamping,
 * malformed files and case-insensitive names. Each case sends a line or fires an event, then waits
 * with await for the reply text.
 */
package com.lanvitix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules and error paths the jobs rest on.
 */
final class ProfileRulesTest extends ServerTest {

    @Test
    void invalidNamesAreRefusedAndABrokenPatternFallsBackToTheDefault() throws Exception {
        // The three names are refused for different reasons: a disallowed character, a path that
        // would leave the profile folder, and 33 characters, one over the 32 of the default
        // pattern.
        for (String name : List.of("bad!", "../config", "a".repeat(33))) {
            run(steve, "profile save " + name);
            await(steve, "Invalid profile name");
        }

        Bukkit.shutdown();
        Path config = folder.resolve("plugins/LanviTix/config.yml");
        // Replaces the default pattern with "[", which does not compile as a regex. After the
        // restart, bad! is still refused and good_name accepted, so the default pattern is in
        // force.
        Files.writeString(config, Files.readString(config).replace("'^[A-Za-z0-9_-]{1,32}$'", "'['"));
        // startServer also joins Steve again and replaces the field.
        startServer();
        run(steve, "profile save bad!");
        await(steve, "Invalid profile name");
        run(steve, "profile save good_name");
        await(steve, "Saved profile good_name");
    }

    @Test
    void oneOperationAtATimePerPlayer() throws Exception {
        run(steve, "profile save arena");
        // Load and delete are sent before the save's reply is awaited, so both meet the save still
        // running and are refused. The save then completes normally.
        run(steve, "profile load arena");
        await(steve, "A profile is still being saved or loaded");
        run(steve, "profile delete arena");
        await(steve, "A profile is still being saved or loaded");
        await(steve, "Saved profile arena");

        run(steve, "profile load arena");
        await(steve, "Loaded profile arena");
    }

    @Test
    void unknownProfilesAreNotFound() throws Exception {
        run(steve, "profile load ghost");
        await(steve, "There is no profile named ghost.");
        run(steve, "profile delete ghost");
        await(steve, "There is no profile named ghost.");
    }

    @Test
    void aMissingWorldChangesNothing() throws Exception {
        // This hand-written file names a world the server lacks. Its level 30 must not be applied,
        // so the world check comes before any state change.
        Files.writeString(profile("moon"), "location: {world: moon, x: 5}\nxp: {level: 30}\n");
        steve.setLevel(2);
        run(steve, "profile load moon");
        await(steve, "The world moon does not exist on this server.");

        assertEquals(2, steve.getLevel());
        assertEquals("world", steve.getLocation().getWorld().getName());
    }

    @Test
    void commandAndMenuRefuseWhoMayNot() throws Exception {
        Player alex = Bukkit.join("Alex", false);
        // Alex is not an operator. Delete needs admin, saving for another player needs admin, and
        // the menu needs operator access.
        for (String line : List.of("profile delete arena", "profile save kit Steve", "profile gui")) {
            run(alex, line);
            await(alex, "You do not have permission to do that.");
        }
        // The online check in findTarget comes before the permission check, so a non-admin naming
        // an absent player hears "not online".
        run(alex, "profile load kit Nobody");
        await(alex, "Player Nobody is not online.");
        CommandSender console = Bukkit.getConsoleSender();
        // The console cannot be its own target for save, and the gui form needs a player viewer.
        for (String line : List.of("profile save kit", "profile gui Steve")) {
            run(console, line);
            await(console, "The console must name a player here");
        }

        run(steve, "profile save arena");
        await(steve, "Saved profile arena");
        run(steve, "profile gui");
        until(() -> steve.getOpenInventory().getTopInventory().getSize() == 54);
        // The menu is checked on each click, so one left open for a non-operator does nothing.
        alex.openInventory(steve.getOpenInventory().getTopInventory());
        click(alex, 0, ClickType.SHIFT_RIGHT);
        await(alex, "You do not have permission to do that.");
        assertTrue(Files.exists(profile("arena")));
    }

    @Test
    void selfInflictedAndCancelledDamageTagsNobody() throws Exception {
        Player alex = Bukkit.join("Alex", false);
        EntityDamageByEntityEvent cancelled = new EntityDamageByEntityEvent(alex, steve);
        cancelled.setCancelled(true);
        Bukkit.getPluginManager().callEvent(cancelled);
        // Steve's own projectile hitting Steve is self-inflicted.
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(new Projectile(steve), steve));

        for (Player player : List.of(steve, alex)) {
            run(player, "profile load arena");
            // The not-found reply, rather than the cooldown, shows that neither player was tagged.
            await(player, "There is no profile named arena.");
        }
    }

    @Test
    void foodProgressAndHealthAreClampedOnSaveAndLoad() throws Exception {
        steve.setFoodLevel(25);
        steve.setExp(1.4F);
        steve.setHealth(0.0D);
        run(steve, "profile save edge");
        await(steve, "Saved profile edge");
        YamlConfiguration edge = read("edge");
        // On save, food 25 is stored as 20, progress 1.4 as 1.0, and health 0 as 0.1.
        assertEquals("20 1.0 0.1", edge.getInt("hunger.food-level") + " " + edge.getDouble("xp.progress") + " " + edge.getDouble("health.value"));

        // Every value here is out of range. On load, level, total and food go to 0, progress 2.5
        // to 1.0, health 30 to 20, and saturation -1 to 0.
        Files.writeString(profile("wild"), "xp: {level: -3, total: -10, progress: 2.5}\nhealth: {value: 30}\n"
                + "hunger: {food-level: -4, saturation: -1}\nlocation: {world: world}\n");
        run(steve, "profile load wild");
        await(steve, "Loaded profile wild");
        assertEquals("0 0 1.0 20.0 0 0.0", steve.getLevel() + " " + steve.getTotalExperience() + " " + steve.getExp() + " "
                + steve.getHealth() + " " + steve.getFoodLevel() + " " + steve.getSaturation());
    }

    @Test
    void profileFilesWithoutAWorldFailAndNonItemsAreSkipped() throws Exception {
        // With no location.world the whole load fails, and the player's state is not touched.
        Files.writeString(profile("broken"), "profile: {name: broken}\n");
        run(steve, "profile load broken");
        await(steve, "Could not load profile broken for Steve.");

        // The junk entry is not an item and is skipped, but it keeps its slot. Slot 0 ends up
        // empty and the bread lands in slot 1.
        Files.writeString(profile("mixed"), "inventory: {contents: [junk, {'==': org.bukkit.inventory.ItemStack, type: BREAD, amount: 2}]}\n"
                + "location: {world: world}\n");
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        run(steve, "profile load mixed");
        await(steve, "Loaded profile mixed");
        assertNull(steve.getInventory().getItem(0));
        assertEquals("BREAD x2", steve.getInventory().getItem(1).toString());
    }

    @Test
    void namesMatchIgnoringCase() throws Exception {
        run(steve, "profile save Steve");
        await(steve, "Saved profile Steve");
        run(steve, "profile load steve");
        await(steve, "Loaded profile Steve for Steve.");
        // STEVE matches the stored name and keeps it, as the reply and the single Steve.yml listed
        // below show.
        run(steve, "profile save STEVE");
        await(steve, "Saved profile Steve");

        try (Stream<Path> files = Files.list(profile("Steve").getParent())) {
            assertEquals(List.of("Steve.yml"), files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".yml")).toList());
        }
    }

    @Test
    void usageLinesCarryThePrefix() {
        for (String line : List.of("profile", "profile save", "profile bogus")) {
            run(steve, line);
            assertEquals(List.of("[LanviTix] /profile save <name> [player]", "[LanviTix] /profile load <name> [player]",
                    "[LanviTix] /profile delete <name>", "[LanviTix] /profile list", "[LanviTix] /profile gui [player]"), steve.receivedMessages());
            steve.receivedMessages().clear();
        }
    }
}
