// Stand-in for org.bukkit.plugin.InvalidDescriptionException (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
