/*
 * Wraps one Lookup chosen at detect() time: a Vault-backed one when the Vault plugin is loaded,
 * and otherwise a constant that returns empty. primaryGroup guards every call, so a missing class
 * or a provider error gives empty instead of reaching /info. Vault types appear only in the nested
 * VaultBacked class, so they are loaded only when its method reference is created.
 */
package codes.castled.allium.info;

import java.util.Optional;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a player's primary group from whatever Vault {@link Permission} provider is registered,
 * degrading to "no group" whenever Vault or a provider is absent so that {@code /info} never fails.
 * The Vault API is touched only when the Vault plugin is installed; otherwise this resolver is a
 * constant no-op.
 */
final class VaultGroupResolver {

    /**
     * A shared lookup that ignores the player and always returns empty.
     */
    private static final Lookup NO_OP = player -> Optional.empty();

    /** Resolves the named primary group, if it can be determined. */
    @FunctionalInterface
    interface Lookup {
        Optional<String> primaryGroup(Player player);
    }

    private final Lookup lookup;

    private VaultGroupResolver(Lookup lookup) {
        this.lookup = lookup;
    }

    /**
     * Builds a resolver, linking against Vault only if it is present. A missing Vault plugin or a linkage
     * failure yields a resolver that always returns empty.
     */
    static VaultGroupResolver detect() {
        try {
            // A null plugin manager is treated like a missing Vault plugin.
            if (Bukkit.getPluginManager() == null || Bukkit.getPluginManager().getPlugin("Vault") == null) {
                return new VaultGroupResolver(NO_OP);
            }
            // Creating this method reference is what links VaultBacked and the Vault classes; a
            // LinkageError here falls through to the catch below.
            return new VaultGroupResolver(VaultBacked::primaryGroup);
        } catch (LinkageError | RuntimeException ignored) {
            return new VaultGroupResolver(NO_OP);
        }
    }

    /** A resolver that always reports no group. */
    static VaultGroupResolver disabled() {
        return new VaultGroupResolver(NO_OP);
    }

    /**
     * @return the player's primary group name, or empty when Vault/provider is absent or the player has no
     *     reported group
     */
    Optional<String> primaryGroup(@Nullable Player player) {
        if (player == null) {
            return Optional.empty();
        }
        try {
            // Both linkage errors and runtime exceptions from the lookup become empty, so a
            // provider that fails never breaks the caller.
            return lookup.primaryGroup(player);
        } catch (LinkageError | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /** Isolated so the Vault API is loaded only when Vault is present (see {@link #detect()}). */
    private static final class VaultBacked {

        static Optional<String> primaryGroup(Player player) {
            try {
                RegisteredServiceProvider<Permission> registration =
                        Bukkit.getServicesManager().getRegistration(Permission.class);
                if (registration == null) {
                    return Optional.empty();
                }
                Permission permission = registration.getProvider();
                // A provider without group support reports empty rather than some default group.
                if (permission == null || !permission.hasGroupSupport()) {
                    return Optional.empty();
                }
                String group = permission.getPrimaryGroup(player);
                // A null or blank group counts as no group; any other name is returned trimmed.
                if (group == null || group.isBlank()) {
                    return Optional.empty();
                }
                return Optional.of(group.trim());
            } catch (LinkageError | RuntimeException ignored) {
                return Optional.empty();
            }
        }
    }
}
