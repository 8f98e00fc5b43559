/*
 * Turns each ProviderSpec into exactly one ItemProviderAdapter for ItemService. registerAll walks
 * ALL_SPECS in order and calls loadSingleProvider for each spec. loadSingleProvider checks four
 * things in sequence: the named Bukkit plugin exists, it is enabled, it reports a version the spec
 * accepts, and its probe class loads through that plugin's own class loader. Only then does it
 * reflectively build and initialize the adapter class. Each failed step logs a reason and returns
 * an AbsentProviderAdapter instead, so reflection, linkage and runtime failures in these steps
 * become absent providers rather than propagating.
 */
package codes.castled.allium.item.provider;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for provider transport facades.
 *
 * <p>This bootstrap only <em>observes</em> whether the corresponding plugin is installed/enabled,
 * probes that the expected API entry-point class is actually loadable on the live server, and
 * then builds the transport facade.
 */
public final class ProviderAdapterBootstrap {
  /**
   * Holds only static members, so it is never instantiated.
   */
  private ProviderAdapterBootstrap() {
  }

  /**
   * Declarative spec for one provider transport facade.
   */
  public record ProviderSpec(
      String providerKey,
      String bukkitPluginName,
      String adapterClassName,
      String apiProbeClassName,
      String supportedVersionLine,
      int majorVersion,
      int minorVersion,
      Set<String> verifiedRuntimeVersions
  ) {
    public ProviderSpec {
      // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set cannot alter
      // the spec; it throws on a null set or null elements.
      verifiedRuntimeVersions = Set.copyOf(verifiedRuntimeVersions);
    }

    /**
     * A non-empty exact list takes precedence and makes majorVersion and minorVersion irrelevant.
     * For example, with an exact list of "1.220.1", the version "1.211.0" is rejected even though
     * its major and minor match. With an empty list, "26.9.3" parses to [26, 9, 3] and matches
     * 26/9, while "26.10.0" does not.
     */
    public boolean isVersionSupported(@Nullable String version) {
      if (!verifiedRuntimeVersions.isEmpty()) {
        // A null version is rejected; only the runtime value is trimmed, so list entries must be
        // stored without surrounding spaces.
        return version != null && verifiedRuntimeVersions.contains(version.trim());
      }
      int[] numbers = parseVersionNumbers(version);
      if (numbers == null) {
        return false;
      }
      // The patch number is parsed but ignored, so any patch of the pinned major.minor line
      // passes.
      return numbers[0] == majorVersion && numbers[1] == minorVersion;
    }
  }

  /**
   * Nexo pre-release transport contract.
   */
  public static final ProviderSpec NEXO_SPEC = new ProviderSpec(
      "nexo",
      "Nexo",
      "codes.castled.allium.item.provider.nexo.NexoProviderAdapter",
      "com.nexomc.nexo.api.NexoItems",
      "1.30-dev-36f4ce686 only (compile-only API pin 1.29.1)",
      1,
      29,
      Set.of("1.30-dev-36f4ce686")
  );

  /**
   * CraftEngine transport contract.
   */
  public static final ProviderSpec CRAFTENGINE_SPEC = new ProviderSpec(
      "craftengine",
      "CraftEngine",
      "codes.castled.allium.item.provider.craftengine.CraftEngineProviderAdapter",
      "net.momirealms.craftengine.bukkit.api.CraftEngineItems",
      "26.9.x (API pin 26.9.1)",
      26,
      9,
      Set.of()
  );

  /**
   * Oraxen transport contract.
   */
  public static final ProviderSpec ORAXEN_SPEC = new ProviderSpec(
      "oraxen",
      "Oraxen",
      "codes.castled.allium.item.provider.oraxen.OraxenProviderAdapter",
      "io.th0rgal.oraxen.api.OraxenItems",
      "1.220.1 only (compile-only API pin 1.211.0)",
      1,
      211,
      Set.of("1.220.1")
  );

