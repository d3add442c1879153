/*
 * Bootstraps the plugin. On enable it writes the default config, creates a two-thread storage
 * pool, and builds the services in dependency order. It then points the profile service's change
 * callback at the menu's redraw, binds /profile to the command handler, registers three listeners
 * and finally asks storage to refresh its known profiles. On disable it saves the active profiles
 * with a blocking call before it shuts the pool down.
 */
package com.lanvitix;

import com.lanvitix.combat.CombatService;
import com.lanvitix.command.ProfileCommand;
import com.lanvitix.gui.ProfileGui;
import com.lanvitix.message.MessageService;
import com.lanvitix.profile.ProfileService;
import com.lanvitix.profile.ProfileStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanviTixPlugin extends JavaPlugin {

    private ExecutorService storageExecutor;
    private MessageService messages;
    private ProfileStorage storage;
    private CombatService combatService;
    private ProfileService profileService;
    private ProfileGui profileGui;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Both threads carry the same name and are daemons, so they do not hold the JVM open;
        // onDisable therefore waits for them explicitly.
        storageExecutor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "LanviTix-Storage");
            thread.setDaemon(true);
            return thread;
        });

        messages = new MessageService(this);
        storage = new ProfileStorage(this, storageExecutor);
        combatService = new CombatService(this);
        // ProfileGui takes the profile service, so the GUI is built after it. The change callback
        // is attached afterwards instead of being passed to the service's constructor.
        profileService = new ProfileService(this, storage, messages, combatService);
        profileGui = new ProfileGui(this, storage, profileService, messages);
        profileService.setProfilesChangedCallback(profileGui::refreshOpenMenus);

        ProfileCommand profileCommand = new ProfileCommand(profileService, profileGui, messages);
        PluginCommand command = getCommand("profile");
        // Without a declared command the plugin disables itself and returns before any listener is
        // registered or profiles are refreshed.
        if (command == null) {
            getLogger().severe("Command /profile is missing from plugin.yml.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        command.setExecutor(profileCommand);
        command.setTabCompleter(profileCommand);

        Bukkit.getPluginManager().registerEvents(profileGui, this);
        Bukkit.getPluginManager().registerEvents(combatService, this);
        Bukkit.getPluginManager().registerEvents(profileService, this);

        // Runs last, once every listener and callback is wired.
        storage.refreshKnownProfiles();
        getLogger().info("LanviTix enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed or returned before these fields were
        // assigned.
        if (profileService != null) {
            profileService.saveAllActiveProfilesBlocking();
        }

        if (storageExecutor != null) {
            storageExecutor.shutdown();
            try {
                // Queued storage tasks get up to 10 seconds to finish; after that, shutdownNow
                // interrupts whatever is still running.
                if (!storageExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    storageExecutor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so code further up the stack still sees the
                // interruption.
                Thread.currentThread().interrupt();
                storageExecutor.shutdownNow();
                getLogger().log(Level.WARNING, "Interrupted while shutting down profile storage.", exception);
            }
        }
    }
}
