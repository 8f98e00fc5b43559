// Stand-in for org.bukkit.plugin.RegisteredListener (Bukkit API): one listener registration kept by a HandlerList.
package org.bukkit.plugin;

import java.util.Objects;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;
    private final EventExecutor executor;

    /**
     * In this stub a null listener, executor or priority throws NullPointerException here, while
     * Bukkit's constructor stores them without a check.
     */
    public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin,
            boolean ignoreCancelled) {
        this.listener = Objects.requireNonNull(listener, "listener");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.priority = Objects.requireNonNull(priority, "priority");
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }
    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }
    public void callEvent(Event event) throws EventException {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        executor.execute(listener, event);
    }
}
