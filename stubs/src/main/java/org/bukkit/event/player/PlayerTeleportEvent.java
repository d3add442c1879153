// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.event.player;

/**
 * Only the causes; no teleport event is fired here.
 */
public final class PlayerTeleportEvent {

    private PlayerTeleportEvent() {
    }

    public enum TeleportCause {
        PLUGIN
    }
}
