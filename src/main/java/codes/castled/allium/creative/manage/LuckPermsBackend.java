/*
 * Bridges to the LuckPerms API. Each flag is read from a holder's cached permission data and from
 * the nodes assigned to it directly, and changes are written through modifyUser or modifyGroup. A
 * read loads a user that is not in memory. A write clears and optionally re-adds the context-free
 * node, then submits an action-log entry and asks the messaging service, when present, to push the
 * update. Groups are always addressed by their lower-cased name.
 */
package codes.castled.allium.creative.manage;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.util.Tristate;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;

/**
 * LuckPerms, and the only backend that can tell which nodes are written directly on a holder.
 *
 * <p>Changes go through LuckPerms' modify calls for users and groups, and each one is submitted
 * to its action log.
 */
final class LuckPermsBackend implements PermissionBackend {

    /** The source UUID used in the action log for changes made by the console. */
    private static final UUID CONSOLE = new UUID(0, 0);

    /**
     * Obtained from LuckPermsProvider in find.
     */
    private final LuckPerms api;

    LuckPermsBackend(LuckPerms api) {
        this.api = api;
    }

    /** @return the bridge to LuckPerms, or {@code null} if it is not present and usable. */
    @Nullable
    static LuckPermsBackend find(Server server) {
        Plugin plugin = server.getPluginManager().getPlugin("LuckPerms");
        // Repeats the check made in CreativeAccess.current, so find can also be called on its own.
        if (plugin == null || !plugin.isEnabled()) return null;
        try {
            // LuckPermsProvider.get throws IllegalStateException while the API is not loaded. A
            // LinkageError means the classes are absent.
            return new LuckPermsBackend(LuckPermsProvider.get());
        } catch (IllegalStateException | LinkageError ignored) {
            // The API is not loaded yet, or its classes are missing.
            return null;
        }
    }

    @Override
    public String name() {
        return "LuckPerms";
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    /** LuckPerms exposes the nodes written on a holder. */
    @Override
    public boolean knowsSetNodes() {
        return true;
    }

    @Override
    public List<String> groups() {
        // Only groups currently loaded, sorted by name.
        return api.getGroupManager().getLoadedGroups().stream()
                .map(Group::getName)
                .sorted()
                .toList();
    }

    @Override
    public @Nullable String group(String name) {
        // Lower-cased before lookup, so "Admin" finds a group stored as "admin". The name returned
        // is the stored one.
        Group group = api.getGroupManager().getGroup(name.toLowerCase(Locale.ROOT));
        return group == null ? null : group.getName();
    }

    @Override
    public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
        if (holder.isGroup()) {
            Group group = api.getGroupManager().getGroup(holder.name().toLowerCase(Locale.ROOT));
            if (group == null) {
                return failedFuture(new IllegalArgumentException("no group " + holder.name()));
            }
            // fallToDefault is false, so a group's undecided flags read as "not set" rather than
            // being left to the default.
            return completedFuture(values(group, false));
        }

        // getUser returns null for a user not in memory. loadUser then fetches them, and values
        // runs when that future completes.
        User loaded = api.getUserManager().getUser(holder.uuid());
        CompletableFuture<User> resolved = loaded != null
                ? completedFuture(loaded)
                : api.getUserManager().loadUser(holder.uuid(), holder.name());

        return resolved.thenApply(user -> values(user, true));
    }

    /**
     * Reads where each flag stands.
     *
     * <p>A flag that nothing decides is left undecided ({@code null} effective, "default") when
     * {@code fallToDefault} is set, for {@link CreativeAccess} to settle against the server;
     * otherwise, as for a group, it reads as not held.
     */
    private static Map<CreativeFlag, FlagValue> values(PermissionHolder holder, boolean fallToDefault) {
        CachedPermissionData data = holder.getCachedData().getPermissionData();
        // Computed once. It is only consulted for flags whose own check is UNDEFINED.
        boolean bypassed = data.checkPermission(CreativeFlag.BYPASS.node()) == Tristate.TRUE;

        Map<CreativeFlag, FlagValue> values = new EnumMap<>(CreativeFlag.class);
        for (CreativeFlag flag : CreativeFlag.values()) {
            // set comes from a context-free node written on the holder, while effective comes from
            // the full cached check, inheritance included.
            Boolean set = own(holder, flag.node());
            Tristate effective = data.checkPermission(flag.node());

            FlagValue value;
            if (effective != Tristate.UNDEFINED) {
                // A definite answer wins over bypass. A node true through a parent group and
                // absent on the holder gives set null, effective true, "inherited". An explicit
                // false here stays false even under bypass.
                value = new FlagValue(set, effective.asBoolean(), true, set != null ? "set here" : "inherited");
            } else if (bypassed && flag.coveredByBypass()) {
                // For example, with BYPASS true and PLACE undefined, PLACE reads true with
                // "bypass". INVENTORY is not covered, so it falls to the next cases.
                value = new FlagValue(set, true, true, "bypass");
            } else if (fallToDefault) {
                // CreativeAccess.resolve treats this as fromDefault and decides the flag.
                value = new FlagValue(set, null, true, "default");
            } else {
                // A group does not hold a flag unless it has been given one.
                value = new FlagValue(set, false, true, "not set");
            }
            values.put(flag, value);
        }
        return values;
    }

