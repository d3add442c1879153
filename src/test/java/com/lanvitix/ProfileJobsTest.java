/*
 * End-to-end checks of each plug-in job, driven by typed command lines, menu clicks and fired
 * events on the server that ServerTest starts. Each test issues a command and waits with await for
 * the reply text. It then inspects either the YAML profile read back from disk or the live player
 * state. Replies and file writes appear only after scheduled tasks run, so every assertion follows
 * an await or until.
 */
package com.lanvitix;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job the plug-in does.
 */
final class ProfileJobsTest extends ServerTest {

    /**
     * Checks three things: the first start wrote the default config, /profile is registered with
     * the lanvitix.use permission, and shutdown writes the active profile.
     */
    @Test
    void startWritesTheConfigAndStopSavesActiveProfiles() throws Exception {
        assertTrue(Files.exists(folder.resolve("plugins/LanviTix/config.yml")));
        assertEquals("lanvitix.use", Bukkit.getPluginCommand("profile").getPermission());

        run(steve, "profile save arena");
        await(steve, "Saved profile arena for Steve.");
        steve.setLevel(12);
        // No save command follows the level change, so level 12 can reach the file only through
        // the save made while the plug-in disables.
        Bukkit.shutdown();

        assertEquals(12, read("arena").getInt("xp.level"));
    }

    @Test
    void saveWritesTheWholeStateAndAdminsSaveOtherPlayers() throws Exception {
        fillState(steve);
        run(steve, "profile save arena");
        await(steve, "Saved profile arena for Steve.");

        YamlConfiguration file = read("arena");
        // Inventory contents are stored as a list indexed by slot: index 0 is the sword and index
        // 35 the stack of three diamonds.
        ItemStack sword = (ItemStack) file.getList("inventory.contents").get(0);
        assertEquals("DIAMOND_SWORD Edge", sword.getType() + " " + plain(sword.getItemMeta().displayName()));
        assertEquals(3, ((ItemStack) file.getList("inventory.contents").get(35)).getAmount());
        assertEquals(Material.DIAMOND_HELMET, ((ItemStack) file.getList("inventory.armor").get(3)).getType());
        assertEquals(Material.SHIELD, file.getItemStack("inventory.offhand").getType());
        assertEquals(16, ((ItemStack) file.getList("ender-chest.contents").get(26)).getAmount());
        // Six values are packed into one string so that one assertion covers them: level 7, total
        // 120, progress 0.5, health 15, food 12 and saturation 3.
        assertEquals("7 120 0.5 15.0 12 3.0", file.getInt("xp.level") + " " + file.getInt("xp.total") + " " + file.getDouble("xp.progress")
                + " " + file.getDouble("health.value") + " " + file.getInt("hunger.food-level") + " " + file.getDouble("hunger.saturation"));
        assertEquals("world_nether 10.5 70.0 -3.0 90.0", file.getString("location.world") + " " + file.getDouble("location.x") + " "
                + file.getDouble("location.y") + " " + file.getDouble("location.z") + " " + file.getDouble("location.yaw"));

        // Alex joins without operator rights. Steve saves Alex's state under kit, which Alex's
        // level 3 in the file confirms.
        Player alex = Bukkit.join("Alex", false);
        alex.setLevel(3);
        run(steve, "profile save kit Alex");
        await(steve, "Saved profile kit for Alex.");
        assertEquals(3, read("kit").getInt("xp.level"));

        // Two saves at once run on both storage threads; neither may drop the other's name.
        Player herobrine = Bukkit.join("Herobrine", true);
        // Each round adds two names to arena and kit. Round r therefore leaves 2r + 4 names, for
        // example 4 after round 0 and 102 after round 49, and tab completion of "profile load"
        // must list them all.
        for (int round = 0; round < 50; round++) {
            run(steve, "profile save s" + round);
            run(herobrine, "profile save h" + round);
            await(steve, "Saved profile s" + round);
            await(herobrine, "Saved profile h" + round);
            assertEquals(2 * round + 4, Bukkit.tabComplete(steve, "profile load ").size());
        }
    }

