/*
 * Removes a refused player from the network. KICK kicks them from this server only. PROXY asks a
 * BungeeCord-compatible proxy to drop them through the BungeeCord channel's KickPlayer message, so
 * they are not simply moved to a fallback server; it kicks locally when the message cannot be
 * sent. AUTO does both: the proxy request first, then the local kick, so the player leaves whether
 * or not a proxy is in front. Unknown mode names read as AUTO.
 */
package codes.castled.allium.modguard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class NetworkDisconnect {
    enum Mode {
        AUTO, KICK, PROXY;

        static Mode parse(String raw) {
            if (raw == null) return AUTO;
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return AUTO;
            }
        }
    }

    private final Plugin plugin;
    private volatile Mode mode = Mode.AUTO;

    NetworkDisconnect(Plugin plugin) {
        this.plugin = plugin;
    }

    void configure(Mode mode) {
        this.mode = mode == null ? Mode.AUTO : mode;
    }

    /** Runs on the player's thread; the message is already in legacy colour form. */
    void disconnect(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        Mode current = mode;
        boolean proxied = current != Mode.KICK && proxyKick(player, message);
        if (current == Mode.PROXY && proxied) return;
        player.kickPlayer(message);
    }

    private boolean proxyKick(Player player, String message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("KickPlayer");
            out.writeUTF(player.getName());
            out.writeUTF(message);
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
