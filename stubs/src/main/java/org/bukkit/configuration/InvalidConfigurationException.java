// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.configuration;

public final class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
