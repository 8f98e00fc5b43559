// Stand-in for org.bukkit.configuration.InvalidConfigurationException (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
