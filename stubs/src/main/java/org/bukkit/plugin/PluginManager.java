// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins as the server does, from their plugin.yml, and passes events to their handlers.
 */
public final class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    /**
     * Reads plugin.yml from source (a jar or a classes folder), creates the main class with its
     * data folder pluginsFolder/name, commands and permissions, and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File source, File pluginsFolder) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException("No plugin.yml in " + source);
        }
        Map<String, Object> description;
        try (InputStream input = descriptionFile.openStream()) {
            description = new Yaml().load(input);
        }

        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not create the main class of " + source, exception);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, settings) ->
                commands.put(name, new PluginCommand(name, (String) settings.get("permission"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, settings) ->
                permissionDefaults.put(name, String.valueOf(settings.get("default"))));
        String name = (String) description.get("name");
        File dataFolder = new File(pluginsFolder, name);
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            throw new IOException("Could not create " + dataFolder);
        }
        plugin.init(name, dataFolder, loader, commands);

        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " " + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    /**
     * Stand-in only: a permission's "default" from plugin.yml, such as "true" or "op"; null when
     * no plug-in names it.
     */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    /**
     * Runs onDisable once; the plug-in's commands and handlers go with it.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugins.remove(plugin)) {
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.onDisable();
        }
    }

    public void disablePlugins() {
        getPlugins().forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(plugin, listener, method, settings));
            }
        }
    }

    /**
     * Handlers run from LOWEST to MONITOR; those that ignore cancelled events are skipped once the
     * event is cancelled. A failing handler is logged and the others still run.
     */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (RegisteredHandler handler : List.copyOf(handlers)) {
                EventHandler settings = handler.settings();
                if (settings.priority() != priority || !handler.method().getParameterTypes()[0].isInstance(event)
                        || settings.ignoreCancelled() && event.isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                    handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), cause);
                }
            }
        }
    }

    private record RegisteredHandler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {
    }
}
