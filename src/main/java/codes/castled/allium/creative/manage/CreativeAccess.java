/*
 * Routes reads and writes of creative delegations to whichever permission backend is found at call
 * time, then hands each result to the caller's consumer on the sender's scheduler. Every call
 * detects the backend again through current, so installing or disabling a permission plugin takes
 * effect on the next request. For each request, onHolder first moves the work onto an online
 * target's thread on Folia. The backend future then runs, unwrap strips the CompletionException
 * wrapper, and reply delivers the success or the error. For players, read also passes the
 * backend's values through resolve, which replaces their effective answers with the server's own
 * check or an operator fallback.
 */
package codes.castled.allium.creative.manage;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;

/**
 * Reads and edits a holder's creative delegations through whichever permission backend is
 * installed.
 *
 * <p>On Folia, work that touches an online player is run on that player's own scheduler, and
 * replies are sent back through the sender's scheduler.
 */
public final class CreativeAccess {

    /** May open the manager and change what delegations anyone has. */
    public static final String PERMISSION_MANAGE = "allium.gamemode.creative.manage";

    /**
     * Supplies the server, the scheduler used for replies, and the logger used for successful
     * changes.
     */
    private final PluginStart plugin;

    public CreativeAccess(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** The backend in charge of permissions here. */
    public PermissionBackend backend() {
        // Looked up again on every call rather than cached, so a plugin enabled or disabled after
        // startup is picked up by the next read or write.
        return current(plugin.getServer());
    }

    /** Picks the first usable permission plugin: LuckPerms, then Vault, otherwise read-only. */
    public static PermissionBackend current(Server server) {
        PluginManager manager = server.getPluginManager();

        // LuckPerms is tried first. It is the only backend here whose knowsSetNodes returns true,
        // so it is preferred even when Vault is also installed.
        Plugin luckPerms = manager.getPlugin("LuckPerms");
        if (luckPerms != null && luckPerms.isEnabled()) {
            try {
                // find can still return null, for example when the provider throws because the API
                // is not loaded yet. Control then falls through to Vault.
                LuckPermsBackend backend = LuckPermsBackend.find(server);
                if (backend != null) return backend;
            } catch (LinkageError ignored) {
                // the LuckPerms API classes are missing, so carry on down the chain
            }
        }

        // Only presence is checked here. VaultBackend.find also requires an enabled Permission
        // service, and returns null without one.
        if (manager.getPlugin("Vault") != null) {
            try {
                VaultBackend backend = VaultBackend.find(server);
                if (backend != null) return backend;
            } catch (LinkageError ignored) {
                // the Vault API classes are missing
            }
        }

        // The shared instance, with canWrite false, so write fails at once when no backend is
        // usable.
        return ReadOnly.INSTANCE;
    }

    /**
     * Reads a holder's flags, resolved to allowed or not with where each one came from.
     *
     * <p>For a player the effective value is worked out here against the server (see
     * {@link #resolve}); a group's values are passed on as the backend reported them.
     */
    public void read(CommandSender sender, CreativeHolder holder, BiConsumer<Map<CreativeFlag, FlagValue>, Throwable> consumer) {
        // Captured once, so the backend read and the later resolve use the same backend even if
        // plugins change while the future is pending.
        PermissionBackend backend = backend();
        onHolder(sender, holder, player -> {
            CompletableFuture<Map<CreativeFlag, FlagValue>> reading;
            try {
                // A backend that throws synchronously is turned into a failed future, so every
                // outcome reaches the consumer through the single whenComplete path.
                reading = backend.read(holder);
            } catch (RuntimeException e) {
                reading = failedFuture(e);
            }

            reading.whenComplete((values, throwable) -> {
                // Failures from a dependent stage, such as LuckPerms' thenApply after loadUser,
                // arrive wrapped in CompletionException. The consumer receives the underlying
                // cause instead.
                Throwable error = unwrap(throwable);
                if (error != null) {
                    reply(sender, () -> consumer.accept(null, error));
                    return;
                }
                // Off Folia, onHolder always passes a null player, so the online player is looked
                // up here. The lookup runs inside the reply, on the sender's scheduler.
                if (!BukkitServerThread.isFolia()) {
                    reply(sender, () -> consumer.accept(resolve(holder, values, backend, onlinePlayer(holder)), null));
                    return;
                }
                // On Folia the player can only be queried on their own thread, so the
                // resolution goes back through their scheduler when there is one.
                if (player == null) {
                    // No online player on Folia means a group or an offline player. resolve then
                    // works from the offline player's operator status.
                    reply(sender, () -> consumer.accept(resolve(holder, values, backend, null), null));
                    return;
                }
                // The resolution must run on the target's own thread. If they left in the
                // meantime, the consumer receives the disconnected error instead.
                UtilitySupport.onTarget(
                        plugin, sender, player,
                        () -> {
                            Map<CreativeFlag, FlagValue> resolved = resolve(holder, values, backend, player);
                            reply(sender, () -> consumer.accept(resolved, null));
                        },
                        () -> reply(sender, () -> consumer.accept(null, disconnected()))
                );
            });
        }, () -> reply(sender, () -> consumer.accept(null, disconnected())));
    }

    /**
     * Always null for a group. For a player, CreativeHolder's constructor guarantees a non-null
     * UUID.
     */
    private Player onlinePlayer(CreativeHolder holder) {
        return holder.isGroup() ? null : plugin.getServer().getPlayer(holder.uuid());
    }

    /**
     * Runs {@code action} for the holder. On Folia, when the holder is an online player, it runs
     * on that player's thread and receives them; otherwise it runs at once with no player.
     *
     * @param action       receives the online player, or {@code null}
     * @param disconnected runs instead if the player left before their thread could be reached
     */
    private void onHolder(CommandSender sender, CreativeHolder holder, Consumer<Player> action, Runnable disconnected) {
        // Off Folia, player stays null, so action runs at once on the calling thread and never
        // takes the target-thread path.
        Player player = BukkitServerThread.isFolia() ? onlinePlayer(holder) : null;

        if (player == null) {
            action.accept(null);
            return;
        }
        // disconnected runs in place of action when the target's thread cannot be reached.
        UtilitySupport.onTarget(plugin, sender, player, () -> action.accept(player), disconnected);
    }

    private void reply(CommandSender sender, Runnable work) {
        // Every consumer callback passes through here, so the consumer runs on the sender's
        // scheduler no matter which thread completed the backend future.
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
            // On Folia, drop the reply if the sender is a player who has since gone offline.
            if (!BukkitServerThread.isFolia() || !(sender instanceof Player player) || player.isOnline()) {
                work.run();
            }
        }, () -> {}, 0L);
    }

    /**
     * Only a CompletionException that has a cause is unwrapped. A null throwable passes through as
     * null, which callers treat as success.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
    }

    /**
     * The same error is given for both read and write, whether the player left before the first
     * thread hop or before the second.
     */
    private static IllegalStateException disconnected() {
        return new IllegalStateException("the player disconnected before their flags could be accessed");
    }

    /**
     * Decides, per flag, who actually gets it.
     *
     * <p>{@code set} is untouched. For a player online now, {@code effective} is the server's own
     * permission check; for an offline one, flags left to the default fall back to whether they
     * are an operator.
     */
    private Map<CreativeFlag, FlagValue> resolve(CreativeHolder holder, Map<CreativeFlag, FlagValue> values,
            PermissionBackend backend, @Nullable Player player) {
        // Groups are returned as the backend reported them.
        if (holder.isGroup()) return values;

        // An online Player is already an OfflinePlayer. Otherwise the UUID is looked up, and that
        // result is only used for isOp when player is null.
        OfflinePlayer offline = player != null ? player : plugin.getServer().getOfflinePlayer(holder.uuid());
        Map<CreativeFlag, FlagValue> resolved = new EnumMap<>(CreativeFlag.class);

        for (CreativeFlag flag : CreativeFlag.values()) {
            FlagValue value = values.get(flag);
            // A flag counts as from the default when the backend gave no answer or labelled it
            // "default". Vault always gives a non-null answer with an empty source, so its flags
            // are never fromDefault. ReadOnly's flags always are.
            boolean fromDefault = value.effective() == null || value.source().equals("default");

            Boolean effective = value.effective();
            String source = value.source();

            if (player != null) {
                // An online player is asked directly, which takes everything the server knows
                // into account.
                effective = player.hasPermission(flag.node());
                // Worked cases for an online player: LuckPerms with an undecided flag gives "op
                // default" for an operator and "default" otherwise. ReadOnly gives "op default" or
                // "online". Vault, not fromDefault and without set nodes, always relabels its
                // empty source as "online".
                if (fromDefault && backend.knowsSetNodes()) {
                    source = player.isOp() ? "op default" : "default";
                } else if (fromDefault) {
                    source = player.isOp() ? "op default" : "online";
                } else if (!backend.knowsSetNodes()) {
                    source = "online";
                }
            } else if (fromDefault) {
                // For an offline player, only flags left to the default change. An offline
                // operator under ReadOnly gets effective true with "op default", while Vault's
                // answers keep their empty source.
                effective = offline.isOp();
                source = effective ? "op default" : "default";
            }

            // set and setKnown always pass through unchanged. Only effective and source can be
            // replaced.
            resolved.put(flag, new FlagValue(value.set(), effective, value.setKnown(), source));
        }

        return resolved;
    }

    /**
     * Gives or removes a single delegation. Other delegations are untouched.
     *
     * <p>The sender is recorded as the actor: their UUID if they are a player, and their name.
     */
    public void write(CommandSender player, CreativeHolder holder, CreativeFlag flag, boolean grant, Consumer<Throwable> consumer) {
        PermissionBackend backend = backend();
        // With ReadOnly this fails synchronously on the caller's thread and does not go through
        // reply.
        if (!backend.canWrite()) {
            consumer.accept(new UnsupportedOperationException("no permissions plugin"));
            return;
        }

        // A sender that is not a player gets a null UUID. LuckPermsBackend then records it in the
        // action log under its console source.
        PermissionBackend.Actor actor = new PermissionBackend.Actor(
                player instanceof Player p ? p.getUniqueId() : null,
                player.getName()
        );

        onHolder(player, holder, target -> {
            CompletableFuture<Void> writing;
            try {
                // The default write forwards to writeNode with flag.node(), so every backend's
                // writeNode does the actual change.
                writing = backend.write(holder, flag, grant, actor);
            } catch (RuntimeException e) {
                writing = failedFuture(e);
            }

            writing.whenComplete((done, throwable) -> {
                Throwable error = unwrap(throwable);
                // Log only changes that succeeded.
                if (error == null) {
                    // Logged on whichever thread completed the write future, before the reply is
                    // scheduled.
                    plugin.logger().info("Creative manager: " + actor.name()
                            + (grant ? " gave " : " removed ") + flag.node()
                            + (grant ? " to " : " from ") + holder.describe()
                            + " (" + backend.name() + ").");
                }
                // A null error tells the consumer the change succeeded.
                reply(player, () -> consumer.accept(error));
            });
        }, () -> reply(player, () -> consumer.accept(disconnected())));
    }

    /** With nothing installed there is nothing to store the change in. */
    static final class ReadOnly implements PermissionBackend {

        /**
         * The single instance returned by current when neither LuckPerms nor Vault is usable.
         */
        static final ReadOnly INSTANCE = new ReadOnly();

        @Override public String name() { return "none"; }
        @Override public boolean canWrite() { return false; }
        @Override public boolean knowsSetNodes() { return false; }
        @Override public List<String> groups() { return List.of(); }
        @Override @Nullable public String group(String name) { return null; }

        @Override
        public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
            if (holder.isGroup()) {
                // Without a backend there are no groups, so any group read fails with
                // IllegalArgumentException.
                return failedFuture(new IllegalArgumentException("no group " + holder.name()));
            }
            // Nothing is known, so every flag is left to the default.
            Map<CreativeFlag, FlagValue> values = new EnumMap<>(CreativeFlag.class);
            for (CreativeFlag flag : CreativeFlag.values()) {
                // set and effective are null, setKnown is false and the source is "default".
                // resolve then settles each flag through hasPermission for an online player, or
                // through operator status otherwise.
                values.put(flag, new FlagValue(null, null, false, "default"));
            }
            return completedFuture(values);
        }

        @Override
        public CompletableFuture<Void> writeNode(CreativeHolder holder, String node, boolean grant, PermissionBackend.Actor actor) {
            // CreativeAccess.write never reaches this because canWrite is false. Only callers of
            // writeNode directly get this failure.
            return failedFuture(new UnsupportedOperationException("no permissions plugin"));
        }
    }
}
