/*
 * Decides whether a sender may see a player, for completion and name lookup. It combines the
 * server's own per-viewer visibility, a pluggable vanish predicate, vanished metadata and a
 * see-through permission. The hooks are static volatile fields that setVanishHooks replaces and
 * every check reads, so later calls on any thread see a swap.
 */
package codes.castled.allium.naming;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * The in-house visibility contract: who a viewer may see right now.
 *
 * <p>The one place that knows how to ask "is this player vanished?" and "may this sender
 * see them?". It keeps no state beyond the installed hooks.
 */
public final class PlayerNameVisibility {

    /**
     * The defaults treat nobody as vanished and do nothing on sync, so checks work before any
     * hooks are installed.
     */
    private static volatile Predicate<Player> vanishPredicate = player -> false;
    private static volatile BiConsumer<Player, Player> visibilitySync = (viewer, target) -> {};

    private PlayerNameVisibility() {
    }

    /**
     * Installs the vanish provider and the per-viewer sync hook. Either argument may be
     * null to reset that part to the inert default.
     */
    public static void setVanishHooks(Predicate<Player> vanish, BiConsumer<Player, Player> sync) {
        vanishPredicate = vanish == null ? player -> false : vanish;
        visibilitySync = sync == null ? (viewer, target) -> {} : sync;
    }

    /**
     * Whether a player is currently vanished: the installed vanish predicate, or the
     * {@code vanished} metadata contract for plugins that publish there. Either alone is
     * sufficient.
     */
    public static boolean isVanished(Player player) {
        if (player == null) {
            return false;
        }
        if (vanishPredicate.test(player)) {
            return true;
        }
        // Any true value among the vanished metadata entries counts, so one true is enough even if
        // another entry is false.
        List<MetadataValue> metadata = player.getMetadata("vanished");
        if (metadata != null) {
            for (MetadataValue value : metadata) {
                if (value != null && value.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * May {@code sender} see {@code target} right now?
     *
     * <p>Non-player senders see everything, a player always sees themselves, the server's
     * own visibility and the vanish state decide third-party hiding, and
     * {@code allium.vanish.see} sees through vanish. The sync hook is run for the viewer
     * and target before visibility is consulted.
     */
    public static boolean canSee(CommandSender sender, Player target) {
        if (sender instanceof Player viewer) {
            // Identity comparison: the same Player object always sees itself, without running the
            // hook or checking vanish.
            if (viewer == target) {
                return true;
            }
            // The hook runs first, so any visibility it changes is reflected in the server check
            // that follows.
            visibilitySync.accept(viewer, target);
            // A player the server hides stays hidden even from holders of the see-through
            // permission, because this check comes before the permission.
            if (!viewer.canSee(target)) {
                return false;
            }
            if (viewer.hasPermission("allium.vanish.see")) {
                return true;
            }
            return !isVanished(target);
        }
        return true;
    }

    /**
     * Whether an explicitly named {@code target} may be resolved on behalf of
     * {@code sender}: a player whom vanish hides from this sender is not found.
     */
    public static boolean canSeeTarget(CommandSender sender, Player target) {
        if (target == null) {
            return false;
        }
        // Unlike canSee, this skips the sync hook and the server's canSee, so only vanish can hide
        // an explicitly named target. Non-player senders and self-lookups always succeed.
        if (sender instanceof Player viewer && viewer != target) {
            if (viewer.hasPermission("allium.vanish.see")) {
                return true;
            }
            return !isVanished(target);
        }
        return true;
    }
}
