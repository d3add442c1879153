// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    /**
     * Null when the key holds nothing.
     */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return type.complexType().cast(values.get(key));
    }

    public void copyTo(PersistentDataContainer other) {
        other.values.putAll(values);
    }
}
