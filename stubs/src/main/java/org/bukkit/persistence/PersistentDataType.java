// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.persistence;

/**
 * One type parameter here: the stored value is kept as it is given.
 */
public record PersistentDataType<T>(Class<T> complexType) {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
