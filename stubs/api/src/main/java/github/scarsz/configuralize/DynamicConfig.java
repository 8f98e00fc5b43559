// Stand-in for github.scarsz.configuralize.DynamicConfig (DiscordSRV's configuration), written from the plug-in's calls.
package github.scarsz.configuralize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicConfig {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    // Sets one option; null removes it.
    public void set(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean flag ? flag : value != null && Boolean.parseBoolean(value.toString());
    }
}
