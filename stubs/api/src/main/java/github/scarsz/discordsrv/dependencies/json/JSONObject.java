// Stand-in for github.scarsz.discordsrv.dependencies.json.JSONObject (org.json bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

// An ordered JSON object; values are strings, numbers, booleans, JSONObjects, collections or null.
public class JSONObject {
    private static final Gson GSON = new Gson();
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {}

    // Parses JSON object text; malformed text or another JSON type throws.
    public JSONObject(String source) {
        JsonElement element = JsonParser.parseString(source);
        if (!element.isJsonObject()) throw new IllegalArgumentException("A JSONObject text must begin with '{'");
        element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), unwrap(entry.getValue())));
    }

    // Sets the key; a null value removes it.
    public JSONObject put(String key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
        return this;
    }

    // The value as text, or the default when the key is missing or null.
    public String optString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            out.append(GSON.toJson(entry.getKey())).append(':').append(write(entry.getValue()));
            if (it.hasNext()) out.append(',');
        }
        return out.append('}').toString();
    }

    private static String write(Object value) {
        if (value == null) return "null";
        if (value instanceof JSONObject object) return object.toString();
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Collection<?> items) {
            List<String> parts = new ArrayList<>();
            for (Object item : items) parts.add(write(item));
            return "[" + String.join(",", parts) + "]";
        }
        return GSON.toJson(value.toString());
    }

    private static Object unwrap(JsonElement element) {
        if (element.isJsonNull()) return null;
        if (element.isJsonObject()) return new JSONObject(element.toString());
        if (element.isJsonArray()) {
            List<Object> items = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> items.add(unwrap(item)));
            return items;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean() : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
    }
}
