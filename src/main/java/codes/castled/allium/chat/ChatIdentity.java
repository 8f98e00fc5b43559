/*
 * Marks a rendered chat JSON component with a message id and later reads it back. tag wraps the
 * component in an empty-text parent whose extra array holds the original component and a marker
 * object carrying the id as its insertion. metadata parses any component JSON and walks it breadth
 * first through extra and with. It collects insertions that start with ID or equal REPLAY.
 */
package codes.castled.allium.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

/** Chat message identity embedded as an insertion marker in rendered chat components. Pure Gson only. */
public final class ChatIdentity {
    public static final String ID = "allium:chat:id:";
    public static final String REPLAY = "allium:chat:replay";
    private ChatIdentity() {}
    public record Metadata(String id, boolean replay) {}

    /** Wrap a rendered component and append an invisible marker carrying the given insertion. */
    public static String tag(String rendered, String id) {
        JsonObject marker = new JsonObject();
        marker.addProperty("translate", "");
        marker.addProperty("fallback", "");
        marker.addProperty("insertion", id);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("text", "");
        JsonArray children = new JsonArray();
        children.add(JsonParser.parseString(rendered));
        children.add(marker);
        wrapper.add("extra", children);
        return wrapper.toString();
    }

    /** Read the ID and the independent replay flag from a bounded walk of the JSON tree. */
    public static Metadata metadata(String json) {
        // Null input, oversized input and unparsable JSON all yield an empty Metadata rather than
        // an error.
        if (json == null || json.length() > 262144) return new Metadata(null, false);
        String found = null;
        boolean replay = false;
        ArrayDeque<JsonElement> queue = new ArrayDeque<>();
        int visited = 0;
        try {
            queue.add(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            return new Metadata(null, false);
        }
        // The visit cap bounds the work on deeply nested or very wide trees; elements beyond it
        // are ignored.
        while (!queue.isEmpty() && visited++ < 16384) {
            JsonElement current = queue.remove();
            if (current.isJsonArray()) {
                for (JsonElement child : current.getAsJsonArray()) queue.add(child);
            } else if (current.isJsonObject()) {
                JsonObject object = current.getAsJsonObject();
                JsonElement insertion = object.get("insertion");
                if (insertion != null && insertion.isJsonPrimitive()) {
                    String value = insertion.getAsString();
                    // found is overwritten by each later match, so the last ID marker reached
                    // breadth first wins. The ID and the replay flag can come from different
                    // objects.
                    if (value.startsWith(ID)) found = value.substring(ID.length());
                    if (value.equals(REPLAY)) replay = true;
                }
                for (String key : List.of("extra", "with")) {
                    JsonElement child = object.get(key);
                    if (child != null) queue.add(child);
                }
            }
        }
        return new Metadata(found, replay);
    }
}
