/*
 * Tracks whether CraftEngine can serve items and gates item creation, identification and
 * configuration warnings on that status. Status is recomputed lazily by reconcileReadiness on each
 * query. It combines the plugin-enabled check, CraftEngine's lifecycle flags and flags set by
 * Bukkit events. A reload event bumps completionSequence and defers readiness to a next-tick
 * finishReload, which ignores superseded sequences. All mutable state is guarded by the instance
 * monitor. ABSENT is terminal: once disabled, the listener is unregistered and every later
 * reconcile returns ABSENT.
 */
package codes.castled.allium.item.provider.craftengine;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.provider.ProviderConfigurationDiagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Optional CraftEngine adapter with explicit lifecycle fencing; a failure stays FAILED until a successful reload. */
public final class CraftEngineProviderAdapter implements ItemProviderAdapter, ProviderConfigurationDiagnostics, Listener {
  public static final String PLUGIN_NAME = "CraftEngine";

  /**
   * Requires a lowercase namespace:path; for example "mypack:swords/ruby" matches, while "ruby"
   * and "MyPack:x" do not.
   */
  private static final Pattern NATIVE_ID = Pattern.compile("[a-z0-9._-]+:[a-z0-9/._-]+");

  private final Plugin hostPlugin;
  private final String providerVersion;
  private final Consumer<String> infoLogger;
  private final Consumer<String> warningLogger;
  private final Runnable reloadInvalidateCallback;
  private final CraftEngineAccess api;
  private final Consumer<Runnable> nextTick;

  private PluginManager pluginManager;
  private ProviderStatus currentStatus = ProviderStatus.LOADING;
  /**
   * Set when a reload starts; while set, a reconcile that finds the engine loaded without a
   * completion event fails instead of becoming READY.
   */
  private boolean awaitingCompletion;
  /**
   * Set by the reload event; it is the only way out of FAILED back to READY.
   */
  private boolean completionObserved;
  /**
   * Holds the status at LOADING between the reload event and the next-tick finishReload, even if
   * the engine already reports loaded.
   */
  private boolean completionDeferred;
  /**
   * Remembers that polling already saw the engine reloading, so beginReload runs once per observed
   * reload window.
   */
  private boolean nativeReloading;
  /**
   * Bumped by every reload start and disable; a scheduled finishReload acts only if its captured
   * value is still current.
   */
  private long completionSequence;

