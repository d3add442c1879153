// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private String name;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private YamlConfiguration config;

    /**
     * Stand-in only: what the plug-in manager hands a new plug-in before enabling it.
     */
    public final void init(String name, File dataFolder, URLClassLoader classLoader, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The command of that name in plugin.yml, or null.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Copies the jar's config.yml into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream input = resource("config.yml").openStream()) {
            Files.copy(input, file.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, exception);
        }
    }

    /**
     * The data folder's config.yml, read once, with the jar's config.yml as its defaults.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            try (InputStream input = resource("config.yml").openStream()) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
                File file = new File(dataFolder, "config.yml");
                if (file.exists()) {
                    config.load(file);
                }
            } catch (IOException | InvalidConfigurationException exception) {
                logger.log(Level.SEVERE, "Cannot load config.yml", exception);
            }
        }
        return config;
    }

    private URL resource(String path) throws IOException {
        URL url = classLoader.findResource(path);
        if (url == null) {
            throw new IOException("The jar has no " + path);
        }
        return url;
    }
}
