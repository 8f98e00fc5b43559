/*
 * Asks every hook in order whether an action is allowed, then gives Bukkit listeners a last veto
 * through AlliumProtectionCheckEvent. The first denying hook ends the check. A hook that throws
 * counts as a denial, or as claimed, and is warned about once. Claim checks consult only the hooks
 * and fire no event.
 */
package codes.castled.allium.protection;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Runs all installed integrations and then the event fallback. Any restriction vetoes the action.
 */
public final class ProtectionService {
    public static final String EVENT_SOURCE = "event";
    private final List<ProtectionHook> hooks;
    private final @Nullable PluginManager pluginManager;
    private final Consumer<String> warningLogger;
    /**
     * This set is shared by all three checks, so each hook name is warned about at most once for
     * the service's lifetime, whichever check failed first. It is a concurrent set so that checks
     * on different threads can add to it.
     */
    private final Set<String> warnedHooks = ConcurrentHashMap.newKeySet();

    public ProtectionService(List<ProtectionHook> hooks, @Nullable PluginManager pluginManager,
                             Consumer<String> warningLogger) {
        // The list is copied once, so later changes to the caller's list do not affect which hooks
        // run.
        this.hooks = List.copyOf(hooks);
        this.pluginManager = pluginManager;
        this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    }

    public List<String> hookNames() {
        return hooks.stream().map(ProtectionHook::name).toList();
    }

    public ProtectionDecision checkEntityInteraction(Player player, Entity target, String action, @Nullable Event cause) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(action, "action");
        for (ProtectionHook hook : hooks) {
            ProtectionDecision decision;
            try {
                decision = hook.checkEntityInteraction(player, target, cause);
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept("Protection hook " + hook.name() + " failed; denying '"
                            + action + "' until it works: " + e);
                }
                // The failing hook's name becomes the source. Later hooks and the event are
                // skipped.
                return ProtectionDecision.deny(hook.name(), null);
            }
            // A null decision is an abstention and moves on to the next hook, as does an allow.
            if (decision != null && !decision.allowed()) {
                return decision;
            }
        }
        // The event fires only after every hook has allowed or abstained. Without a plugin
        // manager, the check allows.
        if (pluginManager != null) {
            AlliumProtectionCheckEvent event = new AlliumProtectionCheckEvent(player, target, action, cause);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return ProtectionDecision.deny(EVENT_SOURCE, null);
            }
        }
        return ProtectionDecision.allow();
    }

    /** Is there a claim here? True for any hook claiming the spot. A hook that cannot answer
     *  abstains (false); a hook error is treated as claimed, matching checkEntityInteraction's
     *  fail-closed contract. */
    public boolean claimed(Location location) {
        Objects.requireNonNull(location, "location");
        for (ProtectionHook hook : hooks) {
            try {
                // Any single hook reporting a claim is enough. The remaining hooks are not asked.
                if (hook.claimed(location)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept("Protection hook " + hook.name()
                            + " failed; treating every spot as claimed until it works: " + e);
                }
                // A failing hook makes the spot count as claimed, so the answer fails closed.
                return true;
            }
        }
        // No hook claimed the spot, and no event is fired for claim queries.
        return false;
    }

    /** May this player break a block here? Same hooks + event fallback as entity checks. */
    public ProtectionDecision checkBlockBreak(Player player, Location location, String action, @Nullable Event cause) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(action, "action");
        for (ProtectionHook hook : hooks) {
            ProtectionDecision decision;
            try {
                decision = hook.checkBlockBreak(player, location, cause);
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept("Protection hook " + hook.name() + " failed; denying '"
                            + action + "' until it works: " + e);
                }
                return ProtectionDecision.deny(hook.name(), null);
            }
            if (decision != null && !decision.allowed()) {
                return decision;
            }
        }
        // This is the same fallback as the entity check, using the location-only form of the
        // event.
        if (pluginManager != null) {
            AlliumProtectionCheckEvent event = new AlliumProtectionCheckEvent(player, location, action, cause);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return ProtectionDecision.deny(EVENT_SOURCE, null);
            }
        }
        return ProtectionDecision.allow();
    }
}
