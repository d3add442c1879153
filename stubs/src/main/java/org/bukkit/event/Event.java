// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.event;

/**
 * Every event can be cancelled here; the plug-in cancels only menu clicks and drags.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