    @Test
    void loadRestoresTheStateAndFirstSavesTheProfileItSwitchesFrom() throws Exception {
        fillState(steve);
        run(steve, "profile save arena");
        await(steve, "Saved profile arena");
        steve.getInventory().setContents(new ItemStack[]{new ItemStack(Material.DIRT)});
        steve.getEnderChest().setContents(new ItemStack[0]);
        steve.setLevel(1);
        steve.setTotalExperience(5);
        steve.setExp(0.1F);
        steve.setHealth(4.0D);
        steve.setFoodLevel(2);
        steve.setSaturation(0.0F);
        // Alex joins at the spawn of world, so this moves Steve out of the nether. The later load
        // must bring him back.
        steve.teleport(Bukkit.join("Alex", false).getLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        run(steve, "profile save other");
        await(steve, "Saved profile other");
        // The bread goes in after "other" is saved. Finding it in other's file later proves the
        // load first saved the profile it switched from.
        steve.getInventory().setItem(1, new ItemStack(Material.BREAD));

        run(steve, "profile load arena");
        await(steve, "Loaded profile arena for Steve.");

        Inventory inventory = steve.getInventory();
        assertEquals("DIAMOND_SWORD x1 \"Edge\"", inventory.getItem(0).toString());
        // Slot 1 held bread and is now empty, so the load replaces the whole inventory rather than
        // only the slots the profile fills.
        assertNull(inventory.getItem(1));
        assertEquals("DIAMOND x3", inventory.getItem(35).toString());
        assertEquals(Material.DIAMOND_HELMET, steve.getInventory().getArmorContents()[3].getType());
        assertEquals(Material.SHIELD, steve.getInventory().getItemInOffHand().getType());
        assertEquals(16, steve.getEnderChest().getItem(26).getAmount());
        assertEquals("7 120 0.5 15.0 12 3.0", steve.getLevel() + " " + steve.getTotalExperience() + " " + steve.getExp() + " "
                + steve.getHealth() + " " + steve.getFoodLevel() + " " + steve.getSaturation());
        // The Location's string form shows world, coordinates, yaw and pitch at once.
        assertEquals("world_nether 10.5 70.0 -3.0 (yaw 90.0, pitch 0.0)", steve.getLocation().toString());
        assertEquals(Material.BREAD, ((ItemStack) read("other").getList("inventory.contents").get(1)).getType());
    }

    @Test
    void deleteRemovesTheFileAndTheName() throws Exception {
        run(steve, "profile save arena");
        await(steve, "Saved profile arena");
        run(steve, "profile delete arena");
        await(steve, "Deleted profile arena.");

        assertFalse(Files.exists(profile("arena")));
        // An empty list after deletion shows the name was also dropped from the names the plug-in
        // lists, not only from disk.
        run(Bukkit.getConsoleSender(), "profile list");
        await(Bukkit.getConsoleSender(), "There are no saved profiles.");
    }

    @Test
    void listSortsNamesIgnoringCase() throws Exception {
        for (String name : List.of("beta", "Alpha", "gamma")) {
            run(steve, "profile save " + name);
            await(steve, "Saved profile " + name);
        }
        run(Bukkit.getConsoleSender(), "profile list");
        // The names were saved as beta, Alpha, gamma, so this order comes from the
        // case-insensitive sort, not from insertion.
        await(Bukkit.getConsoleSender(), "Profiles: Alpha, beta, gamma");
    }

    @Test
    void menuClicksSaveLoadAndDelete() throws Exception {
        run(steve, "profile save arena");
        await(steve, "Saved profile arena");
        run(steve, "profile gui");
        // The menu appears only after a task runs, so the test waits for the 54-slot top
        // inventory.
        until(() -> steve.getOpenInventory().getTopInventory().getSize() == 54);
        Inventory menu = steve.getOpenInventory().getTopInventory();
        assertEquals("Profiles of Steve (1/1)", plain(menu.title()));
        assertEquals(Material.PLAYER_HEAD, menu.getItem(0).getType());
        assertEquals("arena", plain(menu.getItem(0).getItemMeta().displayName()));
        // Slots 45 and 53, the page buttons, stay empty with a single page; slot 49 holds Refresh.
        assertNull(menu.getItem(1));
        assertEquals("Refresh", plain(menu.getItem(49).getItemMeta().displayName()));
        assertNull(menu.getItem(45));
        assertNull(menu.getItem(53));

        steve.setLevel(9);
        // A right click saves the clicked profile, a left click loads it, and a shift-right click
        // deletes it.
        click(steve, 0, ClickType.RIGHT);
        await(steve, "Saved profile arena");
        assertEquals(9, read("arena").getInt("xp.level"));

        steve.setLevel(1);
        click(steve, 0, ClickType.LEFT);
        await(steve, "Loaded profile arena");
        assertEquals(9, steve.getLevel());

        run(steve, "profile gui");
        until(() -> steve.getOpenInventory().getTopInventory().getSize() == 54);
        click(steve, 0, ClickType.SHIFT_RIGHT);
        await(steve, "Deleted profile arena");
        assertFalse(Files.exists(profile("arena")));
    }

    @Test
    void menuPagesPastFortyFiveProfilesAndIsRebuiltAfterASave() throws Exception {
        run(steve, "profile save p00");
        await(steve, "Saved profile p00");
        // Copying p00 into p01 to p45 gives 46 profiles, one more than the 45 profile slots of a
        // page, so p45 opens page 2.
        for (int index = 1; index <= 45; index++) {
            Files.copy(profile("p00"), profile(String.format("p%02d", index)), StandardCopyOption.REPLACE_EXISTING);
        }
        run(steve, "profile gui");
        until(() -> steve.getOpenInventory().getTopInventory().getSize() == 54);
        Inventory first = steve.getOpenInventory().getTopInventory();
        assertEquals("p44", plain(first.getItem(44).getItemMeta().displayName()));
        assertNull(first.getItem(45));

        // Slot 53 is the next-page button, and it is empty on the last page.
        click(steve, 53, ClickType.LEFT);
        until(() -> plain(steve.getOpenInventory().getTopInventory().title()).endsWith("(2/2)"));
        Inventory second = steve.getOpenInventory().getTopInventory();
        assertEquals("p45", plain(second.getItem(0).getItemMeta().displayName()));
        assertNull(second.getItem(53));

        CommandSender console = Bukkit.getConsoleSender();
        // The console saves p46 for Steve while his page 2 is open. Waiting for slot 1 to fill
        // shows the open menu is rebuilt without any click.
        run(console, "profile save p46 Steve");
        await(console, "Saved profile p46");
        until(() -> steve.getOpenInventory().getTopInventory().getItem(1) != null);
        assertEquals("p46", plain(steve.getOpenInventory().getTopInventory().getItem(1).getItemMeta().displayName()));

        // Slot 45 is the previous-page button.
        click(steve, 45, ClickType.LEFT);
        until(() -> plain(steve.getOpenInventory().getTopInventory().title()).endsWith("(1/2)"));
    }

    @Test
    void tabCompletesSubCommandsProfilesAndPlayers() throws Exception {
        Player alex = Bukkit.join("Alex", false);
        run(steve, "profile save arena");
        await(steve, "Saved profile arena");

        assertEquals(List.of("save", "load", "delete", "list", "gui"), Bukkit.tabComplete(steve, "profile "));
        // The prefix L matches load and list, ignoring case, in SUB_COMMANDS order.
        assertEquals(List.of("load", "list"), Bukkit.tabComplete(steve, "profile L"));
        assertEquals(List.of("arena"), Bukkit.tabComplete(steve, "profile load A"));
        assertEquals(List.of("Alex"), Bukkit.tabComplete(steve, "profile gui al"));
        // Steve is an operator and is offered online names at the third word. Alex lacks the admin
        // permission and gets nothing.
        assertEquals(List.of("Steve", "Alex"), Bukkit.tabComplete(steve, "profile save kit "));
        assertEquals(List.of(), Bukkit.tabComplete(alex, "profile save kit "));
    }

    @Test
    void meleeAndArrowHitsTagBothPlayersAndBlockLoading() throws Exception {
        Player alex = Bukkit.join("Alex", false);
        Player carl = Bukkit.join("Carl", false);
        Player dave = Bukkit.join("Dave", false);
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(steve, alex));
        // The projectile's shooter, Carl, counts as the attacker, so both Carl and Dave are
        // tagged.
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(new Projectile(carl), dave));

        for (Player player : List.of(steve, alex, carl, dave)) {
            run(player, "profile load arena");
            // No arena profile exists here. Each of the four gets the cooldown reply rather than
            // not-found, so the tag is checked before the profile is looked up.
            await(player, "profiles can be loaded again in 15 seconds.");
        }
    }

    @Test
    void quitSavesTheActiveProfile() throws Exception {
        run(steve, "profile save arena");
        await(steve, "Saved profile arena");
        steve.setLevel(5);
        Bukkit.quit(steve);

        // The file is polled, because the save triggered by quitting lands only after scheduled
        // tasks run.
        until(() -> read("arena").getInt("xp.level") == 5);
        assertFalse(steve.isOnline());
    }
}
