/*
 * Loads an xray detection config from YAML into an immutable record. The record holds per-ore
 * rules keyed by lowercase id, a reverse index from block material to its owning rule, a set of
 * tracked worlds and global alert flags. load caps the file at 1 MiB and parses it, then read
 * validates every entry. A bad value throws IllegalArgumentException instead of being skipped.
 * tracks, rule and display then answer lookups against the frozen maps.
 */
package codes.castled.allium.xray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public record XraySettings(
    Map<String, XraySettings.Rule> rules,
    Map<Material, XraySettings.Rule> byMaterial,
    Set<String> worlds,
    boolean ignorePlaced,
    boolean ignoreSilkTouch,
    boolean alerts,
    boolean consoleAlerts,
    boolean discordDiscoveries) {

  public static final String FILE = "xray.yml";

  public record Rule(
      String id,
      String name,
      Set<Material> materials,
      boolean enabled,
      boolean discoveryAlerts,
      boolean tnt,
      int threshold,
      int seconds,
      Integer maxY,
      Integer maxLight) {
    /**
     * A missing maxY or maxLight puts no bound on that axis, and a disabled rule allows nothing;
     * with maxY 16, y 12 passes and y 20 fails.
     */
    boolean allows(int y, int light) {
      return enabled
          && (maxY == null || y <= maxY)
          && (maxLight == null || light <= maxLight);
    }
  }

  public boolean tracks(String world) {
    // An empty worlds set means every world is tracked; the name is lowercased to match how read
    // stored the entries.
    return worlds.isEmpty() || worlds.contains(world.toLowerCase(Locale.ROOT));
  }

  /**
   * Tries the name as a rule id first, then as a block name, so a material name finds the rule
   * listing that block even when the rule's id differs; returns null if neither matches.
   */
  public Rule rule(String name) {
    var key = name.toLowerCase(Locale.ROOT);
    var rule = rules.get(key);
    if (rule != null) return rule;
    var material = Material.matchMaterial(key);
    return material == null ? null : byMaterial.get(material);
  }

  public String display(String id) {
    // Falls back to the raw id when no rule has it.
    var rule = rules.get(id);
    return rule == null ? id : rule.name();
  }

  public static XraySettings load(Path path) throws IOException, InvalidConfigurationException {
    if (Files.size(path) > 1024 * 1024) {
      throw new IOException(FILE + " exceeds 1 MiB");
    }
    var yaml = new YamlConfiguration();
    yaml.load(path.toFile());
    return read(yaml);
  }

  static XraySettings read(ConfigurationSection yaml) {
    var blocks = yaml.getConfigurationSection("blocks");
    if (blocks == null) throw new IllegalArgumentException("blocks must be a section");
    // The count is checked before any rule is parsed, so an oversized section fails without
    // building anything.
    if (blocks.getKeys(false).size() > 128) throw new IllegalArgumentException("too many ore rules");
    var rules = new LinkedHashMap<String, Rule>();
    var byMaterial = new EnumMap<Material, Rule>(Material.class);
    for (var key : blocks.getKeys(false)) {
      var id = key.toLowerCase(Locale.ROOT);
      var section = blocks.getConfigurationSection(key);
      // Ids are lowercased before the duplicate check, so keys Gold and gold collide.
      if (section == null || !id.matches("[a-z0-9_-]{1,48}") || rules.containsKey(id)) {
        throw new IllegalArgumentException("invalid or duplicate ore rule " + key);
      }
      var name = section.getString("name", key);
      if (name.isBlank() || name.length() > 80) {
        throw new IllegalArgumentException("invalid name for " + id);
      }
      var raw = strings(section, "materials");
      if (raw.isEmpty() || raw.size() > 64) {
        throw new IllegalArgumentException(id + " needs 1 to 64 materials");
      }
      var materials = new LinkedHashSet<Material>();
      for (var materialName : raw) {
        var material = Material.matchMaterial(materialName);
        // Legacy, non-block and air materials are rejected, and add returning false catches a
        // block listed twice within one rule.
        if (material == null
            || material.isLegacy()
            || !material.isBlock()
            || material.isAir()
            || !materials.add(material)) {
          throw new IllegalArgumentException(
              "invalid or duplicate block " + materialName + " in " + id);
        }
      }
      var rule =
          new Rule(
              id,
              name,
              Collections.unmodifiableSet(materials),
              bool(section, "enabled", true),
              bool(section, "discovery-alerts", true),
              bool(section, "tnt", false),
              number(section, "threshold.count", 0, 0, 100000),
              number(section, "threshold.seconds", 600, 1, 86400),
              section.contains("max-y") ? number(section, "max-y", 0, -2048, 2047) : null,
              section.contains("max-light") ? number(section, "max-light", 15, 0, 15) : null);
      rules.put(id, rule);
      for (var material : materials) {
        // putIfAbsent keeps byMaterial one-to-one, because rule and byMaterial lookups can return
        // only a single rule per block.
        if (byMaterial.putIfAbsent(material, rule) != null) {
          throw new IllegalArgumentException(
              material + " is listed by more than one ore rule");
        }
      }
    }
    var worlds =
        strings(yaml, "worlds").stream()
            .map(w -> w.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());
    return new XraySettings(
        Collections.unmodifiableMap(rules),
        Collections.unmodifiableMap(byMaterial),
        worlds,
        bool(yaml, "ignore-player-placed", true),
        bool(yaml, "ignore-silk-touch", false),
        bool(yaml, "alerts.enabled", true),
        bool(yaml, "alerts.console", false),
        bool(yaml, "alerts.discord-discoveries", true));
  }

  private static List<String> strings(ConfigurationSection yaml, String key) {
    // A missing key yields an empty list; a present value that is not a list of non-blank strings
    // throws, and accepted entries are trimmed.
    if (!yaml.contains(key)) return List.of();
    var value = yaml.get(key);
    if (!(value instanceof List<?> rawList)
        || !rawList.stream().allMatch(v -> v instanceof String s && !s.isBlank())) {
      throw new IllegalArgumentException(key + " must be a list of names");
    }
    return rawList.stream().map(String.class::cast).map(String::trim).toList();
  }

  private static boolean bool(ConfigurationSection yaml, String key, boolean def) {
    // A present value of the wrong type throws instead of silently falling back to the default.
    if (yaml.contains(key) && !yaml.isBoolean(key)) {
      throw new IllegalArgumentException(key + " must be true or false");
    }
    return yaml.getBoolean(key, def);
  }

  private static int number(ConfigurationSection yaml, String key, int def, int min, int max) {
    var value = yaml.getInt(key, def);
    // The isInt check rejects a present value that is not an integer, and the range check rejects
    // an out-of-range one; max-light 20 fails its 0 to 15 range.
    if ((yaml.contains(key) && !yaml.isInt(key)) || value < min || value > max) {
      throw new IllegalArgumentException(key + " must be an integer from " + min + " to " + max);
    }
    return value;
  }
}
