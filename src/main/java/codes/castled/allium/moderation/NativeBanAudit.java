/*
 * Compares a JSON ban list against known player UUIDs and returns how many entries are not
 * covered. The input must be an array of objects, or Gson throws. UUID.fromString throws on a
 * malformed uuid value.
 */
package codes.castled.allium.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.UUID;

/** Counts JSON array entries whose UUID is missing or not in a known set. */
final class NativeBanAudit {
    private NativeBanAudit() {
    }

    static int unknownCount(String json, Set<UUID> known) {
        int unknown = 0;
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("uuid") || !known.contains(UUID.fromString(entry.get("uuid").getAsString()))) {
                unknown++;
            }
        }
        return unknown;
    }
}
