/*
 * Defers provider configuration checks until providers finish loading, and only logs warnings,
 * never changing configuration. install runs inspect repeatedly on the server until inspect
 * reports that every spec has been handled. The first run also checks, once, a converter file
 * belonging to one of the two plugins named in inspectMigration, when both plugins are present.
 * inspectedProviders records each spec once it is handled: specs still LOADING are retried on
 * later runs, and READY providers that implement ProviderConfigurationDiagnostics are asked for
 * warnings about their appearance-binding ids. All other providers are marked done silently.
 */
package codes.castled.allium.item.provider;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.scheduler.TaskScheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Runs provider boot diagnostics after external plugins have had a chance to finish. */
public final class ProviderStartupDiagnostics {
  private final ItemService items;
  private final PluginManager plugins;
  private final Consumer<String> warningLogger;
  /**
   * Keeps its state across scheduled runs, so each spec is reported at most once.
   */
  private final Set<String> inspectedProviders = new HashSet<>();
  private boolean migrationInspected;

  public ProviderStartupDiagnostics(ItemService items, PluginManager plugins, Consumer<String> warningLogger) {
    this.items = items;
    this.plugins = plugins;
    this.warningLogger = warningLogger;
  }

  /** Repeats the inspection on the server until every provider has been inspected. */
  public void install(TaskScheduler scheduler) {
    // Negates inspect so the repeating condition is true while any provider is still pending.
    scheduler.repeatOnServer(() -> !inspect(), 50L, 1000L);
  }

  boolean inspect() {
    if (!migrationInspected) {
      // The flag is set before the call, so the migration check runs only on the first inspect,
      // whatever its outcome.
      migrationInspected = true;
      inspectMigration();
    }
    boolean allInspected = true;
    for (ProviderAdapterBootstrap.ProviderSpec spec : ProviderAdapterBootstrap.ALL_SPECS) {
      if (inspectedProviders.contains(spec.providerKey())) continue;
      ItemProviderAdapter provider = items.getProvider(spec.providerKey()).orElse(null);
      // Absent adapters and providers without diagnostics have nothing to inspect and are marked
      // done immediately.
      if (!(provider instanceof ProviderConfigurationDiagnostics diagnostics)) {
        inspectedProviders.add(spec.providerKey());
        continue;
      }
      ProviderStatus status = provider.status();
      // LOADING is the only status that leaves a spec for the next run.
      if (status == ProviderStatus.LOADING) {
        allInspected = false;
        continue;
      }
      if (status == ProviderStatus.READY) {
        // Only binding keys whose provider exactly equals this spec's key are passed along, as
        // bare ids.
        Set<String> bindingIds = items.appearanceBindings().keySet().stream()
            .filter(key -> key.provider().equals(spec.providerKey()))
            .map(ProviderKey::id)
            .collect(Collectors.toUnmodifiableSet());
        try {
          // A failing inspection is reduced to one warning; the spec is still marked done below,
          // so it is never retried.
          diagnostics.configurationWarnings(bindingIds).forEach(warningLogger);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
          warningLogger.accept(
              spec.bukkitPluginName() + " startup configuration inspection unavailable ("
                  + exception.getClass().getSimpleName()
                  + ": "
                  + exception.getMessage()
                  + "); review docs/s05-provider-matrix.md."
                  + " No provider configuration was changed.");
        }
      }
      inspectedProviders.add(spec.providerKey());
    }
    return allInspected;
  }

  private void inspectMigration() {
    Plugin nexo = plugins.getPlugin("Nexo");
    // The first plugin must be enabled, but the second only needs to be installed.
    if (nexo == null || !nexo.isEnabled() || plugins.getPlugin("Oraxen") == null) {
      return;
    }
    try {
      migrationWarning(nexo.getDataFolder().toPath().resolve("converter.yml"))
          .forEach(warningLogger);
    } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
      warningLogger.accept("Nexo + Oraxen are present, but Nexo converter.yml could not be inspected ("
          + exception.getClass().getSimpleName() + ": " + exception.getMessage()
          + "). Review oraxenConverter before boot to preserve native identities;"
          + " no configuration was changed.");
    }
  }

  static List<String> migrationWarning(Path converter) throws IOException, InvalidConfigurationException {
    YamlConfiguration configuration = new YamlConfiguration();
    // A missing file leaves an empty configuration, so every switch reads its default of true and
    // all four are reported.
    if (Files.exists(converter)) configuration.load(converter.toFile());
    List<String> enabled = new ArrayList<>();
    for (String key : List.of(
        "convertItems",
        "convertResourcePack",
        "convertSettings",
        "convertFurnitureOnLoad")) {
      // Only an explicit false suppresses a switch; absent keys count as enabled.
      if (configuration.getBoolean("oraxenConverter." + key, true)) enabled.add(key);
    }
    // A warning appears unless all four switches are explicitly false.
    if (enabled.isEmpty()) return List.of();
    return List.of("Nexo + Oraxen are present with Nexo oraxenConverter enabled ("
        + String.join(", ", enabled)
        + ")."
        + " Automatic migration can rewrite Oraxen native identities as Nexo;"
        + " Allium signatures do not authorize that changed identity."
        + " To preserve both providers, disable all four oraxenConverter switches"
        + " in plugins/Nexo/converter.yml before boot; see docs/s05-provider-matrix.md."
        + " Allium has not changed provider configuration or re-signed items.");
  }
}
