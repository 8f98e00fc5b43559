/*
 * Adapts the Oraxen item plugin to the item-provider interface, tracking whether its item registry
 * can be used and gating item creation and identification on that state. Status moves among
 * LOADING, READY, FAILED and ABSENT. status() rechecks the registry through NativeApi on every
 * call, the items-loaded event forces a recheck, and a disable event or a plugin that is no longer
 * enabled makes ABSENT final. Every state change bumps a generation counter and runs the
 * invalidation callback, which createItem uses to discard builds that overlapped a change.
 * initialize must run once before events or plugin-enabled checks take effect, and all mutable
 * state is guarded by the instance monitor.
 */
package codes.castled.allium.item.provider.oraxen;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.items.ItemBuilder;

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

/** Oraxen-specific adapter implementation. */
public final class OraxenProviderAdapter implements ItemProviderAdapter, Listener {

    /**
     * Matched against disable events and isPluginEnabled, and used in every diagnostic and
     * resolution message.
     */
    public static final String PLUGIN_NAME = "Oraxen";

    private final Plugin hostPlugin; private final String providerVersion;
    private final Consumer<String> infoLogger; private final Consumer<String> warningLogger;
    /**
     * Either the PinnedApi built for the version or any substitute handed to the package-private
     * constructor.
     */
    private final Runnable invalidateCallback; private final NativeApi api;
    /**
     * pluginManager stays null until initialize, so status() skips the enabled check before then.
     * generation counts invalidate() calls, and only createItem reads it.
     */
    private PluginManager pluginManager; private ProviderStatus currentStatus = ProviderStatus.LOADING; private long generation;

    /** Internal boundary over the native Oraxen calls. */
    interface NativeApi {
        /**
         * registryInitialized throws when the registry field layout cannot be verified;
         * refreshReadiness turns that into FAILED.
         */
        boolean registryInitialized() throws ReflectiveOperationException; Set<String> itemNames();
        ItemStack build(String nativeItemId); String identify(ItemStack stack);
    }

    /** Direct Oraxen API boundary. All reflective registry access is delegated to OraxenRegistryProbe. */
    private static final class PinnedApi implements NativeApi {
        private final boolean snapshotRegistry; private OraxenRegistryProbe probe;
        /**
         * Only the exact trimmed version "1.220.1" selects the snapshot-record layout; every other
         * version string is read with the static-map layout.
         */
        private PinnedApi(String version) { this.snapshotRegistry = version.trim().equals("1.220.1"); }
        @Override public boolean registryInitialized() throws ReflectiveOperationException {
            // The probe is created lazily on the first readiness check. If its constructor throws,
            // probe stays null, so a later check repeats the schema verification.
            if (probe == null) probe = new OraxenRegistryProbe(OraxenItems.class, snapshotRegistry);
            return probe.published();
        }
        @Override public Set<String> itemNames() { return OraxenItems.getNames(); }
        /**
         * An unknown id yields a null builder, which maps to a null stack; createItem reports that
         * as an unknown id.
         */
        @Override public ItemStack build(String itemId) { ItemBuilder builder = OraxenItems.getItemById(itemId); return builder == null ? null : builder.build(); }
        @Override public String identify(ItemStack stack) { return OraxenItems.getIdByItem(stack); }
    }

    public OraxenProviderAdapter(Plugin hostPlugin, String providerVersion, Consumer<String> infoLogger,
                                 Consumer<String> warningLogger, Runnable reloadInvalidateCallback) {
        this(hostPlugin, providerVersion, infoLogger, warningLogger, reloadInvalidateCallback, new PinnedApi(providerVersion));
    }

    /**
     * Package-private overload that accepts any NativeApi; every argument is required non-null.
     */
    OraxenProviderAdapter(Plugin hostPlugin, String providerVersion, Consumer<String> infoLogger,
                          Consumer<String> warningLogger, Runnable reloadInvalidateCallback, NativeApi api) {
        this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin"); this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
        this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger"); this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
        this.invalidateCallback = Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback"); this.api = Objects.requireNonNull(api, "api");
    }

    /** Registers this listener and takes an initial status reading. */
    public synchronized void initialize(PluginManager pluginManager) {
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        // Once registered, load and disable events reach this adapter.
        pluginManager.registerEvents(this, hostPlugin);
        // Takes the first reading, which may log READY or move straight to ABSENT when the plugin
        // is not enabled.
        status();
    }

