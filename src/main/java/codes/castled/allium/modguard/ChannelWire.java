/*
 * Normalizes plugin-channel names to one spelling per channel and parses the channel list a client
 * registers, with limits on size, length and count.
 */
package codes.castled.allium.modguard;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ChannelWire {
    private ChannelWire() {}

    static String canonical(String channel) {
        // Null becomes the empty string so the switch cannot throw.
        if (channel == null) return "";
        return switch (channel) {
            // Older spellings map to their namespaced forms so every other comparison needs only
            // one name.
            case "minecraft:register", "REGISTER" -> "minecraft:register";
            case "minecraft:brand", "MC|Brand" -> "minecraft:brand";
            case "fml:handshake", "FML|HS", "l:fmlhs" -> "fml:handshake";
            default -> channel;
        };
    }

    static boolean readable(String channel) {
        return switch (canonical(channel)) {
            case "minecraft:register", "minecraft:brand", "fml:handshake", "lunar:apollo", "apollo:json" -> true;
            default -> false;
        };
    }

    static List<String> registrations(byte[] payload) {
        if (payload == null || payload.length == 0) return List.of();
        if (payload.length > 128 * 1024) throw new IllegalArgumentException("registration too large");
        String text = Wire.utf8(payload, 128 * 1024);
        LinkedHashSet<String> channels = new LinkedHashSet<>();
        int start = 0, seen = 0;
        // The loop runs one past the end so a last entry without a trailing separator is still
        // emitted.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\0') {
                // Stops an empty payload or a trailing separator from yielding a final empty
                // entry: "a\0b" gives a and b, "a\0" gives only a.
                if (i == text.length() && start == i) break;
                String channel = text.substring(start, i);
                start = i + 1;
                // Empty and over-long entries are skipped before the counter moves, so only the
                // first 512 acceptable entries are considered.
                if (channel.isEmpty() || channel.length() > 256 || ++seen > 512) continue;
                // Entries with other characters are dropped; the set removes duplicates and keeps
                // first-seen order.
                if (channel.matches("[A-Za-z0-9_.:|/-]+")) channels.add(channel);
            }
        }
        return List.copyOf(channels);
    }
}
