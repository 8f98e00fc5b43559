/*
 * Vetoes sign-editor openings by loading the open event reflectively and asking
 * SignService.blocksEditor about its sign, side and cause, cancelling the event when told to.
 * Registration happens in the constructor, and close removes it.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;

import java.lang.reflect.Method;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Cancels sign editor openings that the sign service blocks. The event is looked up
 * reflectively, since it is not available on every platform.
 */
final class SignEditorGuard implements Listener, AutoCloseable {
    @SuppressWarnings("unchecked")
    SignEditorGuard(PluginStart plugin, SignService signs) {
        try {
            Class<? extends Event> type = (Class<? extends Event>) Class.forName(
                    "org.bukkit.event.player.PlayerSignOpenEvent");
            // The accessor methods are resolved once here and reused for every event.
            Method sign = type.getMethod("getSign");
            Method side = type.getMethod("getSide");
            Method cause = type.getMethod("getCause");
            // Registered at HIGHEST priority with ignoreCancelled set, so openings that are
            // already cancelled are skipped and this check runs after lower-priority listeners.
            plugin.getServer().getPluginManager().registerEvent(type, this, EventPriority.HIGHEST,
                    (listener, raw) -> {
                        try {
                            boolean cancel = signs.blocksEditor((Sign) sign.invoke(raw),
                                    (Side) side.invoke(raw), cause.invoke(raw).toString());
                            if (cancel) {
                                ((Cancellable) raw).setCancelled(true);
                            }
                        } catch (ReflectiveOperationException exception) {
                            // Reflection failures while handling an event are rethrown as
                            // EventException for the event system to report.
                            throw new EventException(exception);
                        }
                    }, PluginStart.bukkitPlugin(plugin), true);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // If the event class or its methods are missing, no listener is registered and close
            // has nothing to remove.
            plugin.logger().warning("Sign editor guard unavailable on this platform; "
                    + "actionable signs should be waxed.");
        }
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
