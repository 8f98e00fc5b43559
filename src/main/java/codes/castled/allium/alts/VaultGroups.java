/*
 * Wraps a Vault Permission provider so the alts code can test, add and remove group membership
 * without naming a world. find returns an instance only when the Vault plugin is loaded and a
 * registered provider supports groups. Callers treat null as having no group backend.
 */
package codes.castled.allium.alts;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

/**
 * Group membership through Vault's {@link Permission} service. Vault is optional, so a
 * {@link LinkageError} while looking it up is treated as Vault being unavailable.
 */
public final class VaultGroups {

    private final Permission permission;

    private VaultGroups(Permission permission) {
        this.permission = permission;
    }

    /** Null when Vault is absent or no permission provider advertises group support. */
    @Nullable
    public static VaultGroups find(Server server) {
        // Checked first, so a server without Vault returns before any Vault class is loaded.
        if (server.getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        try {
            Permission permission = server.getServicesManager().load(Permission.class);
            // A provider without group support counts as absent, so the group calls are never made
            // on it.
            return permission == null || !permission.hasGroupSupport()
                    ? null : new VaultGroups(permission);
        } catch (LinkageError unavailable) {
            return null;
        }
    }

    // null world: group membership is global here.
    public boolean has(OfflinePlayer player, String group) {
        return permission.playerInGroup(null, player, group);
    }

    boolean add(OfflinePlayer player, String group) {
        // Returns the provider's own success result, which AltService maps to ADDED or
        // UNAVAILABLE.
        return permission.playerAddGroup(null, player, group);
    }

    void remove(OfflinePlayer player, String group) {
        permission.playerRemoveGroup(null, player, group);
    }
}