    /**
     * All status changes pass through here, so the callback and the generation counter always
     * advance together.
     */
    private void invalidate() { generation++; invalidateCallback.run(); }
    private void refreshReadiness(boolean loadEvent) {
        try {
            boolean initialized = api.registryInitialized();
            if (!initialized) {
                // After a load event, an uninitialized registry is contradictory, so the status
                // becomes FAILED rather than LOADING.
                if (loadEvent) { fail("completing item load", new IllegalStateException("OraxenItemsLoadedEvent fired without an initialized registry")); return; }
                // Invalidates only on an actual transition into LOADING, so repeated polls while
                // loading do not re-run the callback.
                if (currentStatus != ProviderStatus.LOADING) { currentStatus = ProviderStatus.LOADING; invalidate(); }
                return;
            }
            // A null name set raises NullPointerException, which the catch below turns into
            // FAILED; the set size is used only for the READY log line.
            Set<String> names = Objects.requireNonNull(api.itemNames(), "Oraxen getNames registry is null");
            // Entering READY invalidates and logs once.
            if (currentStatus != ProviderStatus.READY) {
                currentStatus = ProviderStatus.READY; invalidate(); infoLogger.accept("Oraxen provider (" + providerVersion + ") READY (" + names.size() + " items).");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // LinkageError is caught too, so missing or changed Oraxen classes leave the provider
            // FAILED instead of escaping to callers.
            fail("reading verified " + providerVersion + " readiness/registry", ex);
        }
    }

    private void fail(String operation, Throwable ex) {
        // FAILED sticks for status(), which no longer refreshes it; only a later items-loaded
        // event rechecks the registry.
        currentStatus = ProviderStatus.FAILED; invalidate();
        warningLogger.accept("Oraxen provider (" + providerVersion + ") FAILED " + operation + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onOraxenItemsLoaded(OraxenItemsLoadedEvent ignored) {
        // Once ABSENT, later load events are ignored.
        if (currentStatus == ProviderStatus.ABSENT) return;
        // Invalidates even when the status will stay READY, because a reload can change which
        // items exist.
        invalidate(); refreshReadiness(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) { if (PLUGIN_NAME.equals(event.getPlugin().getName())) markDisabled(); }

    public synchronized void markDisabled() {
        if (currentStatus == ProviderStatus.ABSENT) return;
        // Unregistering stops further events, and no path leaves ABSENT afterwards.
        currentStatus = ProviderStatus.ABSENT; invalidate(); HandlerList.unregisterAll(this); warningLogger.accept("Oraxen was disabled; provider is ABSENT.");
    }

    @Override public String providerName() { return "oraxen"; }
    @Override public boolean hasAuthoritativeNativeIdCheck() { return true; }

    @Override public synchronized ProviderStatus status() {
        if (currentStatus == ProviderStatus.ABSENT) return currentStatus;
        // The enabled check runs before any registry read, so a disabled plugin reports ABSENT
        // without touching Oraxen.
        if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) markDisabled();
        // FAILED is returned as it is, without a recheck.
        if (currentStatus != ProviderStatus.ABSENT && currentStatus != ProviderStatus.FAILED) refreshReadiness(false);
        return currentStatus;
    }

    private ResolutionResult unavailable(ProviderKey key, ProviderStatus status) {
        return switch (status) {
            case ABSENT -> ResolutionResult.providerAbsent(key, PLUGIN_NAME + " is not installed or enabled");
            case LOADING -> ResolutionResult.providerLoading(key, PLUGIN_NAME + " item registry has not initialized");
            case FAILED -> ResolutionResult.providerFailed(key, PLUGIN_NAME + " provider is FAILED; see its lifecycle diagnostic");
            // Both callers check for READY first, so only non-READY statuses are expected here.
            case READY -> throw new IllegalArgumentException("READY is available");
        };
    }

    @Override public synchronized ResolutionResult createItem(String itemId) {
        ProviderKey key = ProviderKey.of(providerName(), itemId); ProviderStatus status = status();
        if (status != ProviderStatus.READY) return unavailable(key, status);
        // Snapshot of the invalidation count before calling into Oraxen.
        long before = generation;
        try {
            ItemStack stack = api.build(itemId.trim());
            // Status is read again after building, because the build may have run while the
            // registry or plugin state changed.
            ProviderStatus after = status(); if (after != ProviderStatus.READY) return unavailable(key, after);
            // Catches an invalidation that still left the status READY, such as a load event
            // handled in between, which the status check alone would miss.
            if (before != generation) return ResolutionResult.providerLoading(key, PLUGIN_NAME + " registry changed while building; retry resolution");
            // A null or air stack means the id is unknown to Oraxen.
            if (stack == null || stack.getType().isAir()) return ResolutionResult.unknownId(key, "Unknown or empty Oraxen item ID: '" + itemId.trim() + "'");
            // Returns a clone so the caller owns its own copy of the stack.
            return ResolutionResult.resolved(key, stack.clone());
        } catch (RuntimeException | LinkageError ex) { fail("building '" + itemId.trim() + "'", ex); return unavailable(key, ProviderStatus.FAILED); }
    }

    @Override public synchronized Optional<String> identifyItemId(ItemStack stack) {
        // Null or air stacks and any non-READY status return empty without calling Oraxen.
        if (stack == null || stack.getType().isAir() || status() != ProviderStatus.READY) return Optional.empty();
        // A null or blank id counts as not an Oraxen item.
        try { String id = api.identify(stack); return id == null || id.isBlank() ? Optional.empty() : Optional.of(id); }
        catch (RuntimeException | LinkageError ex) { fail("identifying native item", ex); return Optional.empty(); }
    }
}
