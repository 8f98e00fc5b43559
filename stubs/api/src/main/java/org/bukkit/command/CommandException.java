// Stand-in for org.bukkit.command.CommandException (Bukkit API), thrown by the stand-in command classes.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
