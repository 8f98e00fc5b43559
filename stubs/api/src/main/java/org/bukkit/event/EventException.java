// Stand-in for org.bukkit.event.EventException (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
