/*
 * Looks up a player's primary group, prefix and suffix from whichever permission plugin is running
 * and returns them as a Value of non-null strings. of asks the Bukkit plugin manager which
 * providers are enabled, tries the LuckPerms reader and then the Vault reader, and returns the
 * first answer. primaryGroup is a thin view over of. Any provider failure, including classes that
 * fail to link, is swallowed, so callers always get a value.
 */
package codes.castled.allium.text;

import codes.castled.allium.PluginStart;

import java.util.Objects;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.Nullable;

/**
 * Bridge to a player's permission/chat metadata: primary group, prefix and suffix.
 *
 * <p>Provider preference is LuckPerms first, then Vault (primary group when the
 * permission provider supports groups, prefix/suffix when a chat provider is
 * present). The LuckPerms/Vault API classes are only touched from nested reader
 * classes after the plugin is found enabled, so servers without them don't load
 * those classes. Every lookup falls back to empty strings.</p>
 */
public final class PlayerMeta {

    /**
     * A player's resolved group/prefix/suffix snapshot.
     *
     * @param group player's primary group, or empty
     * @param prefix player's prefix, or empty
     * @param suffix player's suffix, or empty
     */
    public record Value(String group, String prefix, String suffix) {
        /**
         * The all-empty snapshot used when no provider responds.
         */
        static final Value EMPTY = new Value("", "", "");
    }

    /**
     * Not instantiable; use the static lookups.
     */
    private PlayerMeta() {
    }

    /**
     * The player's primary group, or the empty string when no provider is present.
     *
     * @param plugin the plugin instance (services + plugin manager)
     * @param player the player
     * @return the primary group, never {@code null}
     */
    public static String primaryGroup(PluginStart plugin, Player player) {
        // Runs the full lookup, prefix and suffix included, and keeps only the group.
        return of(plugin, player).group();
    }

    /**
     * The player's full metadata snapshot, resolving LuckPerms first then Vault.
     *
     * @param plugin the plugin instance (services + plugin manager)
     * @param player the player
     * @return the resolved snapshot; all empty when no provider answers
     */
    public static Value of(PluginStart plugin, Player player) {
        // Without a server there is no plugin manager to ask, so no provider can be reached.
        PluginManager pm = plugin.getServer() == null ? null : plugin.getServer().getPluginManager();
        if (pm == null) return Value.EMPTY;
        // LinkageError is caught along with runtime failures because the nested reader resolves
        // LuckPerms types only on first use; if they cannot be linked, the error lands here and
        // Vault is tried.
        try {
            if (pm.isPluginEnabled("LuckPerms")) {
                // A null result means the user is not loaded, and it falls through to Vault rather
                // than returning empty.
                Value v = LuckPerms.read(player);
                if (v != null) return v;
            }
        } catch (LinkageError | RuntimeException ignored) {
            // LuckPerms unavailable; fall through to Vault.
        }
        try {
            if (pm.isPluginEnabled("Vault")) {
                // Vault's answer is final even when every field in it is empty.
                return Vault.read(plugin, player);
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Vault unavailable; use empty.
        }
        return Value.EMPTY;
    }

    /**
     * LuckPerms reader, loaded only after the plugin is found enabled.
     */
    private static final class LuckPerms {
        /**
         * Reads the player's metadata via the LuckPerms API, or {@code null} when
         * the user is not loaded.
         *
         * @param player the player
         * @return the snapshot, or {@code null} when no user is loaded
         */
        @Nullable
        static Value read(Player player) {
            // LuckPermsProvider.get throws IllegalStateException when the API is not loaded, and
            // of catches it.
            User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            CachedMetaData meta = user.getCachedData().getMetaData();
            // Each field is null-coalesced to empty, so a group without a prefix still yields a
            // usable Value.
            return new Value(
                    Objects.toString(user.getPrimaryGroup(), ""),
                    Objects.toString(meta.getPrefix(), ""),
                    Objects.toString(meta.getSuffix(), "")
            );
        }
    }

    /**
     * Vault reader, loaded only after the plugin is found enabled.
     */
    private static final class Vault {
        /**
         * Reads the player's metadata via Vault's registered services, treating each
         * absent provider as an empty field rather than failing.
         *
         * @param plugin the plugin instance (services)
         * @param player the player
         * @return the resolved snapshot
         */
        static Value read(PluginStart plugin, Player player) {
            ServicesManager services = plugin.getServer().getServicesManager();
            // ServicesManager.load returns null when no provider is registered, which is why each
            // service is null-checked below.
            Chat chat = services.load(Chat.class);
            Permission perm = services.load(Permission.class);
            // Group support is checked before asking for the primary group; without it the group
            // stays empty.
            String group = perm != null && perm.hasGroupSupport()
                    ? Objects.toString(perm.getPrimaryGroup(player), "") : "";
            String prefix = chat == null ? "" : Objects.toString(chat.getPlayerPrefix(player), "");
            String suffix = chat == null ? "" : Objects.toString(chat.getPlayerSuffix(player), "");
            return new Value(group, prefix, suffix);
        }
    }
}
