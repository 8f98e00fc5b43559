// Stand-in for org.bukkit.event.HandlerList (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

// One list per event class; registrations are kept sorted by priority (stable within a priority).
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener)) throw new IllegalStateException("Listener already registered");
        listeners.add(listener);
        bake();
    }
    public synchronized void unregister(RegisteredListener listener) { if (listeners.remove(listener)) bake(); }
    public synchronized void unregister(Listener listener) { if (listeners.removeIf(r -> r.getListener() == listener)) bake(); }
    public synchronized void unregister(Plugin plugin) { if (listeners.removeIf(r -> r.getPlugin() == plugin)) bake(); }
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
                        "Could not pass event " + event.getEventName() + " to " + r.getListener().getClass().getName(), cause);
            }
        }
    }

    public static List<HandlerList> getHandlerLists() { return List.copyOf(ALL); }
    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