    /** The untargeted value of a node written directly on the holder, if there is one. */
    private static @Nullable Boolean own(PermissionHolder holder, String node) {
        // The first matching node is returned. Nodes that carry any context are ignored.
        for (Node assigned : holder.getNodes()) {
            if (assigned.getKey().equals(node) && assigned.getContexts().isEmpty()) {
                return assigned.getValue();
            }
        }
        return null;
    }

    @Override
    public @Nullable Boolean holds(CreativeHolder holder, String node) {
        // Returns null, meaning "cannot tell", both for groups and for users not loaded.
        if (holder.isGroup()) return null;
        User user = api.getUserManager().getUser(holder.uuid());
        // The user is not loaded, so there is no cached data to answer from.
        if (user == null) return null;

        // `queryPermission` rather than `checkPermission`, because it reports which node
        // decided; a true result only counts when such a node exists.
        Result result = user.getCachedData().getPermissionData().queryPermission(node);
        // A true result decided by no node yields false.
        return result.result() == Tristate.TRUE && result.node() != null;
    }

    @Override
    public CompletableFuture<Void> writeNode(CreativeHolder holder, String node, boolean grant, Actor actor) {
        // Runs inside the modify call on the loaded holder, before LuckPerms saves it.
        Consumer<PermissionHolder> change = target -> {
            // Clearing before adding handles both directions with one path, and makes a repeat
            // grant idempotent rather than stacking duplicates.
            target.data().clear(entry -> entry.getKey().equals(node) && entry.getContexts().isEmpty());
            if (grant) {
                // A revoke adds nothing back, so the flag falls to inheritance or the default
                // rather than to an explicit false.
                target.data().add(PermissionNode.builder(node).value(true).build());
            }
        };

        // The group name is lower-cased, matching the lookups in group and read.
        CompletableFuture<Void> changed = holder.isGroup()
                ? api.getGroupManager().modifyGroup(holder.name().toLowerCase(Locale.ROOT), change::accept)
                : api.getUserManager().modifyUser(holder.uuid(), change::accept);

        // The log entry is built only after the modification completes. If it fails, this stage is
        // skipped and the returned future fails too.
        return changed.thenCompose(done -> {
            // The description reads, for example, "permission set allium.gamemode.creative.place
            // true", or "permission unset allium.gamemode.creative.place" for a revoke.
            Action.Builder builder = api.getActionLogger().actionBuilder()
                    .timestamp(Instant.now())
                    .source(actor.uuid() == null ? CONSOLE : actor.uuid())
                    .sourceName(actor.name())
                    .targetType(holder.isGroup() ? Action.Target.Type.GROUP : Action.Target.Type.USER)
                    .targetName(holder.isGroup() ? holder.name().toLowerCase(Locale.ROOT) : holder.name())
                    .description((grant ? "permission set " : "permission unset ") + node + (grant ? " true" : ""));

            // Only users have a target UUID. Groups are identified by targetName alone.
            if (!holder.isGroup()) {
                builder.target(holder.uuid());
            }
            Action entry = builder.build();

            // Tell other servers on the network about the change.
            api.getMessagingService().ifPresent(messenger -> {
                // A group change pushes a full update. A user change pushes an update for that
                // user once they are loaded.
                if (holder.isGroup()) {
                    messenger.pushUpdate();
                } else {
                    // This load is not waited on. The returned future depends only on the log
                    // submission.
                    api.getUserManager().loadUser(holder.uuid())
                            .thenAccept(messenger::pushUserUpdate);
                }
            });

            // The write future completes when the action-log submission does.
            return api.getActionLogger().submit(entry);
        });
    }
}
