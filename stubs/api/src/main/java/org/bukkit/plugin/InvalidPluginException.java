// Stand-in for org.bukkit.plugin.InvalidPluginException (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