  /**
   * Canonical ordered list of all optional provider contracts.
   */
  public static final List<ProviderSpec> ALL_SPECS = List.of(NEXO_SPEC, CRAFTENGINE_SPEC, ORAXEN_SPEC);

  /**
   * Bootstraps all supported provider transport facades and registers them into {@code itemService}.
   */
  public static void registerAll(
      Plugin hostPlugin,
      @Nullable PluginManager pluginManager,
      ItemService itemService,
      Consumer<String> logInfo,
      Consumer<String> logWarning
  ) {
    // pluginManager is deliberately not checked; a null manager makes every spec load as absent.
    Objects.requireNonNull(hostPlugin, "hostPlugin");
    Objects.requireNonNull(itemService, "itemService");
    Objects.requireNonNull(logInfo, "infoLogger");
    Objects.requireNonNull(logWarning, "warningLogger");
    for (ProviderSpec spec : ALL_SPECS) {
      // The diagnostics-reset callback is handed to each adapter's constructor as a Runnable.
      ItemProviderAdapter adapter = loadSingleProvider(
          spec, hostPlugin, pluginManager, itemService::resetDiagnosticsOnReload, logInfo, logWarning);
      // Absent adapters are registered too, so ItemService always has an entry for every spec key.
      itemService.registerProvider(adapter);
    }
  }

  /**
   * Loads a single provider transport facade, reflectively initializing it if the providing
   * plugin is present, enabled, version-compatible, its API entry-point class is loadable, and
   * initialization succeeds — otherwise returns an {@link AbsentProviderAdapter}.
   */
  public static ItemProviderAdapter loadSingleProvider(
      ProviderSpec spec,
      Plugin hostPlugin,
      @Nullable PluginManager pluginManager,
      Runnable onResetDiagnostics,
      Consumer<String> logInfo,
      Consumer<String> logWarning
  ) {
    // A null plugin manager is treated the same as the plugin not being installed.
    Plugin bridgePlugin = pluginManager == null ? null : pluginManager.getPlugin(spec.bukkitPluginName());
    if (bridgePlugin == null) {
      String reason = spec.bukkitPluginName() + " is not installed; provider '" + spec.providerKey() + "' is ABSENT (optional).";
      // A missing plugin is an expected optional case, so it is logged at info level; every later
      // failure is logged as a warning.
      logInfo.accept(reason);
      return new AbsentProviderAdapter(spec.providerKey(), reason);
    }

    if (!bridgePlugin.isEnabled()) {
      String reason = spec.bukkitPluginName()
          + " plugin is present but not enabled; registering provider '"
          + spec.providerKey() + "' as ABSENT.";
      logWarning.accept(reason);
      return new AbsentProviderAdapter(spec.providerKey(), reason);
    }

    // A missing description gives a null version, which isVersionSupported always rejects; the
    // message then shows 'null'.
    String detectedVersion = bridgePlugin.getDescription() == null ? null : bridgePlugin.getDescription().getVersion();
    if (!spec.isVersionSupported(detectedVersion)) {
      String reason = spec.bukkitPluginName()
          + " version '"
          + detectedVersion
          + "' is incompatible (supported runtime policy is "
          + spec.supportedVersionLine()
          + "); registering provider '"
          + spec.providerKey()
          + "' as ABSENT.";
      logWarning.accept(reason);
      return new AbsentProviderAdapter(spec.providerKey(), reason);
    }

    try {
      // Passing false avoids running the probe class's static initializers. Using the bridge
      // plugin's class loader checks visibility as that plugin sees it, not as the host does.
      Class.forName(
          spec.apiProbeClassName(),
          false,
          bridgePlugin.getClass().getClassLoader()
      );
    } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
      String reason = spec.bukkitPluginName() + " (" + detectedVersion + ") is enabled, but API class '"
          + spec.apiProbeClassName()
          + "' could not be loaded ("
          + exception.getClass().getSimpleName()
          + ": "
          + exception.getMessage()
          + "); registering provider '"
          + spec.providerKey()
          + "' as ABSENT.";
      logWarning.accept(reason);
      return new AbsentProviderAdapter(spec.providerKey(), reason);
    }

