/*
 * Tracks whether the Nexo item registry is usable, and resolves or identifies items through it
 * only while the state is READY. A NativeApi wraps every native call, so the package-private
 * constructor can drive the state machine with a substitute. Status starts at LOADING. initialize
 * registers the listener and then either marks the provider ABSENT or schedules one probe; after
 * that, lifecycle events and each status() call re-read the loading flag. Every transition through
 * invalidate bumps a generation counter and runs the callback, and createItem compares generations
 * to reject a build that straddled a reload.
 */
package codes.castled.allium.item.provider.nexo;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.NexoPreItemsLoadEvent;
import com.nexomc.nexo.items.ItemBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Readiness-gated Nexo adapter.
 *
 * <p>{@code NexoItems.loading} is read reflectively; its type, staticness and accessibility are
 * validated at runtime, and a mismatch makes the provider {@link ProviderStatus#FAILED}. Nexo's
 * lifecycle events drive the status:
 *
 * <ul>
 *   <li>{@code NexoPreItemsLoadEvent} → LOADING;
 *   <li>{@code NexoItemsLoadedEvent} → probe → READY/FAILED;
 *   <li>{@code PluginDisableEvent} (Nexo) → ABSENT (terminal).
 * </ul>
 *
 * Once probing is enabled, {@code status()} revalidates the live {@code loading} flag.
 */
public final class NexoProviderAdapter implements ItemProviderAdapter, Listener {

  public static final String PLUGIN_NAME = "Nexo";

  /**
   * Seam over the native calls. isLoading may throw a reflective exception, which refreshReadiness
   * turns into FAILED like any other native error.
   */
  interface NativeApi {
    boolean isLoading() throws ReflectiveOperationException;

    Set<String> itemNames();

    ItemStack build(String id); // may return null

    String identify(ItemStack stack);
  }

  private static final class PinnedApi implements NativeApi {
    /**
     * Cached after the first successful validation. If validation throws, it stays null, so the
     * next isLoading repeats the lookup.
     */
    private Field loading; // resolved & validated once

    @Override
    public boolean isLoading() throws ReflectiveOperationException {
      if (loading == null) {
        Field f = NexoItems.class.getDeclaredField("loading");
        // All three checks must pass before the field is cached. trySetAccessible returns false
        // rather than throwing when access is refused, so a refusal also ends in the
        // IllegalAccessException below.
        if (f.getType() != boolean.class
            || !Modifier.isStatic(f.getModifiers())
            || !f.trySetAccessible()) {
          throw new IllegalAccessException(
              "NexoItems.loading must be an accessible static boolean (pinned 1.29.1)");
        }
        loading = f;
      }
      // The receiver is null because the validation above guarantees a static field.
      return loading.getBoolean(null);
    }

    @Override
    public Set<String> itemNames() {
      return NexoItems.itemNames();
    }

    @Override
    public ItemStack build(String id) {
      ItemBuilder builder = NexoItems.itemFromId(id);
      // A null builder means Nexo has no such id; createItem maps the resulting null stack to an
      // unknown-id result.
      return builder == null ? null : builder.build();
    }

    @Override
    public String identify(ItemStack stack) {
      return NexoItems.idFromItem(stack);
    }
  }

  private final Plugin hostPlugin; // event-listener owner
  private final String providerVersion;
  private final Consumer<String> infoLogger;
  private final Consumer<String> warningLogger;
  private final Runnable invalidateCallback;
  private final NativeApi api;
  /**
   * Receives the initial probe task. The production form hands it to the server scheduler, and a
   * throw while scheduling marks the provider FAILED.
   */
  private final Consumer<Runnable> scheduleInitialCheck;
  /**
   * Stays null until initialize, and while null, status() skips the live enabled-plugin check.
   */
  private PluginManager pluginManager;

  private ProviderStatus currentStatus;
  /**
   * Until this is true, status() returns the stored state without re-reading the flag, so queries
   * before the first probe or Nexo event report LOADING.
   */
  private boolean probingEnabled; // set once a readiness probe may run
  /**
   * Incremented on every invalidate; createItem snapshots it before building to detect a state
   * change during the build.
   */
  private long generation;

  /** Production constructor: pinned reflective API, checks scheduled on the server scheduler. */
  public NexoProviderAdapter(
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
        new PinnedApi(),
        task -> hostPlugin.getServer().getScheduler().runTask(hostPlugin, task));
  }

  NexoProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback,
      NativeApi api,
      Consumer<Runnable> scheduleInitialCheck) {
    // Starting at LOADING means queries made before initialize or before the first probe report
    // loading rather than absent.
    this.currentStatus = ProviderStatus.LOADING;
    this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin");
    this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
    this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger");
    this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    this.invalidateCallback =
        Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback");
    this.api = Objects.requireNonNull(api, "api");
    this.scheduleInitialCheck =
        Objects.requireNonNull(scheduleInitialCheck, "scheduleInitialCheck");
  }

  /**
   * Not idempotent: repeated calls would re-register this listener and re-schedule the probe.
   */
  public synchronized void initialize(PluginManager pluginManager) {
    this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
    // Registration comes before the enabled check, so events fired before the scheduled probe runs
    // are still seen, and markDisabled's unregisterAll has something to remove.
    pluginManager.registerEvents(this, hostPlugin);
    if (!pluginManager.isPluginEnabled(PLUGIN_NAME)) {
      markDisabled();
      return;
    }
    // A single scheduled probe covers items Nexo may already have loaded before this listener.
    try {
      scheduleInitialCheck.accept(
          () -> {
            // The task runs later, outside initialize's lock, so it takes the monitor itself. A
            // disable that happened in between leaves ABSENT untouched.
            synchronized (NexoProviderAdapter.this) {
              if (currentStatus == ProviderStatus.ABSENT) {
                return;
              }
              probingEnabled = true;
              refreshReadiness();
            }
          });
    } catch (RuntimeException | LinkageError schedulingFailure) {
      // Without a scheduled probe nothing would move the provider out of LOADING until a Nexo
      // event arrived, so the failure is recorded as FAILED.
      fail("scheduling initial readiness check", schedulingFailure);
    }
  }

  /**
   * All state transitions come through here, so the callback runs on each one and in-flight
   * createItem calls see a new generation.
   */
  private void invalidate() {
    generation++;
    invalidateCallback.run();
  }

  /**
   * Reads the loading flag and the item registry: LOADING while Nexo loads, READY once the registry
   * is available, FAILED on any native API error.
   */
  private void refreshReadiness() {
    // ABSENT is terminal, so no probe may overwrite it.
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    try {
      if (api.isLoading()) {
        // Only a transition into LOADING invalidates; repeated polls while Nexo is still loading
        // leave the generation unchanged.
        if (currentStatus != ProviderStatus.LOADING) {
          currentStatus = ProviderStatus.LOADING;
          invalidate();
        }
        return;
      }
      // A null registry raises NullPointerException, which the catch below treats as a native
      // failure.
      Set<String> names = Objects.requireNonNull(api.itemNames(), "Nexo itemNames registry is null");
      // The log line appears only on the transition. Example: LOADING with 120 names logs "READY
      // (120 items)" once, and later polls while READY log nothing.
      if (currentStatus != ProviderStatus.READY) {
        currentStatus = ProviderStatus.READY;
        invalidate();
        infoLogger.accept(
            "Nexo provider (" + providerVersion + ") READY (" + names.size() + " items).");
      }
    } catch (ReflectiveOperationException
        | RuntimeException
        | LinkageError unexpectedNativeApiFailure) {
      fail("reading pinned 1.29.1 readiness flag/registry", unexpectedNativeApiFailure);
    }
  }

  private void fail(String operationName, Throwable cause) {
    // FAILED stops the status() probes. A later Nexo items-loaded event re-runs refreshReadiness
    // and can move it on, and a disable makes it ABSENT.
    currentStatus = ProviderStatus.FAILED;
    invalidate();
    warningLogger.accept(
        "Nexo provider ("
            + providerVersion
            + ") FAILED "
            + operationName
            + ": "
            + cause.getClass().getSimpleName()
            + ": "
            + cause.getMessage());
  }

  /**
   * LOWEST runs before other handlers of the pre-load event, so the status is already LOADING when
   * they run.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public synchronized void onNexoPreItemsLoad(NexoPreItemsLoadEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    probingEnabled = true;
    currentStatus = ProviderStatus.LOADING;
    invalidate();
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public synchronized void onNexoItemsLoaded(NexoItemsLoadedEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    probingEnabled = true;
    // Invalidates before probing even if the probe ends in the same state, because a reload may
    // have changed the registry contents.
    invalidate();
    refreshReadiness();
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPluginDisable(PluginDisableEvent event) {
    // Disables of other plugins are ignored; only the plugin named by PLUGIN_NAME matters.
    if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
      markDisabled();
    }
  }

  /** Marks the provider ABSENT and unregisters this listener. */
  public synchronized void markDisabled() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    currentStatus = ProviderStatus.ABSENT;
    invalidate();
    // Unregistering stops all further events; together with the early return, this keeps ABSENT
    // final.
    HandlerList.unregisterAll(this);
    warningLogger.accept("Nexo was disabled; provider is ABSENT.");
  }

  @Override
  public String providerName() {
    return "nexo";
  }

  @Override
  public synchronized ProviderStatus status() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return currentStatus; // terminal
    }
    // Polling the plugin manager catches a Nexo disable even when the disable event did not reach
    // this listener.
    if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) {
      markDisabled();
    }
    // markDisabled above may have just set ABSENT, so the state is checked again before
    // re-probing.
    if (currentStatus != ProviderStatus.ABSENT
        && currentStatus != ProviderStatus.FAILED
        && probingEnabled) {
      // Recheck the live loading flag on every status query.
      refreshReadiness();
    }
    return currentStatus;
  }

  @Override
  public boolean hasAuthoritativeNativeIdCheck() {
    return true;
  }

  /**
   * Only non-READY states map to a result; reaching here with READY is a caller error and throws.
   */
  private ResolutionResult unavailable(ProviderKey key, ProviderStatus status) {
    return switch (status) {
      case ABSENT -> ResolutionResult.providerAbsent(key, "Nexo is not installed or enabled");
      case LOADING ->
          ResolutionResult.providerLoading(
              key, "Nexo is loading or reloading its item registry");
      case FAILED ->
          ResolutionResult.providerFailed(key, "Nexo provider is FAILED; see its lifecycle diagnostic");
      case READY -> throw new IllegalArgumentException("READY is available");
    };
  }

  @Override
  public synchronized ResolutionResult createItem(String itemId) {
    ProviderKey key = ProviderKey.of(providerName(), itemId);
    // status() may re-probe the live flag here, so a reload already in progress is reported before
    // any build.
    ProviderStatus status = status();
    if (status != ProviderStatus.READY) {
      return unavailable(key, status);
    }
    // The trimmed id is used for the native lookup and the message, while the key keeps the id as
    // given.
    String normalizedId = itemId.trim();
    long startedGeneration = generation;
    try {
      ItemStack stack = api.build(normalizedId);
      // Re-reading status after the build re-probes the flag, so a reload that began during the
      // build returns that state instead of the stack.
      ProviderStatus postBuildStatus = status();
      if (postBuildStatus != ProviderStatus.READY) {
        return unavailable(key, postBuildStatus);
      }
      // A reload during the build invalidates the result.
      if (startedGeneration != generation) {
        // Example: generation is 4 at the start, then pre-load and loaded events during the build
        // raise it to 6 while status ends READY again; the mismatch still reports loading.
        return ResolutionResult.providerLoading(
            key, "Nexo registry changed while building; retry resolution");
      }
      if (stack == null || stack.getType().isAir()) {
        return ResolutionResult.unknownId(
            key, "Unknown or empty Nexo item ID: '" + normalizedId + "'");
      }
      // The result is a clone, so callers can change it without touching the stack the native API
      // returned.
      return ResolutionResult.resolved(key, stack.clone());
    } catch (RuntimeException | LinkageError unexpectedNativeApiFailure) {
      // A native throw makes the provider FAILED, and the caller gets the same result as a FAILED
      // status.
      fail("building '" + normalizedId + "'", unexpectedNativeApiFailure);
      return unavailable(key, ProviderStatus.FAILED);
    }
  }

  @Override
  public synchronized Optional<String> identifyItemId(ItemStack stack) {
    // Null and air stacks are rejected before status(), so they never trigger a probe.
    if (stack == null || stack.getType().isAir()) {
      return Optional.empty();
    }
    if (status() != ProviderStatus.READY) {
      return Optional.empty();
    }
    try {
      String id = api.identify(stack);
      // A null or blank id from the native API counts as not a Nexo item.
      return id == null || id.isBlank() ? Optional.empty() : Optional.of(id);
    } catch (RuntimeException | LinkageError unexpectedNativeApiFailure) {
      fail("identifying native item", unexpectedNativeApiFailure);
      return Optional.empty();
    }
  }
}
