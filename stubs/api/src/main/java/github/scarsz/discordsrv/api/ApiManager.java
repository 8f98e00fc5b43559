// Stand-in for github.scarsz.discordsrv.api.ApiManager (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import github.scarsz.discordsrv.api.events.Event;

public class ApiManager {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) { if (!listeners.contains(listener)) listeners.add(listener); }

    public boolean unsubscribe(Object listener) { return listeners.remove(listener); }

    // Runs every @Subscribe method whose parameter accepts the event; a failing handler is logged and skipped.
    public <E extends Event> E callEvent(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.trySetAccessible();
                    method.invoke(listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException t ? t.getCause() : e;
                    Logger.getLogger("DiscordSRV").log(Level.SEVERE, "Failed to pass "
                            + event.getClass().getSimpleName() + " to " + listener.getClass().getName(), cause);
                }
            }
        }
        return event;
    }
}
