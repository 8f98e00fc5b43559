/*
 * Exposes Allium's placeholders to PlaceholderAPI under the allium identifier and passes each
 * request to AlliumPlaceholders. register is the only way to build one, and it returns a handle
 * whose close unregisters the expansion.
 */
package codes.castled.allium.placeholder;

import codes.castled.allium.PluginStart;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AlliumExpansion extends PlaceholderExpansion {

    private final PluginStart plugin;
    private final AlliumPlaceholders placeholders;

    private AlliumExpansion(PluginStart plugin, AlliumPlaceholders placeholders) {
        this.plugin = plugin;
        this.placeholders = placeholders;
    }

    static AutoCloseable register(PluginStart plugin, AlliumPlaceholders placeholders) {
        var expansion = new AlliumExpansion(plugin, placeholders);
        // register returns false when the identifier is already taken, and that is raised as an
        // error.
        if (!expansion.register()) {
            throw new IllegalStateException("the allium placeholder identifier is already registered");
        }
        return expansion::unregister;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "allium";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @NotNull List<String> getPlaceholders() {
        // Each key in PLAYER_KEYS is listed in the full form PlaceholderAPI shows, for example
        // %allium_key%.
        return AlliumPlaceholders.PLAYER_KEYS.stream().map(key -> "%allium_" + key + "%").toList();
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return this.placeholders.request(player, params);
    }
}
