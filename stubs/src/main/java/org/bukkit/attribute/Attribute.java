// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