    try {
      // The adapter class must declare a public constructor taking exactly (Plugin, String,
      // Consumer, Consumer, Runnable); otherwise NoSuchMethodException sends this spec to the
      // absent path.
      Class<?> adapterClass = Class.forName(spec.adapterClassName(), true, hostPlugin.getClass().getClassLoader());
      ItemProviderAdapter adapter = (ItemProviderAdapter) adapterClass
          .getConstructor(Plugin.class, String.class, Consumer.class, Consumer.class, Runnable.class)
          .newInstance(hostPlugin, detectedVersion, logInfo, logWarning, onResetDiagnostics);

      // pluginManager is non-null here, because reaching this point required it to return the
      // bridge plugin.
      adapterClass.getMethod("initialize", PluginManager.class).invoke(adapter, pluginManager);
      return adapter;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
      // Reflective invoke and newInstance wrap the adapter's own exception in
      // InvocationTargetException, so unwrapping the cause puts the real failure in the log
      // message; the partly built adapter is discarded.
      Throwable cause = exception.getCause() == null ? exception : exception.getCause();
      String reason = "Failed to initialize " + spec.bukkitPluginName() + " (" + detectedVersion + ") provider adapter ("
          + cause.getClass().getSimpleName()
          + ": "
          + cause.getMessage()
          + "); registering provider '"
          + spec.providerKey()
          + "' as ABSENT.";
      logWarning.accept(reason);
      return new AbsentProviderAdapter(spec.providerKey(), reason);
    }
  }

  /**
   * Skips any leading non-digits, then captures up to three dot-separated numbers. For example,
   * "v1.20.4-SNAPSHOT" yields 1, 20, 4, and "26.9" yields 26, 9 with no third group.
   */
  private static final Pattern LEADING_VERSION_NUMBERS = Pattern.compile(
      "^\\D*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?"
  );

  /**
   * Returns {major, minor, patch}, filling missing parts with 0, or null for null, blank,
   * digit-free or overflowing input.
   */
  static int @Nullable [] parseVersionNumbers(@Nullable String version) {
    if (version == null || version.isBlank()) {
      return null;
    }
    Matcher matcher = LEADING_VERSION_NUMBERS.matcher(version.trim());
    // Fails only when the trimmed text contains no digit at all, because the prefix accepts any
    // run of non-digits.
    if (!matcher.find()) {
      return null;
    }
    try {
      int major = Integer.parseInt(matcher.group(1));
      int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
      int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
      return new int[] {major, minor, patch};
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Absent provider contract: resolves items as provider-absent results without throwing.
   */
  public static final class AbsentProviderAdapter implements ItemProviderAdapter {
    private final String providerName;
    private final String reason;

    public AbsentProviderAdapter(String providerName, String reason) {
      // The name is stored trimmed and lowercased, so providerName() may differ in case from the
      // spec key it was built with.
      this.providerName = Objects.requireNonNull(providerName, "providerName").trim().toLowerCase(Locale.ROOT);
      this.reason = Objects.requireNonNull(reason, "reason");
    }

    public String reason() {
      return reason;
    }

    @Override
    public String providerName() {
      return providerName;
    }

    @Override
    public ProviderStatus status() {
      return ProviderStatus.ABSENT;
    }

    @Override
    public ResolutionResult createItem(String providerItemId) {
      // Never throws for a missing provider; every request returns a provider-absent result
      // carrying the same reason recorded at load time.
      return ResolutionResult.providerAbsent(ProviderKey.of(providerName, providerItemId), reason);
    }

    /** {@inheritDoc} — an absent provider cannot identify any item. */
    @Override
    public Optional<String> identifyItemId(ItemStack stack) {
      return Optional.empty();
    }
  }
}
