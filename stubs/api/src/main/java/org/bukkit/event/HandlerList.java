// Stand-in for org.bukkit.event.HandlerList (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

// One list per event class; registrations are kept sorted by priority (stable within a priority).
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    // The executor a stand-in server wraps its org.bukkit.plugin.EventExecutor (or reflective call) in.
    @FunctionalInterface
    public interface Executor { void execute(Listener listener, Event event) throws EventException; }

    public static final class RegisteredListener {
        private final Listener listener;
        private final Plugin plugin;
        private final EventPriority priority;
        private final boolean ignoreCancelled;
        private final Executor executor;

        public RegisteredListener(Listener listener, Executor executor, EventPriority priority, Plugin plugin,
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

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener)) throw new IllegalStateException("Listener already registered");
        listeners.add(listener);
        bake();
    }
    public synchronized void unregister(RegisteredListener listener) { if (listeners.remove(listener)) bake(); }
    public synchronized void unregister(Listener listener) { if (listeners.removeIf(r -> r.listener == listener)) bake(); }
    public synchronized void unregister(Plugin plugin) { if (listeners.removeIf(r -> r.plugin == plugin)) bake(); }
    private void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted.toArray(new RegisteredListener[0]);
    }
    public RegisteredListener[] getRegisteredListeners() { return baked.clone(); }

    // Calls every registration in priority order (LOWEST first, MONITOR last); a listener that
    // throws is logged and the rest still run, as on a real server.
    public void fire(Event event) {
        for (RegisteredListener r : baked) {
            try {
                r.callEvent(event);
            } catch (EventException | RuntimeException e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                Logger.getLogger("HandlerList").log(Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + r.listener.getClass().getName(), cause);
            }
        }
    }

    public static List<HandlerList> getHandlerLists() { return List.copyOf(ALL); }
    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
