// Stand-in for org.bukkit.block.banner.Pattern (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.banner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.DyeColor;

// One banner layer: a dye colour and the pattern's identifier, in the serialized form banners store.
public class Pattern {
    private final DyeColor color;
    private final String pattern;

    public Pattern(Map<String, Object> map) {
        if (!(map.get("color") instanceof String color) || !(map.get("pattern") instanceof String pattern)) {
            throw new IllegalArgumentException("a pattern needs a color and a pattern: " + map);
        }
        this.color = DyeColor.valueOf(color);
        this.pattern = pattern;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("color", color.name());
        map.put("pattern", pattern);
        return map;
    }

    @Override public boolean equals(Object other) { return other instanceof Pattern that && color == that.color && pattern.equals(that.pattern); }
    @Override public int hashCode() { return Objects.hash(color, pattern); }
    @Override public String toString() { return "Pattern{" + color + " " + pattern + "}"; }
}
