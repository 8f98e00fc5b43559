/*
 * Edits the raw groups section of a hide configuration in place. It creates a group with default
 * fields, removes a group together with inheritance references to it, and resolves a requested
 * name to its stored key. New names are validated and lower-cased, while lookups of existing
 * groups ignore case.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Bukkit-only value edits for raw group mappings. */
public final class BukkitHideGroupEdits {
  private BukkitHideGroupEdits() {}

  public static void createGroup(
      final ConfigurationSection hide, final String requested, final boolean whitelist) {
    final String group = groupName(requested);
    final ConfigurationSection groups = hide.getConfigurationSection("groups");
    // The duplicate check ignores case, so "Admin" is refused when "admin" is stored.
    if (groups != null
        && groups.getKeys(false).stream().anyMatch(group::equalsIgnoreCase)) {
      throw new IllegalArgumentException("group exists");
    }
    final String root = "groups." + group;
    hide.set(root + ".whitelist", whitelist);
    hide.set(root + ".commands", Collections.emptyList());
    // A new group starts with no commands and a single "^" completion entry.
    hide.set(root + ".tabcompletes", Collections.singletonList("^"));
  }

  /** Removes a group and every raw inheritance edge which references it. */
  public static void removeGroup(final ConfigurationSection hide, final String requested) {
    final String group = groupName(requested);
    // groupPath throws for an unknown group before anything changes, so a missing name leaves the
    // section untouched.
    hide.set(groupPath(hide, group), null);
    final ConfigurationSection groups = hide.getConfigurationSection("groups");
    for (final String owner : groups.getKeys(false)) {
      for (final String field : List.of("commands", "tabcompletes")) {
        final String path = owner + ".inherits." + field;
        final List<?> current = groups.getList(path);
        if (current == null) continue;
        final List<Object> updated = new ArrayList<>(current);
        // Only string entries that match the removed name, ignoring case, are dropped. A list is
        // written back only when something was removed.
        if (updated.removeIf(value -> value instanceof String edge && group.equalsIgnoreCase(edge))) {
          groups.set(path, updated);
        }
      }
    }
  }

  /** Returns the stored path of an existing group, matched case-insensitively. */
  public static String groupPath(final ConfigurationSection hide, final String requested) {
    final ConfigurationSection groups = hide.getConfigurationSection("groups");
    if (groups == null) throw new IllegalArgumentException("missing groups");
    final String actual = groups.getKeys(false).stream()
        .filter(requested::equalsIgnoreCase)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("missing group"));
    return "groups." + actual;
  }

  private static String groupName(final String requested) {
    // The name must be 1 to 64 letters, digits, underscores or hyphens; anything else throws.
    if (!requested.matches("[A-Za-z0-9_-]{1,64}")) {
      throw new IllegalArgumentException("group name");
    }
    return requested.toLowerCase(Locale.ROOT);
  }
}
