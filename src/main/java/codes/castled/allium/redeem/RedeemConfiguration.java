/*
 * Keeps one-time redemptions in a configuration section as two string lists: pending entries of
 * the form uuid:id, and claimed keys in the same form. pending returns the first id for a player
 * that is not yet claimed. commands reads the commands stored under that id, and expand fills each
 * one in for the player. consume moves the key from pending to claimed, and publishClaims copies
 * both lists into another section. consume appends to claimed without checking pending, so pending
 * should be consulted first.
 */
package codes.castled.allium.redeem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public final class RedeemConfiguration {

    private static final String PENDING = "redeem-settings.players-to-redeem";
    private static final String CLAIMED = "redeem-settings.claimed";

    private RedeemConfiguration() {
    }

    /**
     * Entries are split only at the first colon, so uuid:a:b yields the id a:b, which fails the id
     * pattern and is skipped. The id is lowercased and claims match ignoring case, so a duplicate
     * pending entry for a claimed id is never returned.
     */
    public static Optional<String> pending(ConfigurationSection config, UUID uuid) {
        List<String> claimed = config.getStringList(CLAIMED);
        for (String raw : config.getStringList(PENDING)) {
            String[] parts = strip(raw).split(":", 2);
            if (parts.length != 2 || !uuid.toString().equalsIgnoreCase(parts[0])) continue;
            String id = parts[1].toLowerCase(Locale.ROOT);
            if (!id.matches("[a-z0-9_-]+")) continue;
            if (claimed.stream().noneMatch(key(uuid, id)::equalsIgnoreCase)) return Optional.of(id);
        }
        return Optional.empty();
    }

    public static List<String> commands(ConfigurationSection config, String id) {
        List<String> commands = new ArrayList<>();
        for (String command : config.getStringList("redeem-settings.commands-to-run." + id)) {
            String value = strip(command);
            if (!value.isEmpty()) commands.add(value);
        }
        return commands;
    }

    /**
     * Drops every pending entry equal to the key, ignoring case and surrounding whitespace. It
     * then appends the key to claimed even when nothing was removed, and writes both copied lists
     * back with set.
     */
    public static void consume(ConfigurationSection config, UUID uuid, String id) {
        String key = key(uuid, id);
        List<String> pending = new ArrayList<>(config.getStringList(PENDING));
        pending.removeIf(raw -> key.equalsIgnoreCase(strip(raw)));
        List<String> claimed = new ArrayList<>(config.getStringList(CLAIMED));
        claimed.add(key);
        config.set(PENDING, pending);
        config.set(CLAIMED, claimed);
    }

    public static void publishClaims(ConfigurationSection source, ConfigurationSection target) {
        target.set(PENDING, source.getStringList(PENDING));
        target.set(CLAIMED, source.getStringList(CLAIMED));
    }

    /**
     * Only one leading slash is removed. For example, /give {player} x with the name Alex becomes
     * give Alex x.
     */
    public static String expand(String command, UUID uuid, String name) {
        String value = command.replace("{player}", name).replace("{uuid}", uuid.toString());
        return value.startsWith("/") ? value.substring(1) : value;
    }

    private static String key(UUID uuid, String id) {
        return uuid + ":" + id;
    }

    /**
     * Trims both ends using Character.isWhitespace. An all-whitespace string becomes empty, and
     * commands then drops it.
     */
    private static String strip(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) start++;
        while (end > start && Character.isWhitespace(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }
}
