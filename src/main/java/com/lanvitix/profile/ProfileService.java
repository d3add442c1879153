/*
 * Switches players between named profiles. Save captures the target's state and writes it
 * asynchronously. Load first saves the currently active profile if it differs, then applies the
 * stored one. Delete removes a stored profile. The storage futures for save, load and delete are
 * completed on the server main thread through runSync before touching players, messages or shared
 * state. busyPlayers allows one operation per target at a time, and activeProfiles records which
 * profile each player last saved or loaded, so quit and shutdown can write it back.
 */
package com.lanvitix.profile;

import com.lanvitix.combat.CombatService;
import com.lanvitix.message.MessageService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProfileService implements Listener {

    public static final String USE_PERMISSION = "lanvitix.use";
    public static final String ADMIN_PERMISSION = "lanvitix.admin";

    private final JavaPlugin plugin;
    private final ProfileStorage storage;
    private final MessageService messages;
    private final CombatService combatService;
    /**
     * Maps a player's UUID to the profile last saved or loaded successfully for them. It is read
     * by quit and shutdown autosaves, and entries are dropped on quit or when their profile is
     * deleted.
     */
    private final Map<UUID, String> activeProfiles = new ConcurrentHashMap<>();
    /**
     * A UUID is added by begin and removed by end once the operation's future completes on the
     * main thread. It is also removed early when a load is refused for combat.
     */
    private final Set<UUID> busyPlayers = ConcurrentHashMap.newKeySet();
    private final Pattern profileNamePattern;
    private Runnable profilesChangedCallback = () -> {
    };

    public ProfileService(JavaPlugin plugin, ProfileStorage storage, MessageService messages, CombatService combatService) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.combatService = combatService;
        // The pattern is compiled once here, so a changed profile-names.pattern only applies to a
        // newly created service.
        this.profileNamePattern = compileProfilePattern();
    }

    public void setProfilesChangedCallback(Runnable profilesChangedCallback) {
        // Null is replaced by a no-op, so completion handlers can call run() without checking.
        this.profilesChangedCallback = profilesChangedCallback == null ? () -> {
        } : profilesChangedCallback;
    }

    public void saveProfile(CommandSender actor, Player target, String requestedName) {
        String profileName = validateAndCanonicalize(actor, requestedName);
        // The name is validated before begin, so an invalid name never marks the target busy.
        if (profileName == null || !begin(actor, target)) {
            return;
        }

        messages.send(actor, "saving", placeholders(profileName, target));
        // State is captured on the calling thread before the asynchronous write, so the stored
        // data reflects the moment of the command.
        ProfileData data = ProfileData.capture(target, profileName);
        storage.save(data).whenComplete((ignored, throwable) -> runSync(() -> {
            // end runs before the failure check, so the target is released whether or not the save
            // succeeded.
            end(target.getUniqueId());
            if (throwable != null) {
                logFailure("Could not save profile " + profileName, throwable);
                messages.send(actor, "save-failed", placeholders(profileName, target));
                return;
            }

            // The name only becomes active after a successful write.
            activeProfiles.put(target.getUniqueId(), profileName);
            messages.send(actor, "saved", placeholders(profileName, target));
            profilesChangedCallback.run();
        }));
    }

    public void loadProfile(CommandSender actor, Player target, String requestedName) {
        String profileName = validateAndCanonicalize(actor, requestedName);
        if (profileName == null || !begin(actor, target)) {
            return;
        }

        // This check comes after begin, so this early exit must call end or the target would stay
        // busy.
        long remainingCombat = combatService.remainingSeconds(target);
        if (remainingCombat > 0) {
            end(target.getUniqueId());
            messages.send(actor, "combat-blocked", Placeholder.unparsed("seconds", Long.toString(remainingCombat)));
            return;
        }

        messages.send(actor, "loading", placeholders(profileName, target));

        String activeProfile = activeProfiles.get(target.getUniqueId());
        CompletableFuture<Void> saveCurrentProfile = CompletableFuture.completedFuture(null);
        // If the player has a different active profile, its current state is saved before
        // switching. Reloading the same name, ignoring case, skips that save, so any changes since
        // are replaced by the stored copy.
        if (activeProfile != null && !activeProfile.equalsIgnoreCase(profileName)) {
            ProfileData currentData = ProfileData.capture(target, activeProfile);
            saveCurrentProfile = storage.save(currentData);
        }

        CompletableFuture<Optional<ProfileData>> loadTargetProfile = storage.load(profileName);
        // The save and the load run concurrently. thenCombine waits for both, passes only the
        // loaded result on, and a failure in either arrives as the throwable. If the save fails
        // and the load succeeds, load-failed is sent and nothing is applied.
        saveCurrentProfile.thenCombine(loadTargetProfile, (ignored, loadedProfile) -> loadedProfile)
                .whenComplete((loadedProfile, throwable) -> runSync(() -> {
                    end(target.getUniqueId());
                    if (throwable != null) {
                        logFailure("Could not load profile " + profileName, throwable);
                        messages.send(actor, "load-failed", placeholders(profileName, target));
                        return;
                    }

                    if (loadedProfile.isEmpty()) {
                        messages.send(actor, "profile-not-found", Placeholder.unparsed("profile", profileName));
                        return;
                    }

                    applyLoadedProfile(actor, target, loadedProfile.get());
                }));
    }

    public void deleteProfile(CommandSender sender, String requestedName) {
        String profileName = validateAndCanonicalize(sender, requestedName);
        if (profileName == null) {
            return;
        }

        // Deletes have no target, so only player senders are marked busy. A console delete has no
        // busy entry and is never refused.
        UUID busyId = sender instanceof Player player ? player.getUniqueId() : null;
        if (busyId != null && !busyPlayers.add(busyId)) {
            messages.send(sender, "operation-running");
            return;
        }

        messages.send(sender, "deleting", Placeholder.unparsed("profile", profileName));
        storage.delete(profileName).whenComplete((deleted, throwable) -> runSync(() -> {
            if (busyId != null) {
                busyPlayers.remove(busyId);
            }
            if (throwable != null) {
                logFailure("Could not delete profile " + profileName, throwable);
                messages.send(sender, "delete-failed", Placeholder.unparsed("profile", profileName));
                return;
            }

            if (!deleted) {
                messages.send(sender, "profile-not-found", Placeholder.unparsed("profile", profileName));
                return;
            }

            // Every player whose active profile matches the deleted name, ignoring case, loses it.
            // They are then not autosaved back under that name on quit.
            activeProfiles.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(profileName));
            messages.send(sender, "deleted", Placeholder.unparsed("profile", profileName));
            profilesChangedCallback.run();
        }));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The entry is removed rather than read, so the departing player no longer counts as
        // active. The save is fire-and-forget, and a failure is only logged.
        String activeProfile = activeProfiles.remove(player.getUniqueId());
        if (activeProfile == null) {
            return;
        }

        ProfileData data = ProfileData.capture(player, activeProfile);
        storage.save(data).exceptionally(throwable -> {
            logFailure("Could not autosave profile " + activeProfile + " for " + player.getName(), throwable);
            return null;
        });
    }

    public void saveAllActiveProfilesBlocking() {
        // saveBlocking finishes each write before moving on. An IOException for one player is
        // logged and the loop continues with the rest.
        for (Player player : Bukkit.getOnlinePlayers()) {
            String activeProfile = activeProfiles.get(player.getUniqueId());
            if (activeProfile == null) {
                continue;
            }

            try {
                storage.saveBlocking(ProfileData.capture(player, activeProfile));
            } catch (IOException exception) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "Could not save active profile " + activeProfile + " for " + player.getName() + " during shutdown.",
                        exception
                );
            }
        }
    }

    public boolean isValidProfileName(String profileName) {
        return profileName != null && profileNamePattern.matcher(profileName).matches();
    }

    public List<String> profileNames() {
        return storage.knownProfiles();
    }

    public boolean hasOperatorAccess(CommandSender sender) {
        // Any sender that is not a player, such as the console, counts as having operator access.
        return !(sender instanceof Player player) || player.isOp();
    }

    /**
     * Validates a user-supplied profile name and returns the storage's canonical name for it,
     * or null after telling the sender that the name is invalid.
     */
    public String validateAndCanonicalize(CommandSender sender, String requestedName) {
        if (!isValidProfileName(requestedName)) {
            messages.send(sender, "invalid-name");
            return null;
        }
        // The caller receives storage's canonical form of the name, which is what later saves,
        // loads and messages use.
        return storage.canonicalName(requestedName);
    }

    private void applyLoadedProfile(CommandSender actor, Player target, ProfileData data) {
        // The target may have quit while storage was working, and then nothing is applied.
        if (!target.isOnline()) {
            messages.send(actor, "target-not-found", Placeholder.unparsed("target", target.getName()));
            return;
        }

        Location location = data.location().toBukkitLocation();
        if (location == null) {
            messages.send(actor, "world-missing", Placeholder.unparsed("world", data.location().world()));
            return;
        }

        // Teleporting happens first. If it is refused, no items or stats are changed, so the
        // player never gets the new state at the old place.
        if (!target.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            messages.send(actor, "load-failed", placeholders(data.name(), target));
            return;
        }

        target.closeInventory();
        target.getInventory().setStorageContents(data.copyInventoryContents());
        target.getInventory().setArmorContents(data.copyArmorContents());
        target.getInventory().setItemInOffHand(data.copyOffhandOrAir());
        target.getEnderChest().setContents(data.copyEnderChestContents());

        // Negative stored values become 0, and progress is held in 0–1, so a stored 1.3 becomes
        // 1.0.
        target.setTotalExperience(Math.max(0, data.totalExperience()));
        target.setLevel(Math.max(0, data.level()));
        target.setExp(clamp(data.expProgress(), 0.0F, 1.0F));

        // Food is held in 0–20. Health has a floor of 0.1 so applying a profile never kills, and
        // it is capped at max health, so a stored 30 with a max of 20 becomes 20.
        target.setFoodLevel(clamp(data.foodLevel(), 0, 20));
        target.setSaturation(Math.max(0.0F, data.saturation()));
        target.setHealth(clamp(data.health(), 0.1D, maxHealth(target)));
        target.updateInventory();

        // The loaded profile becomes active, so quit and shutdown write later changes back to it.
        activeProfiles.put(target.getUniqueId(), data.name());
        messages.send(actor, "loaded", placeholders(data.name(), target));
        profilesChangedCallback.run();
    }

    private boolean begin(CommandSender actor, Player target) {
        // add returns false if the UUID is already present, so a second command for a busy target
        // is refused.
        if (!busyPlayers.add(target.getUniqueId())) {
            messages.send(actor, "operation-running");
            return false;
        }
        return true;
    }

    private void end(UUID playerId) {
        busyPlayers.remove(playerId);
    }

    private void runSync(Runnable runnable) {
        // Futures may complete off the main thread, and this queues the work as a scheduler task
        // for the main server thread.
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    private Pattern compileProfilePattern() {
        // The default allows 1–32 letters, digits, underscores or hyphens. A config pattern that
        // fails to compile falls back to the same default and logs a warning.
        String pattern = plugin.getConfig().getString("profile-names.pattern", "^[A-Za-z0-9_-]{1,32}$");
        try {
            return Pattern.compile(pattern);
        } catch (PatternSyntaxException exception) {
            plugin.getLogger().log(Level.WARNING, "Invalid profile-names.pattern in config.yml; using default.", exception);
            return Pattern.compile("^[A-Za-z0-9_-]{1,32}$");
        }
    }

    private double maxHealth(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // A missing attribute counts as 20. The result is never below the 0.1 floor that the
        // health clamp uses as its minimum.
        return maxHealth == null ? 20.0D : Math.max(0.1D, maxHealth.getValue());
    }

    private TagResolver[] placeholders(String profileName, Player target) {
        return new TagResolver[]{
                Placeholder.unparsed("profile", profileName),
                Placeholder.unparsed("target", target.getName())
        };
    }

    private void logFailure(String message, Throwable throwable) {
        // Failures often arrive wrapped in CompletionException. Unwrapping logs the storage
        // layer's own exception with its real stack trace.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        plugin.getLogger().log(Level.SEVERE, message, cause);
    }

    private static int clamp(int value, int min, int max) {
        // The result stays within min..max. For example, clamp(25, 0, 20) gives 20 and clamp(-3,
        // 0, 20) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
