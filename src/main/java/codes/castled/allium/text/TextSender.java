/*
 * Sends parsed text to chat or to the action bar of a command sender. Each method first tries
 * AdventureTextBridge when the Adventure classes are present. An exception from the bridge, or a
 * false result, leads to a fallback on the same call: legacy strings, Spigot components or plain
 * text depending on the method and the sender type. Adventure is detected once when the class
 * loads.
 */
package codes.castled.allium.text;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends {@link FormattedText} to a Bukkit {@link CommandSender}.
 *
 * <p>When the Adventure API is present ({@link #isAdventureAvailable()}), delivery is first
 * attempted through {@link AdventureTextBridge}. Otherwise, or if that attempt does not succeed,
 * the formatted text falls back to legacy {@code §}-encoded strings via {@code sendMessage(String)}.
 */
public final class TextSender {

    /** Whether the Adventure classes are present on the running server. Evaluated once. */
    private static final boolean ADVENTURE_AVAILABLE = detectAdventure();

    /**
     * Static utility; never instantiated.
     */
    private TextSender() {
    }

    /** Returns {@code true} if the Adventure API is on the running server's classpath. */
    public static boolean isAdventureAvailable() {
        return ADVENTURE_AVAILABLE;
    }

    // ── Parse-and-send overloads (tag-based text) ────────────────────────────

    /**
     * Parses {@code text} as tag-based formatting ({@code <gradient>}, {@code <c:>}, {@code &c}, etc.)
     * and sends it to {@code sender}. Plain text is still valid input.
     */
    public static void send(CommandSender sender, String text) {
        // Skips parsing for null or empty input, so nothing is sent.
        if (sender == null || text == null || text.isEmpty()) return;
        send(sender, TextFormatter.parse(text));
    }

    // ── FormattedText-direct overloads ──────────────────────────────────────

    public static void send(CommandSender sender, FormattedText text) {
        // Empty formatted text sends nothing, not a blank chat line.
        if (sender == null || text == null || text.isEmpty()) return;
        if (ADVENTURE_AVAILABLE) {
            try {
                // A false result or any Throwable from the bridge, linkage errors included, leads
                // to the legacy fallback.
                if (AdventureTextBridge.trySend(sender, text)) return;
            } catch (Throwable ignored) {}
        }
        // Fallback: legacy §-encoded string via sendMessage(String).
        sender.sendMessage(text.toLegacy());
    }

    /**
     * Sends already formatted {@code text} without parsing it again, so text containing
     * {@code <...>} characters is shown as is.
     *
     * <p>Without Adventure, players receive Bungee components that keep the colors; other
     * senders (console) receive {@code toPlainText()} with the colors stripped.
     */
    public static void sendLiteral(CommandSender sender, FormattedText text) {
        // Same checks and Adventure attempt as send. Only the fallback differs.
        if (sender == null || text == null || text.isEmpty()) return;
        if (ADVENTURE_AVAILABLE) {
            try {
                if (AdventureTextBridge.trySend(sender, text)) return;
            } catch (Throwable ignored) {}
        }
        // Spigot components keep per-glyph colors for players. Non-player senders get the text
        // with no color.
        if (sender instanceof Player p) {
            p.spigot().sendMessage(SpigotComponents.of(text));
        } else {
            sender.sendMessage(text.toPlainText());
        }
    }

    public static void sendActionBar(CommandSender sender, FormattedText text) {
        // An empty text sends nothing, so clearing needs clearActionBar.
        if (sender == null || text == null || text.isEmpty()) return;
        if (sender instanceof Player player) {
            if (ADVENTURE_AVAILABLE) {
                try {
                    if (AdventureTextBridge.trySendActionBar(player, text)) return;
                } catch (Throwable ignored) {}
            }
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    SpigotComponents.of(text)
            );
        } else {
            // Action bars are player-only; non-players get a regular chat line instead.
            sender.sendMessage(text.toPlainText());
        }
    }

    /**
     * Clears any existing action bar on {@code player} by sending an empty payload through the
     * same channel a formatted action bar uses.
     */
    public static void clearActionBar(Player player) {
        // Unlike sendActionBar, this still sends when the text is empty; the empty payload is the
        // clearing signal.
        if (player == null) return;
        if (ADVENTURE_AVAILABLE) {
            try {
                if (AdventureTextBridge.trySendActionBar(player, FormattedText.EMPTY)) return;
            } catch (Throwable ignored) {}
        }
        // Fallback: empty TextComponent("") sent on the action bar channel.
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                new TextComponent("")
        );
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private static boolean detectAdventure() {
        // Loading both Adventure classes decides the result: the third expression is always true,
        // and a failed load goes to the catch.
        try {
            Class.forName("net.kyori.adventure.audience.Audience");
            Class.forName("net.kyori.adventure.text.Component");
            return CommandSender.class.getInterfaces().length >= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
