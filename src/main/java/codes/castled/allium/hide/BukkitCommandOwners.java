/*
 * Finds the lower-case name of the plugin that owns a registered command. It tries, in order, the
 * command's own plugin, then the plugin whose classes supply the command class, then the label's
 * namespace, then the namespaces under which the command is registered. Class lookups are cached
 * per class in PROVIDERS, and a failed lookup is cached as empty.
 */
package codes.castled.allium.hide;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Resolves the lower-case name of the plugin that owns a registered command. */
public final class BukkitCommandOwners {
  private static final ClassValue<Optional<String>> PROVIDERS =
      new ClassValue<Optional<String>>() {
        @Override
        protected Optional<String> computeValue(final Class<?> command) {
          try {
            return Optional.of(
                JavaPlugin.getProvidingPlugin(command).getName().toLowerCase(Locale.ROOT));
          } catch (final IllegalArgumentException | IllegalStateException | LinkageError absent) {
            return Optional.empty();
          }
        }
      };

  private BukkitCommandOwners() {}

  /**
   * Tries the command's plugin, then the plugin providing its class, then the namespace of the
   * label or of the command's namespaced registrations; null when none applies.
   */
  public static String ownerOf(
      final Command command, final String label, final Map<String, Command> commands) {
    if (command instanceof PluginIdentifiableCommand owned) {
      final Plugin plugin = owned.getPlugin();
      if (plugin != null) return plugin.getName().toLowerCase(Locale.ROOT);
    }

    final String provider = PROVIDERS.get(command.getClass()).orElse(null);
    if (provider != null) return provider;

    final int namespace = label.indexOf(':');
    // For the label "foo:bar" mapped to this same command object, the result is "foo" exactly as
    // written in the label, not lower-cased.
    if (namespace > 0 && commands.get(label) == command) return label.substring(0, namespace);

    final String commandName = command.getName();
    String fallback = null;
    for (final Map.Entry<String, Command> candidate : commands.entrySet()) {
      if (candidate.getValue() != command) continue;
      final String candidateKey = candidate.getKey();
      final int separator = candidateKey.indexOf(':');
      if (separator <= 0) continue;
      final String namespaced = candidateKey.substring(0, separator).toLowerCase(Locale.ROOT);
      if (candidateKey.substring(separator + 1).equalsIgnoreCase(commandName)) return namespaced;
      // A key whose suffix equals the command name, ignoring case, wins at once. Otherwise the
      // alphabetically smallest namespace is kept: for keys "b:x" and "a:y" on a command named
      // "z", the result is "a" whatever the map's iteration order.
      if (fallback == null || namespaced.compareTo(fallback) < 0) fallback = namespaced;
    }
    return fallback;
  }
}
