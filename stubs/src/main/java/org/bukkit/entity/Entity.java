// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {

    UUID getUniqueId();
}