  public CraftEngineProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback) {
    this(
        hostPlugin,
        providerVersion,
        infoLogger,
        warningLogger,
        reloadInvalidateCallback,
        new CraftEngineNativeAccess(),
        task -> hostPlugin.getServer().getScheduler().runTask(hostPlugin, task));
  }

  CraftEngineProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback,
      CraftEngineAccess api,
      Consumer<Runnable> nextTick) {
    this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin");
    this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
    this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger");
    this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    this.reloadInvalidateCallback = Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback");
    this.api = Objects.requireNonNull(api, "api");
    this.nextTick = Objects.requireNonNull(nextTick, "nextTick");
  }

  public synchronized void initialize(PluginManager pluginManager) {
    this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
    // The listener is registered before the first reconcile, so disable and reload events are seen
    // from this point on.
    pluginManager.registerEvents(this, hostPlugin);
    refreshReadinessFromRegistry(false);
  }

  public synchronized void refreshReadinessFromRegistry(boolean invalidateOnSuccess) {
    // Always forces the full check, which re-reads the item count even when already READY.
    if (reconcileReadiness(true) == ProviderStatus.READY && invalidateOnSuccess) {
      reloadInvalidateCallback.run();
    }
  }

  /**
   * Check order decides precedence: disabled beats reloading, reloading beats loading or deferred,
   * and both beat FAILED. A non-forced query on READY returns early without calling into the
   * engine's item registry.
   */
  private ProviderStatus reconcileReadiness(boolean forceRefresh) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return currentStatus;
    }
    try {
      // Before initialize, pluginManager is null and only the engine's own lifecycle flags are
      // consulted.
      if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) {
        markDisabled();
        return currentStatus;
      }
      Lifecycle lifecycle = api.lifecycle();
      if (lifecycle.disabled()) {
        markDisabled();
        return currentStatus;
      }
      if (lifecycle.reloading()) {
        // Repeated polls during one reload only keep LOADING; just the first invalidates caches
        // and bumps the sequence, cancelling any pending finishReload.
        if (!nativeReloading) {
          beginReload();
        }
        nativeReloading = true;
        currentStatus = ProviderStatus.LOADING;
        return currentStatus;
      }
      nativeReloading = false;
      if (lifecycle.initializing() || !lifecycle.fullyLoaded() || completionDeferred) {
        currentStatus = ProviderStatus.LOADING;
        return currentStatus;
      }
      // A reload seen only through lifecycle polling, with no reload event, ends as FAILED.
      if (awaitingCompletion && !completionObserved) {
        fail("reload ended without a successful CraftEngineReloadEvent", null);
        return currentStatus;
      }
      // FAILED sticks across status queries; for example, after a build exception every later call
      // returns FAILED until a reload event sets completionObserved.
      if (currentStatus == ProviderStatus.FAILED && !completionObserved) {
        return currentStatus;
      }
      if (!forceRefresh && currentStatus == ProviderStatus.READY) {
        return currentStatus;
      }
      // Read before any state changes, so an exception here leads to FAILED rather than a
      // half-updated READY.
      int itemCount = api.loadedItemCount();
      boolean alreadyReady = currentStatus == ProviderStatus.READY;
      // Caches are invalidated only when leaving a reload; the first READY after startup logs but
      // does not invalidate.
      boolean invalidate = awaitingCompletion;
      currentStatus = ProviderStatus.READY;
      awaitingCompletion = false;
      completionObserved = false;
      if (!alreadyReady) {
        infoLogger.accept("CraftEngine provider (" + providerVersion + ") READY (" + itemCount + " items).");
        if (invalidate) {
          reloadInvalidateCallback.run();
        }
      }
      return currentStatus;
    } catch (Exception | LinkageError e) {
      fail("readiness check", e);
      return currentStatus;
    }
  }

  private void beginReload() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    currentStatus = ProviderStatus.LOADING;
    awaitingCompletion = true;
    completionObserved = false;
    completionDeferred = false;
    completionSequence++;
    // Caches are invalidated immediately, so items from the previous configuration are not served
    // during the reload.
    reloadInvalidateCallback.run();
  }

  public synchronized void markDisabled() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    currentStatus = ProviderStatus.ABSENT;
    completionSequence++;
    reloadInvalidateCallback.run();
    // With the handlers unregistered, no reload event can revive the adapter.
    HandlerList.unregisterAll(this);
    warningLogger.accept("CraftEngine disabled; provider is ABSENT.");
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public synchronized void onCraftEngineReload(CraftEngineReloadEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    beginReload();
    nativeReloading = true;
    completionObserved = true;
    completionDeferred = true;
    final long sequence = ++completionSequence;
    try {
      nextTick.accept(() -> finishReload(sequence));
    } catch (Exception | LinkageError e) {
      // Rolls back the completion flags so the adapter does not wait on a task that was never
      // scheduled; fail then leaves it FAILED.
      completionDeferred = false;
      completionObserved = false;
      fail("scheduling reload readiness", e);
    }
  }

  // Ignores completions superseded by a later reload or a disable.
  private synchronized void finishReload(long sequence) {
    if (currentStatus == ProviderStatus.ABSENT || sequence != completionSequence) {
      return;
    }
    completionDeferred = false;
    nativeReloading = false;
    // Forced, so READY is logged and caches invalidated, because awaitingCompletion is still set
    // from the reload.
    reconcileReadiness(true);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPluginDisable(PluginDisableEvent event) {
    if (PLUGIN_NAME.equalsIgnoreCase(event.getPlugin().getName())) {
      markDisabled();
    }
  }

  @Override
  public String providerName() {
    return "craftengine";
  }

  @Override
  public synchronized ProviderStatus status() {
    // Every status query reconciles, so lifecycle changes are picked up even without events.
    return reconcileReadiness(false);
  }

  @Override
  public boolean hasAuthoritativeNativeIdCheck() {
    return true;
  }

  @Override
  public synchronized List<String> configurationWarnings(Set<String> configuredNativeItemIds)
      throws ReflectiveOperationException {
    // Outside READY no reflective checks run and the list is empty.
    if (status() != ProviderStatus.READY) {
      return List.of();
    }
    List<String> warnings = new ArrayList<>();
    // Sorting keeps warning order stable; malformed ids are skipped before any reflection, and
    // reflective exceptions reach the caller instead of marking the adapter FAILED.
    for (String id : configuredNativeItemIds.stream().sorted().toList()) {
      if (NATIVE_ID.matcher(id).matches() && api.hasResetUpdater(id)) {
        warnings.add(
            "Allium-managed CraftEngine item '" + id + "' has a reset updater. Stock CE 26.9.1/26.9.2 resets lose "
                + "stack quantity (7 -> 1), even with metadata retention. Every reset in its version chain must "
                + "retain keep_components: [minecraft:custom_data] and keep_tags: [PublicBukkitValues], and use a "
                + "verified count-preserving provider fix (buildItem(context, item.count())). See docs/s05-provider-matrix.md; "
                + "Allium does not fingerprint the installed binary or edit provider configuration.");
      }
    }
    return List.copyOf(warnings);
  }

  @Override
  public synchronized ResolutionResult createItem(String providerItemIdentifier) {
    ProviderKey key = ProviderKey.of(providerName(), providerItemIdentifier);
    ProviderStatus current = status();
    if (current != ProviderStatus.READY) {
      return unavailable(key, current);
    }
    if (!NATIVE_ID.matcher(key.id()).matches()) {
      return ResolutionResult.unknownId(key, "CraftEngine requires a full namespace:id");
    }
    try {
      ItemStack raw = api.build(key.id());
      // Rechecked because the engine's lifecycle may have changed while building; a non-READY
      // state wins over the built stack.
      ProviderStatus stateAfterRead = status();
      if (stateAfterRead != ProviderStatus.READY) {
        return unavailable(key, stateAfterRead);
      }
      // Null, air or empty stacks count as an unknown id, not a provider failure.
      if (raw == null || raw.getType().isAir() || raw.getAmount() < 1) {
        return ResolutionResult.unknownId(key, "Unknown CraftEngine item: " + key.id());
      }
      // Returns a clone, so callers' changes cannot reach the stack the engine built.
      return ResolutionResult.resolved(key, raw.clone());
    } catch (Exception | LinkageError e) {
      // One build exception moves the whole adapter to FAILED until a successful reload event.
      fail("building " + key, e);
      return ResolutionResult.providerFailed(key, "CraftEngine failed to build " + key.id());
    }
  }

  private ResolutionResult unavailable(ProviderKey key, ProviderStatus status) {
    if (status == ProviderStatus.ABSENT) {
      return ResolutionResult.providerAbsent(key, "CraftEngine is disabled or absent");
    }
    if (status == ProviderStatus.LOADING) {
      return ResolutionResult.providerLoading(key, "CraftEngine is loading or reloading");
    }
    // FAILED, or any other status not handled above, maps to provider-failed.
    return ResolutionResult.providerFailed(key, "CraftEngine adapter failed; awaiting successful reload");
  }

  @Override
  public synchronized Optional<String> identifyItemId(ItemStack itemStack) {
    // Cheap stack checks run before status(), so invalid stacks never trigger a reconcile.
    if (itemStack == null || itemStack.getType().isAir() || itemStack.getAmount() < 1 || status() != ProviderStatus.READY) {
      return Optional.empty();
    }
    try {
      String providerId = api.nativeId(itemStack);
      // Status is rechecked after the read, and ids not matching NATIVE_ID are dropped.
      return status() == ProviderStatus.READY
              && providerId != null
              && NATIVE_ID.matcher(providerId).matches()
          ? Optional.of(providerId)
          : Optional.empty();
    } catch (Exception | LinkageError e) {
      fail("reading native item ID", e);
      return Optional.empty();
    }
  }

  /**
   * Logs only on the transition into FAILED, so repeated failures produce one warning; a null
   * error logs just the operation.
   */
  private void fail(String operation, Throwable error) {
    boolean alreadyFailed = currentStatus == ProviderStatus.FAILED;
    currentStatus = ProviderStatus.FAILED;
    if (!alreadyFailed) {
      warningLogger.accept("CraftEngine provider (" + providerVersion + ") FAILED: " + operation
          + (error == null ? "" : " (" + error.getClass().getSimpleName() + ": " + error.getMessage() + ")"));
    }
  }
}
