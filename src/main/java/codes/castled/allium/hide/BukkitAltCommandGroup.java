/*
 * Reads the alt-group settings of a hide configuration and answers membership and permission
 * questions for a player through LuckPerms, when that plugin is installed and enabled. Every
 * LuckPerms call goes through the nested LuckPerms class, and only after usesLuckPerms succeeds.
 * Any runtime or linkage failure becomes the caller's fallback or no denials. permissionDenials
 * yields a predicate that blocksPermission then applies to a command's required permission string.
 */
package codes.castled.allium.hide;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class BukkitAltCommandGroup {
  /**
   * A sentinel compared by identity in blocksPermission, where it means "not blocked" without
   * consulting the sender.
   */
  private static final Predicate<String> NO_DENIALS = permission -> false;

  private BukkitAltCommandGroup() {}

  /** The configured group name, rejected unless it is a plain identifier. */
  public static String configuredName(ConfigurationSection alts) {
    // A missing section and a missing key both yield "alt". The name must be 1 to 64 letters,
    // digits, underscores, dots or hyphens, and it is returned lower-cased.
    final String group = alts == null ? "alt" : alts.getString("group", "alt");
    if (group == null || !group.matches("[A-Za-z0-9_.-]{1,64}")) {
      throw new IllegalArgumentException("alts.group must be a plain group name");
    }
    return group.toLowerCase(Locale.ROOT);
  }

  /** The configured alt group, or null when the alts module is off or the name is invalid. */
  public static String enabledName(ConfigurationSection hide) {
    // The module defaults to on, and a null hide section still resolves to the default name.
    if (hide != null && !hide.getBoolean("modules.alts", true)) return null;
    try {
      return configuredName(hide == null ? null : hide.getConfigurationSection("alts"));
    } catch (final IllegalArgumentException invalid) {
      return null;
    }
  }

  /** Plain command roots of the section when its completions are configured empty. */
  public static Set<String> feedbackRoots(ConfigurationSection alts) {
    if (!hasEmptyCompletions(alts)) return Collections.emptySet();
    final LinkedHashSet<String> roots = new LinkedHashSet<>();
    for (final String configured : alts.getStringList("commands")) {
      final String name = HidePolicyEngine.normalize(configured);
      // Entries that normalise to empty, or that contain a space or an asterisk, are left out. The
      // rest keep their configured order.
      if (!name.isEmpty() && name.indexOf(' ') < 0 && name.indexOf('*') < 0) roots.add(name);
    }
    return Collections.unmodifiableSet(roots);
  }

  public static boolean hasEmptyCompletions(ConfigurationSection alts) {
    // The key must hold an actual list; a missing key or a non-list value counts as not empty.
    return alts != null
        && alts.isList("tabcompletes")
        && alts.getList("tabcompletes").isEmpty();
  }

  /** Falls back to the given value when LuckPerms is absent or fails. */
  public static boolean isMember(Player sender, String group, boolean fallback) {
    // The plugin check runs before the nested class is reached. The catch below includes
    // LinkageError for the case where the API classes cannot be linked.
    if (group == null || !usesLuckPerms(sender)) return fallback;
    try {
      return LuckPerms.isMember(sender, group);
    } catch (RuntimeException | LinkageError unavailable) {
      return fallback;
    }
  }

  /** An absent or unavailable provider contributes no denials rather than partial state. */
  public static Predicate<String> permissionDenials(Player sender, String group) {
    if (group == null || !usesLuckPerms(sender)) return NO_DENIALS;
    try {
      return LuckPerms.permissionDenials(sender, group);
    } catch (RuntimeException | LinkageError unavailable) {
      return NO_DENIALS;
    }
  }

  /** Blocked when the group denies a required permission and the sender holds none of the others. */
  public static boolean blocksPermission(Player sender, String required, Predicate<String> denials) {
    // A single permission is blocked exactly when the group denies it; the sender's own grants are
    // not consulted.
    if (denials == NO_DENIALS || required == null || required.isEmpty()) return false;
    if (required.indexOf(';') < 0) return denials.test(required);

    // Example "a;b": if the group denies a and the sender holds b, the result is false. If the
    // group denies a and the sender lacks b, it is true. If the group denies neither, it is false.
    boolean deniedByGroup = false;
    for (final String permission : required.split(";")) {
      if (denials.test(permission)) deniedByGroup = true;
      else if (sender.hasPermission(permission)) return false;
    }
    return deniedByGroup;
  }

  /** Checks enablement without referencing the optional plugin's classes at top level. */
  private static boolean usesLuckPerms(Player sender) {
    // A player without a server reference is treated as having no LuckPerms.
    if (sender.getServer() == null) return false;
    final Plugin provider = sender.getServer().getPluginManager().getPlugin("LuckPerms");
    return provider != null && provider.isEnabled();
  }

  private static final class LuckPerms {
    static boolean isMember(Player sender, String group) {
      final PlayerAdapter<Player> adapter =
          LuckPermsProvider.get().getPlayerAdapter(Player.class);
      for (final Group inherited :
          adapter.getUser(sender).getInheritedGroups(adapter.getQueryOptions(sender))) {
        // Names are compared case-sensitively, while configuredName returns lower case.
        if (inherited.getName().equals(group)) return true;
      }
      return false;
    }

    static Predicate<String> permissionDenials(Player sender, String groupName) {
      final net.luckperms.api.LuckPerms api = LuckPermsProvider.get();
      final Group group = api.getGroupManager().getGroup(groupName);
      // An unknown group denies nothing.
      if (group == null) return NO_DENIALS;

      final PlayerAdapter<Player> adapter = api.getPlayerAdapter(Player.class);
      final CachedPermissionData data =
          group.getCachedData().getPermissionData(adapter.getQueryOptions(sender));
      // Only an explicit FALSE counts as a denial; a permission the group leaves undefined does
      // not. The group's data is queried with the sender's query options.
      return permission -> data.checkPermission(permission) == Tristate.FALSE;
    }
  }
}
