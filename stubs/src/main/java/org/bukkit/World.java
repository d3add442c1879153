// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit;

public final class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
