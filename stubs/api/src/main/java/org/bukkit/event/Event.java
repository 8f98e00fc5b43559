// Stand-in for org.bukkit.event.Event (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private String name;

    public enum Result { DENY, DEFAULT, ALLOW }

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }
    public final boolean isAsynchronous() { return async; }
    public abstract HandlerList getHandlers();
}
