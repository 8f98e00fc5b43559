/*
 * Bridges to whichever permission plugin is registered behind Vault's Permission service,
 * answering reads with resolved checks and writes with add or remove calls. Every call runs
 * synchronously and returns an already-completed or failed future, with runtime exceptions turned
 * into failures. Groups are matched case-insensitively against Vault's group list, and every check
 * and change passes a null world.
 */
package codes.castled.allium.creative.manage;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;

/**
 * Vault's permission service.
 *
 * <p>Vault answers only whether a permission check passes, so it can report what a holder
 * effectively has but not what is written on them directly.
 */
final class VaultBackend implements PermissionBackend {

    private final Server server;
    private final Permission permission;

    private VaultBackend(Server server, Permission permission) {
        this.server = server;
        this.permission = permission;
    }

    /** @return the permission service, or {@code null} if Vault has none registered. */
    static @Nullable VaultBackend find(Server server) {
        // Checked again here, so find can also be called on its own.
        if (server.getPluginManager().getPlugin("Vault") == null) return null;
        try {
            // Returns the registered Permission provider, or null when none is registered.
            Permission permission = server.getServicesManager().load(Permission.class);
            return permission != null && permission.isEnabled()
                    ? new VaultBackend(server, permission)
                    : null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    @Override
    public String name() {
        return "Vault (" + permission.getName() + ")";
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean knowsSetNodes() {
        return false;
    }

    @Override
    public List<String> groups() {
        // Without group support this is empty. group then returns null, and any group read or
        // write fails with "no group".
        if (!permission.hasGroupSupport()) return List.of();
        String[] groups = permission.getGroups();
        if (groups == null) return List.of();
        // Sorted case-insensitively.
        return Arrays.stream(groups).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    @Override
    public @Nullable String group(String name) {
        // A linear scan over groups(). For example, "ADMIN" resolves to "admin" when that group is
        // listed.
        return groups().stream().filter(found -> found.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder) {
        try {
            Map<CreativeFlag, FlagValue> values = new EnumMap<>(CreativeFlag.class);
            // Vault needs the group's exact name, and a null here means no such group.
            String canonical = holder.isGroup() ? group(holder.name()) : null;
            if (holder.isGroup() && canonical == null) {
                return failedFuture(new IllegalArgumentException("no group " + holder.name()));
            }
            // Looked up by UUID, so players who are offline can also be checked.
            OfflinePlayer offline = holder.isGroup() ? null : server.getOfflinePlayer(holder.uuid());

            for (CreativeFlag flag : CreativeFlag.values()) {
                // A permission check is always resolved, inheritance included, which is why this
                // can never say what is written on someone directly.
                boolean granted = holder.isGroup()
                        ? permission.groupHas((String) null, canonical, flag.node())
                        : permission.playerHas(null, offline, flag.node());
                // set is null with setKnown false and an empty source. givenHere therefore falls
                // back to effective, and CreativeAccess.resolve relabels a player's source as
                // "online" when they are online.
                values.put(flag, new FlagValue(null, granted, false, ""));
            }
            return completedFuture(values);
        } catch (RuntimeException e) {
            return failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Void> writeNode(CreativeHolder holder, String node, boolean grant, Actor actor) {
        try {
            boolean ok;
            if (holder.isGroup()) {
                String canonical = group(holder.name());
                if (canonical == null) {
                    return failedFuture(new IllegalArgumentException("no group " + holder.name()));
                }
                // Removal only drops the node. Because reads are resolved checks, a flag still
                // inherited from elsewhere keeps reading as allowed afterwards.
                ok = grant
                        ? permission.groupAdd((String) null, canonical, node)
                        : permission.groupRemove((String) null, canonical, node);
            } else {
                OfflinePlayer offline = server.getOfflinePlayer(holder.uuid());
                ok = grant
                        ? permission.playerAdd(null, offline, node)
                        : permission.playerRemove(null, offline, node);
            }
            // A false from Vault becomes a failure naming the backend, for example "Vault (name)
            // refused the change".
            return ok
                    ? completedFuture(null)
                    : failedFuture(new IllegalStateException(name() + " refused the change"));
        } catch (RuntimeException e) {
            // A synchronous exception is turned into a failed future, so callers see every error
            // the same way.
            return failedFuture(e);
        }
    }
}
