/*
 * Stores player profiles as one YAML file per profile name under the plugin's "profiles" data
 * folder, and keeps an in-memory, sorted list of the names found there. Each operation has a
 * blocking form that does the file work and an asynchronous form that runs it on the supplied
 * executor. Blocking calls on one name serialize on a lock shared by all case variants of that
 * name. Every save or delete rescans the directory so knownProfiles and canonicalName see the
 * change. A save writes a temporary file, copies the previous file to a backup, then moves the new
 * file into place.
 */
package com.lanvitix.profile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProfileStorage {
    /**
     * Stored under "data-version" in each file createConfiguration builds.
     */
    private static final int DATA_VERSION = 1;

    private final JavaPlugin plugin;
    private final Executor executor;
    private final Path profilesDirectory;
    /**
     * Lock objects keyed by lower-cased profile name, created on first use by lockFor.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Immutable snapshot that refreshKnownProfilesBlocking replaces as a whole. It is volatile so
     * readers on other threads see the newest list without taking a lock, and it stays empty until
     * the first save, delete or listing.
     */
    private volatile List<String> knownProfiles = List.of();

    public ProfileStorage(JavaPlugin plugin, Executor executor) {
        this.plugin = plugin;
        this.executor = executor;
        this.profilesDirectory = plugin.getDataFolder().toPath().resolve("profiles");
        // A failure here is only logged, so construction still succeeds; saveBlocking and the
        // rescan create the directory again before they use it.
        try {
            Files.createDirectories(profilesDirectory);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not create profile directory.", exception);
        }
    }

    public CompletableFuture<Void> save(ProfileData data) {
        // The checked IOException is wrapped in CompletionException, so the future completes
        // exceptionally with it as the cause.
        return CompletableFuture.runAsync(() -> {
            try {
                saveBlocking(data);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public void saveBlocking(ProfileData data) throws IOException {
        Files.createDirectories(profilesDirectory);
        Path target = profilePath(data.name());
        // Holding the per-name lock keeps a load, delete or second save of the same name, in any
        // case, from running during the write and move.
        synchronized (lockFor(data.name())) {
            YamlConfiguration configuration = createConfiguration(data);
            String yaml = configuration.saveToString();
            // For "Alex" these are Alex.yml.tmp and Alex.yml.bak beside Alex.yml; neither ends in
            // ".yml", so the directory scan never lists them.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Path backup = target.resolveSibling(target.getFileName() + ".bak");
            try {
                // The full content goes to the temporary file first, so a failure here leaves the
                // current profile file and its backup untouched.
                Files.writeString(temporary, yaml, StandardCharsets.UTF_8);
                if (Files.exists(target)) {
                    // This is a copy rather than a move, so the current file stays readable until
                    // the new one replaces it; the backup is overwritten on each save.
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
                }
                moveIntoPlace(temporary, target);
                // The rescan runs after the move so the name appears in knownProfiles. If the
                // rescan throws, the caller gets an IOException even though the new file is
                // already in place.
                refreshKnownProfilesBlocking();
            } finally {
                // After a successful move the temporary file is gone and this does nothing; it
                // only removes a leftover when writing, copying or moving failed.
                Files.deleteIfExists(temporary);
            }
        }
    }

    public CompletableFuture<Optional<ProfileData>> load(String profileName) {
        // Both parse errors and I/O errors complete the future exceptionally, wrapped in
        // CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadBlocking(profileName);
            } catch (IOException | InvalidConfigurationException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public Optional<ProfileData> loadBlocking(String profileName) throws IOException, InvalidConfigurationException {
        Path target = profilePath(profileName);
        synchronized (lockFor(profileName)) {
            // A missing file is a normal outcome and yields an empty Optional rather than an
            // error.
            if (!Files.exists(target)) {
                return Optional.empty();
            }
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(target.toFile());
            // Only the world name is required; absent coordinates, yaw and pitch read as 0.
            ProfileLocation location = new ProfileLocation(
                requireString(configuration, "location.world"),
                configuration.getDouble("location.x"),
                configuration.getDouble("location.y"),
                configuration.getDouble("location.z"),
                (float) configuration.getDouble("location.yaw"),
                (float) configuration.getDouble("location.pitch")
            );
            // Absent keys fall back to the requested name, 20 health, food level 20 and saturation
            // 5. Experience values default to 0, and a missing offhand entry gives null.
            return Optional.of(new ProfileData(
                configuration.getString("profile.name", profileName),
                readItemArray(configuration, "inventory.contents", ProfileData.INVENTORY_SIZE),
                readItemArray(configuration, "inventory.armor", ProfileData.ARMOR_SIZE),
                configuration.getItemStack("inventory.offhand"),
                readItemArray(configuration, "ender-chest.contents", ProfileData.ENDER_CHEST_SIZE),
                configuration.getInt("xp.level"),
                configuration.getInt("xp.total"),
                (float) configuration.getDouble("xp.progress"),
                configuration.getDouble("health.value", 20.0D),
                configuration.getInt("hunger.food-level", 20),
                (float) configuration.getDouble("hunger.saturation", 5.0D),
                location
            ));
        }
    }

    public CompletableFuture<Boolean> delete(String profileName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return deleteBlocking(profileName);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public boolean deleteBlocking(String profileName) throws IOException {
        Path target = profilePath(profileName);
        synchronized (lockFor(profileName)) {
            if (!Files.exists(target)) {
                return false;
            }
            // Only the .yml file is removed; a .bak left by an earlier save stays on disk.
            Files.delete(target);
            refreshKnownProfilesBlocking();
            return true;
        }
    }

    public CompletableFuture<List<String>> listProfiles() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Returns the freshly scanned snapshot and also publishes it to knownProfiles.
                return refreshKnownProfilesBlocking();
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public void refreshKnownProfiles() {
        // Failures are only logged. Because knownProfiles is assigned only after a successful
        // scan, the previous list stays in place, and the empty list returned here is discarded.
        listProfiles().exceptionally(throwable -> {
            plugin.getLogger().log(Level.WARNING, "Could not refresh profile list.", throwable);
            return List.of();
        });
    }

    public List<String> knownProfiles() {
        // The snapshot may lag behind the disk until the next save, delete or refresh completes.
        return knownProfiles;
    }

    public String canonicalName(String requestedName) {
        // A linear, case-insensitive scan. With known names [Alex, Steve], "steve" returns "Steve"
        // and "Bob" comes back unchanged.
        for (String knownProfile : knownProfiles) {
            if (knownProfile.equalsIgnoreCase(requestedName)) {
                return knownProfile;
            }
        }
        return requestedName;
    }

    private YamlConfiguration createConfiguration(ProfileData data) {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("data-version", DATA_VERSION);
        configuration.set("profile.name", data.name());
        configuration.set("profile.saved-at", Instant.now().toString());
        // Arrays.asList keeps empty slots as null entries, so each item keeps its index when
        // readItemArray reads it back.
        configuration.set("inventory.contents", Arrays.asList(data.copyInventoryContents()));
        configuration.set("inventory.armor", Arrays.asList(data.copyArmorContents()));
        configuration.set("inventory.offhand", data.copyOffhandOrAir());
        configuration.set("ender-chest.contents", Arrays.asList(data.copyEnderChestContents()));
        // Values are bounded on the way out. Negative levels and totals become 0, progress is held
        // to 0..1 and health to at least 0.1, a food level of 25 becomes 20, and negative
        // saturation becomes 0.
        configuration.set("xp.level", Math.max(0, data.level()));
        configuration.set("xp.total", Math.max(0, data.totalExperience()));
        configuration.set("xp.progress", clamp(data.expProgress(), 0.0F, 1.0F));
        configuration.set("health.value", Math.max(0.1D, data.health()));
        configuration.set("hunger.food-level", clamp(data.foodLevel(), 0, 20));
        configuration.set("hunger.saturation", Math.max(0.0F, data.saturation()));
        configuration.set("location.world", data.location().world());
        configuration.set("location.x", data.location().x());
        configuration.set("location.y", data.location().y());
        configuration.set("location.z", data.location().z());
        configuration.set("location.yaw", data.location().yaw());
        configuration.set("location.pitch", data.location().pitch());
        return configuration;
    }

    private ItemStack[] readItemArray(YamlConfiguration configuration, String path, int size) {
        // The result always has exactly size slots. A missing path gives all nulls, a short list
        // leaves trailing slots null, and entries past size are ignored; with size 4 and 6 stored
        // entries, only indexes 0 to 3 are read.
        ItemStack[] items = new ItemStack[size];
        List<?> rawItems = configuration.getList(path);
        if (rawItems == null) {
            return items;
        }
        for (int index = 0; index < Math.min(size, rawItems.size()); index++) {
            Object rawItem = rawItems.get(index);
            if (rawItem instanceof ItemStack itemStack) {
                // The item is cloned so the returned array does not share ItemStack objects with
                // the configuration.
                items[index] = itemStack.clone();
            } else if (rawItem != null) {
                // A non-item value leaves its slot null instead of failing the whole load.
                plugin.getLogger().warning("Ignoring invalid item at " + path + "[" + index + "] in a profile file.");
            }
        }
        return items;
    }

    private String requireString(YamlConfiguration configuration, String path) throws InvalidConfigurationException {
        String value = configuration.getString(path);
        // Blank counts as missing, so a world of "  " is rejected the same as an absent key.
        if (value == null || value.isBlank()) {
            throw new InvalidConfigurationException("Missing required profile value: " + path);
        }
        return value;
    }

    // Synchronized because saves of different names hold different locks: each scan and its
    // assignment run together, so an older scan never replaces a newer one.
    private synchronized List<String> refreshKnownProfilesBlocking() throws IOException {
        Files.createDirectories(profilesDirectory);
        List<String> profiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(profilesDirectory)) {
            // Only regular files ending in ".yml", in any case, are kept. The extension is cut by
            // length, so "Steve.YML" lists as "Steve", and the names are sorted
            // case-insensitively, giving [beta, Alpha] as [Alpha, beta].
            stream.filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml"))
                .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bak.yml"))
                .map(path -> path.getFileName().toString())
                .map(fileName -> fileName.substring(0, fileName.length() - ".yml".length()))
                .sorted(Comparator.comparing(String::toLowerCase))
                .forEach(profiles::add);
        }
        // The list is copied into an immutable list before it is published, so readers of
        // knownProfiles never see it change.
        knownProfiles = List.copyOf(profiles);
        return knownProfiles;
    }

    private Path profilePath(String profileName) {
        // normalize folds ".." segments before the check. A name like "../config" therefore
        // resolves outside the directory and is rejected instead of being read or written.
        Path path = profilesDirectory.resolve(profileName + ".yml").normalize();
        if (!path.startsWith(profilesDirectory)) {
            throw new IllegalArgumentException("Profile path escaped profile directory: " + profileName);
        }
        return path;
    }

    private Object lockFor(String profileName) {
        // Lower-casing with Locale.ROOT makes case variants of a name share one lock.
        // computeIfAbsent on the concurrent map hands every caller for a key the same object.
        return locks.computeIfAbsent(profileName.toLowerCase(Locale.ROOT), ignored -> new Object());
    }

    private void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            // An atomic replacement lets readers see either the old or the new file, never a
            // partial one. Where the file system cannot do that, the plain replacing move is used
            // instead.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Bounds a value to [min, max]: clamp(25, 0, 20) gives 20, and clamp(-3, 0, 20) gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The float overload is used for experience progress, so 1.4 becomes 1.0.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
