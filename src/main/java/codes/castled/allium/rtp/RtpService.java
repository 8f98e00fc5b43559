/*
 * Carries random teleport requests from commands, signs, portals, first join and respawn through a
 * chain of hops between the sender's and the target's owning threads. The steps are a permission
 * check, location resolution, authorization (permissions, cooldown, price), begin, an optional
 * payment reservation, and then the search and teleport. The rtp.yml settings and a per-location
 * cache of pre-verified spots travel together in one volatile Configuration. Every asynchronous
 * step compares the Configuration it captured with the current one and stops quietly once enable,
 * reload, an edit or disable has replaced it. The searching map holds at most one Run per player
 * UUID, and active(), endSearch() and the paid-action callbacks all treat that entry as ownership
 * of the run.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidActionOutcome;
import codes.castled.allium.economy.PaidActionResult;
import codes.castled.allium.economy.PaidActionService;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.spawn.SpawnRespawnPolicy;
import codes.castled.allium.spawn.SpawnRespawnResolver;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.TeleportService;
import codes.castled.allium.teleport.TeleportSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Chunk;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.jetbrains.annotations.Nullable;

/** Owns random-teleport requests, cooldowns, safe location reservation, and cache lifecycle. */
public final class RtpService implements Listener {
    public static final String PERMISSION = "allium.rtp";
    public static final String PERMISSION_OTHERS = "allium.rtp.others";
    public static final String PERMISSION_SET = "allium.settpr";
    /**
     * A prefix, not a full node: authorize() appends the resolved location name, so a location
     * named afk needs allium.rtp.location.afk when per-location permissions are on.
     */
    public static final String PERMISSION_LOCATION = "allium.rtp.location.";
    public static final String PERMISSION_BIOME = "allium.rtp.biome";
    public static final String PERMISSION_FREE = "allium.rtp.bypass.cost";
    public static final String PERMISSION_PORTAL = "allium.rtp.portal";
    public static final String PERMISSION_PORTAL_USE = "allium.rtp.portal.use";
    static final String COMMAND = "rtp";
    static final String PORTAL_COMMAND = "rtpportal";
    /**
     * Used as the delay for runOnServerLater in hold(), so each destination chunk keeps its plugin
     * ticket for 60,000 ms after a destination is found.
     */
    static final long HOLD_MILLIS = 60_000L;
    /** The closed set of accepted `/settpr <location> <key> [value]` keys. */
    static final List<String> SET_KEYS = List.of("center", "minrange", "maxrange", "shape",
            "miny", "maxy", "world", "remove");

    /** Published atomically so a load failure leaves the location set callers see untouched. */
    private record Configuration(RtpSettings settings, Map<String, CachedSpots> cache) {
        /**
         * Every new Configuration starts with an empty concurrent cache, so publishing one
         * discards all spots verified under the previous settings.
         */
        Configuration(RtpSettings settings) {
            this(settings, new ConcurrentHashMap<>());
        }
    }

    /** Pre-verified spots are replaced wholesale with the configuration that owns them. */
    private record CachedSpots(Deque<Location> spots, AtomicBoolean refilling) {
        /**
         * The deque is polled by player runs and appended by refill; the flag lets only one refill
         * chain work on a location at a time.
         */
        CachedSpots() {
            this(new ConcurrentLinkedDeque<>(), new AtomicBoolean());
        }
    }

    private final PluginStart plugin;
    /**
     * Read again at every step rather than captured, and a null result is treated everywhere as
     * the teleport service being unavailable.
     */
    private final Supplier<TeleportService> teleports;
    private final Path file;
    private final DestinationSafety safety = new DestinationSafety();
    private final RtpSearch search;
    /**
     * Volatile so callbacks on other threads see each publication; current() compares by identity,
     * which is how stale work is recognised.
     */
    private volatile Configuration configuration;
    /**
     * Keyed by target UUID. putIfAbsent in begin() admits one run per player, and the two-argument
     * remove in endSearch() clears only the run that owns the entry.
     */
    private final Map<UUID, Run> searching = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor io;
    private final PaidActionService paidActions;
    private final RtpPortals portals;
    /**
     * Set once by disable() and never cleared; current() reads it, so every in-flight step after
     * disable ends.
     */
    private volatile boolean closed;
    /**
     * Null until biomeKeys() first fills it; volatile so the computed list is visible to later
     * callers on other threads.
     */
    private volatile List<String> biomeKeys;

    /**
     * Builds collaborators only; configuration stays null until enable() publishes one, so
     * settings() and the request paths depend on enable() having run.
     */
    public RtpService(PluginStart plugin, Supplier<TeleportService> teleports) {
        this.plugin = plugin;
        this.teleports = teleports;
        file = plugin.getDataFolder().toPath().resolve("rtp.yml");
        search = new RtpSearch(plugin, safety, plugin::getProtectionService);
        // Payment work gets its own bounded pool from the plugin scheduler, and the
        // PaidActionService built next runs on that same executor.
        io = plugin.getScheduler().boundedPool("Allium-RTP-Payments", 1, 64);
        paidActions = new PaidActionService(plugin, io);
        portals = new RtpPortals(plugin, this);
    }


    /** The portal listener owned by this service. */
    public RtpPortals portals() {
        return portals;
    }

    /**
     * A missing rtp.yml is first copied from the bundled resource. Parsing happens before either
     * listener is registered, so a read or validation failure throws with no handlers installed.
     */
    public void enable() throws IOException, InvalidConfigurationException {
        if (!Files.exists(file)) {
            plugin.saveResource("rtp.yml", false);
        }
        configuration = new Configuration(RtpSettings.read(read()));
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        plugin.getServer().getPluginManager().registerEvents(portals, PluginStart.bukkitPlugin(plugin));
    }

    public void disable() {
        // Set first so any step already queued fails current() before the cache and the searching
        // map are cleared below.
        closed = true;
        paidActions.close();
        TeleportService service = teleports.get();
        if (service != null) {
            // Replaces the "rtp" cooldown provider that begin() installs with null.
            service.cooldownProvider("rtp", null);
        }
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(portals);
        portals.clear();
        // Runs still in flight then fail active(), and their endSearch() calls find nothing left
        // to remove.
        configuration.cache().clear();
        searching.clear();
    }

    /** Parses and validates a replacement without publishing any rtp.yml-derived state. */
    public ReloadCoordinator.Prepared prepareReload() throws IOException, InvalidConfigurationException {
        // Parsing and validation happen now and may throw; the prepared commit only swaps the
        // reference, under the same monitor as reload, set and edit.
        Configuration replacement = new Configuration(RtpSettings.read(read()));
        return ReloadCoordinator.Prepared.of(() -> {
            synchronized (this) {
                configuration = replacement;
            }
        });
    }

    /** Keeps the previous locations if rtp.yml is syntactically or semantically invalid. */
    public synchronized boolean reload() {
        try {
            // Only a parse that succeeds is published. It comes with an empty cache, and every
            // request or run that captured the old Configuration stops at its next current()
            // check.
            configuration = new Configuration(RtpSettings.read(read()));
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException e) {
            plugin.logger().warning("Invalid rtp.yml; the previous random teleport settings are kept: " + e.getMessage());
            return false;
        }
    }

    public RtpSettings settings() {
        return configuration.settings();
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // Checked before loading so an oversized file is never parsed; the limit is 1024 × 1024 =
        // 1,048,576 bytes.
        if (Files.size(file) > 1024 * 1024) {
            throw new IOException("rtp.yml exceeds 1 MiB");
        }
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.load(file.toFile());
        return configuration;
    }

    public void random(CommandSender sender, Player player, @Nullable String location) {
        random(sender, player, location, null);
    }

    /** Restricts the search to the given biomes when a set is passed. */
    public void random(CommandSender sender, Player player, @Nullable String location,
                       @Nullable Set<String> biomes) {
        random(sender, player, location, biomes, null, null);
    }

    /** Runs a sign's RTP at the sign's price while the sign stays valid. */
    public void useSign(Player player, @Nullable String location, Money price,
                        BooleanSupplier valid) {
        random(player, player, location, null, price, valid);
    }

    /**
     * Shared entry for commands and signs. The biome set is copied so later changes by the caller
     * cannot alter the request, and the current Configuration is captured so a reload during the
     * thread hops makes the request drop out.
     */
    private void random(CommandSender sender, Player player, @Nullable String location,
                        @Nullable Set<String> biomes, @Nullable Money signPrice,
                        @Nullable BooleanSupplier valid) {
        if (closed || teleports.get() == null) {
            send(sender, Messages.MODULE_DISABLED);
            return;
        }
        dispatchRequest(new Request(sender, player, location,
                biomes == null ? null : Set.copyOf(biomes), signPrice, valid, configuration, null,
                false));
    }

    /** Runs the shared RTP authorization/search path for an already typed portal activation. */
    void portal(Player player, RtpSettings.Portal portal) {
        // Unlike the command path, a portal activation returns silently when the service is closed
        // or teleports are unavailable.
        if (closed || teleports.get() == null) {
            return;
        }
        dispatchRequest(new Request(player, player, portal.location(), null, null, null,
                configuration, null, true));
    }

    /** Runs RTP unless disabled or unavailable, then runs the caller's declared deterministic fallback. */
    private void randomWithFallback(CommandSender sender, Player player, @Nullable String location,
                                    @Nullable Runnable fallback) {
        // When the service is closed or teleports are missing, the fallback runs at once with no
        // message; otherwise it travels with the request as onFailure.
        if (closed || teleports.get() == null) {
            if (fallback != null) {
                fallback.run();
            }
            return;
        }
        dispatchRequest(new Request(sender, player, location, null, null, null, configuration,
                fallback, false));
    }

    /**
     * Moves every sender-bound failure and permission query to the sender's owner, then moves
     * target-bound resolution/search to the target only after the sender has been authorized.
     */
    private void dispatchRequest(Request request) {
        CommandSender sender = request.actor();
        Player player = request.target();
        // Permission queries are made on the thread that owns the sender (console or the player's
        // region); only after this passes does the second hop move to the target's owner.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (!sender.hasPermission(request.permission())) {
                send(sender, Messages.NO_PERMISSION);
                // Every failure before the search runs the fallback, so join and respawn requests
                // still have their deterministic destination applied.
                runFallback(request.onFailure());
                return;
            }
            BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player,
                    () -> resolveForTarget(request));
        });
    }

    /** All related inputs travel together from command parsing to asynchronous search authorization. */
    private record Request(CommandSender actor, Player target, @Nullable String location,
            @Nullable Set<String> biomes, @Nullable Money signPrice,
            @Nullable BooleanSupplier valid, Configuration configuration,
            @Nullable Runnable onFailure, boolean portal) {
        /**
         * Reference equality: only the same object counts as self, so the console acting on a
         * player is never self.
         */
        boolean self() {return actor == target;}

        /**
         * For example, a portal activation needs allium.rtp.portal.use, /rtp on yourself needs
         * allium.rtp, and /rtp Bob from the console needs allium.rtp.others.
         */
        String permission() {
            return portal ? PERMISSION_PORTAL_USE
                    : self() ? PERMISSION : PERMISSION_OTHERS;
        }
    }

    /**
     * Runs on the target's owner because it reads the target's current world.
     */
    private void resolveForTarget(Request request) {
        // A reload, edit or disconnect since dispatch stops the request silently; no message or
        // fallback follows.
        if (!current(request.configuration()) || !samePlayer(request.target())) {
            return;
        }
        CommandSender sender = request.actor();
        RtpSettings current = request.configuration().settings();
        String requestedLocation = request.location();
        String worldName = request.target().getWorld().getName();
        // With no location name given, resolution starts from the name of the world the target is
        // standing in.
        Optional<RtpSettings.Resolved> resolved = resolve(current, requestedLocation, worldName);
        if (resolved.isEmpty()) {
            send(sender, Messages.RTP_UNKNOWN_LOCATION, "{location}",
                    requestedLocation == null ? current.defaultLocation() : requestedLocation);
            runFallback(request.onFailure());
            return;
        }
        RtpSettings.Resolved location = resolved.get();
        World world = plugin.getServer().getWorld(location.area().world());

        // A redirect is tried only when no location was named, so an explicit location in a
        // disabled world always fails. Example: no name given, resolution lands in disabled world
        // nether, and the redirect resolves to an enabled world, so the run continues there; if
        // the redirect is missing, unresolvable, unloaded or also disabled, the message names the
        // original world.
        if (world != null && current.disabled(world.getName())) {
            Optional<RtpSettings.Resolved> redirected =
                    requestedLocation == null && current.disabledWorldRedirect() != null
                            ? resolve(current, current.disabledWorldRedirect(), worldName)
                            : Optional.empty();
            World redirectedWorld = redirected.map(r -> plugin.getServer().getWorld(r.area().world()))
                    .orElse(null);
            if (redirectedWorld == null || current.disabled(redirectedWorld.getName())) {
                send(sender, Messages.RTP_DISABLED_WORLD, "{world}", world.getName());
                runFallback(request.onFailure());
                return;
            }
            location = redirected.get();
            world = redirectedWorld;
        }
        // Reached when resolution succeeded but names a world that is not loaded on this server.
        if (world == null) {
            send(sender, Messages.RTP_UNKNOWN_LOCATION, "{location}", location.name());
            runFallback(request.onFailure());
            return;
        }
        // Copied into effectively final locals so the lambda below can capture them.
        RtpSettings.Resolved resolvedLocation = location;
        World targetWorld = world;
        // Back to the sender's owner, because permissions and cooldowns are read through the
        // sender.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender,
                () -> authorize(request, resolvedLocation, targetWorld));
    }

    /** Only an authorized sender may consume shared cooldowns or reserve money. */
    private void authorize(Request request, RtpSettings.Resolved location, World world) {
        // A null service here ends the request silently, like a retired configuration.
        TeleportService service = teleports.get();
        if (!current(request.configuration()) || service == null) {
            return;
        }
        CommandSender sender = request.actor();
        Player player = request.target();
        RtpSettings current = request.configuration().settings();
        String locationPermission = PERMISSION_LOCATION + location.name();
        // Permission is checked again because it may have changed during the hops. The
        // per-location node applies to commands and signs but never to portal activations.
        if (!sender.hasPermission(request.permission())
                || !request.portal() && current.perLocationPermission()
                && !sender.hasPermission(locationPermission)) {
            send(sender, Messages.NO_PERMISSION);
            runFallback(request.onFailure());
            return;
        }
        // Portals skip the cooldown entirely; other requests read it through the sender for the
        // target's UUID.
        long remaining = request.portal() ? 0L :
                service.cooldownSeconds(sender, player.getUniqueId(), "rtp");
        if (remaining > 0) {
            send(sender, Messages.COOLDOWN_ACTIVE, "{time}", remaining + "s");
            runFallback(request.onFailure());
            return;
        }
        // Only a self teleport that is not from a portal and lacks the bypass permission pays the
        // location cost. A sign price is then added in every case, even when the bypass permission
        // zeroed the location cost.
        Money price = request.self() && !request.portal()
                && !sender.hasPermission(PERMISSION_FREE)
                ? current.costOf(location.area()) : new Money(0);
        if (request.signPrice() != null) {
            // Checks against the total limit by subtraction so the sum is never computed past the
            // bound. Example: location cost 100 leaves 999,999,999,999,999,900 for the sign; a
            // sign price of 999,999,999,999,999,950 is above that and is refused.
            if (request.signPrice().minor() > 1_000_000_000_000_000L - price.minor()) {
                send(sender, Messages.RTP_COST_UNAVAILABLE);
                runFallback(request.onFailure());
                return;
            }
            price = price.plus(request.signPrice());
        }
        // Each later sign check also requires the same Configuration and the actor's permissions,
        // through validSign().
        BooleanSupplier currentSignValid = request.valid() == null ? null
                : () -> validSign(request, locationPermission);
        Run run = new Run(sender, player, request.self(), location, world,
                request.configuration(), request.biomes(), price, currentSignValid,
                sender.hasPermission("allium.teleport.unsafe"), request.onFailure(),
                request.portal());
        // begin() touches the target's world access and the searching map, so it runs on the
        // target's owner.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> begin(run));
    }

    /** Rechecks the sign and the actor's permissions while the configuration is still current. */
    private boolean validSign(Request request, String locationPermission) {
        // A replaced configuration makes the sign invalid before the sign itself is consulted.
        if (!current(request.configuration())) {
            return false;
        }
        try {
            // Signs always act on their own user, so the self node allium.rtp is the one
            // rechecked, together with the location node when per-location permissions are on.
            return request.valid().getAsBoolean()
                    && request.actor().hasPermission(PERMISSION)
                    && (!request.configuration().settings().perLocationPermission()
                    || request.actor().hasPermission(locationPermission));
        } catch (RuntimeException e) {
            // A sign check that throws counts as invalid and is logged, so the exception never
            // reaches the teleport or payment path.
            plugin.logger().warning("Could not recheck the random teleport sign: " + e);
            return false;
        }
    }

    /** Cooldown and cost mediation need teleport infrastructure that may have retired meanwhile. */
    private void begin(Run run) {
        TeleportService service = teleports.get();
        Player player = run.target();
        // Silently ends if the configuration was replaced, the service retired, or the player
        // reconnected since authorize().
        if (!current(run.configuration()) || service == null || !samePlayer(player)) {
            return;
        }
        // World access is checked before the run claims the player's slot, so a denial leaves no
        // entry behind.
        if (!service.canEnterWorld(player, run.world())) {
            send(run.actor(), Messages.WORLD_ACCESS_DENIED, "{world}", run.world().getName());
            runFallback(run.onFailure());
            return;
        }
        // Registers cooldownMillis for the "rtp" key each time a run begins; disable() undoes the
        // registration.
        service.cooldownProvider("rtp", this::cooldownMillis);
        // A second request while one is searching gets RTP_BUSY and does not run its fallback.
        if (searching.putIfAbsent(player.getUniqueId(), run) != null) {
            send(run.actor(), Messages.RTP_BUSY);
            return;
        }
        // Free runs skip the economy entirely and start with no acknowledgement.
        if (run.price().minor() <= 0) {
            start(run, null);
            return;
        }
        if (!PaidWorkflowSupport.ready(plugin)) {
            // abandon() also removes the searching entry added just above, so a failed economy
            // check leaves the player free to retry.
            abandon(run, Messages.RTP_COST_UNAVAILABLE);
            return;
        }
        reserve(run);
    }

    /** One accepted search, tracked per target until it ends. */
    private record Run(CommandSender actor, Player target, boolean self,
            RtpSettings.Resolved where, World world, Configuration configuration,
            @Nullable Set<String> biomes, Money price, @Nullable BooleanSupplier valid,
            boolean unsafe, @Nullable Runnable onFailure, boolean portal) {}

    private static void runFallback(@Nullable Runnable fallback) {
        if (fallback != null) {
            fallback.run();
        }
    }

    private void reserve(Run run) {
        // Each reservation gets a fresh operation id, and its fingerprint binds the RTP tag, that
        // id, the target UUID and the price in minor units.
        UUID operation = UUID.randomUUID();
        String fingerprint = EconomyReservations.fingerprint("RTP", operation.toString(),
                run.target().getUniqueId().toString(),
                Long.toString(run.price().minor()));
        // The reservation remains wanted only while this run still owns its searching slot and,
        // for signs, the sign rechecks pass.
        BooleanSupplier stillValid = () -> active(run) && (run.valid() == null
                || run.valid().getAsBoolean());
        // Once the money is reserved, start() runs with an acknowledgement that carries the
        // teleport outcome back; the result callback later reports the final status.
        paidActions.execute(new PaidActionService.LiveRequest(EconomyReservations.Kind.RTP,
                operation, run.target(), run.price(), fingerprint,
                "Random teleport hold", stillValid,
                (token, acknowledgement) -> start(run, acknowledgement),
                result -> handlePaidResult(run, result), false));
    }

    private void handlePaidResult(Run run, PaidActionResult result) {
        // CAPTURED only informs the target, because start() has already ended the run; every other
        // status ends it here.
        switch (result.status()) {
            case CAPTURED -> send(run.target(), Messages.RTP_PAID, "{price}",
                    format(run.price()));
            case UNAVAILABLE -> abandon(run, Messages.RTP_COST_UNAVAILABLE);
            case BUSY -> abandon(run, Messages.ECO_BUSY);
            case INSUFFICIENT_FUNDS -> {
                // Unlike abandon(), these three report whenever the configuration is still
                // current, even if the run had already been removed.
                endSearch(run);
                if (current(run.configuration())) {
                    send(run.actor(), Messages.RTP_INSUFFICIENT_FUNDS, "{price}",
                            format(run.price()));
                }
            }
            case RESERVATION_REFUSED -> {
                endSearch(run);
                if (current(run.configuration())) {
                    EconomyRuntime.sendRefusal(plugin, run.actor(), result.detail());
                }
            }
            case UNKNOWN_RESERVE -> {
                endSearch(run);
                if (current(run.configuration()) && result.unknownOperationId() != null) {
                    send(run.actor(), Messages.ECO_UNKNOWN, "{operation}",
                            result.unknownOperationId().toString());
                }
            }
            case STORAGE_ERROR -> abandon(run, Messages.ECO_STORAGE);
            // These statuses end the run without any message.
            case RELEASED, RELEASE_DEFERRED, CAPTURE_DEFERRED -> endSearch(run);
        }
    }

    /** Ends the run and tells the actor why, if it was still searching. */
    private void abandon(Run run, Messages message) {
        // endSearch() returns true only when this run still held its slot, so a run already ended
        // by a quit or a completed search sends no second message.
        if (endSearch(run) && current(run.configuration())) {
            send(run.actor(), message);
        }
    }

    private String format(Money amount) {
        // Display settings are read from the plugin config on each call.
        return EconomyDisplay.read(plugin.getConfig()).format(amount);
    }

    /** Searches for a destination and teleports, reporting the outcome to the paid acknowledgement if any. */
    private void start(Run run, @Nullable Consumer<PaidActionOutcome> acknowledgement) {
        TeleportService service = teleports.get();
        // A run retired between reservation and start reports DISCONNECTED to the paid
        // acknowledgement and frees its slot.
        if (!active(run) || service == null) {
            endSearch(run);
            if (acknowledgement != null) {
                acknowledgement.accept(PaidActionOutcome.Interrupted.DISCONNECTED);
            }
            return;
        }
        Player player = run.target();
        CommandSender sender = run.actor();
        RtpSettings current = run.configuration().settings();
        send(player, Messages.RTP_SEARCHING, "{world}", run.world().getName());
        // When acting on someone else, the sender is also told where the target is being sent.
        if (!run.self()) {
            send(sender, Messages.RTP_SENT_OTHER, "{player}", player.getName(),
                    "{world}", run.world().getName());
        }
        // Safety rules come from the target and the unsafe flag captured in authorize().
        TeleportSettings actorSettings = service.safetyRulesFor(player, run.unsafe());
        // Biome-restricted runs bypass the cache, because refill() verifies spots with no biome
        // filter.
        CompletableFuture<Location> cachedCandidate = run.biomes() == null
                ? cached(run, actorSettings)
                : CompletableFuture.completedFuture(null);
        // A cache hit is used as it is; on a miss or a rejected spot, a full search runs with the
        // configured attempts and stops early once active(run) turns false.
        cachedCandidate.thenCompose(cached -> cached != null
                ? CompletableFuture.completedFuture(cached)
                : search.find(run.world(),
                run.where().area(), current, player, actorSettings,
                current.findAttempts(), run.biomes(), () -> active(run)))
                .whenComplete((found, failure) -> onRunOwner(run, () -> {
                    // Read before endSearch(), because endSearch() removes the entry that active()
                    // depends on.
                    boolean stillCurrent = active(run);
                    endSearch(run);
                    TeleportService currentService = teleports.get();
                    // A retired run, missing service, failed or empty search, or a sign that no
                    // longer passes all refuse the paid acknowledgement with "rtp_aborted". Only a
                    // still-current run that found nothing sends the not-found message and runs
                    // the fallback; a retired run or an invalid sign ends quietly.
                    if (!stillCurrent || currentService == null || failure != null
                            || found == null || run.valid() != null && !run.valid().getAsBoolean()) {
                        if (acknowledgement != null) {
                            acknowledgement.accept(PaidActionOutcome.refused("rtp_aborted"));
                        }
                        if (stillCurrent && (failure != null || found == null)) {
                            send(sender, Messages.RTP_NOT_FOUND, "{attempts}",
                                    Integer.toString(current.findAttempts()));
                            if (!run.self()) {
                                send(player, Messages.RTP_NOT_FOUND, "{attempts}",
                                        Integer.toString(current.findAttempts()));
                            }
                            runFallback(run.onFailure());
                        }
                        return;
                    }
                    // The destination chunk gets its ticket before the teleport is requested.
                    hold(found);
                    // The teleport's success flag becomes the paid outcome; free runs have no
                    // acknowledgement, so the flag is dropped.
                    Consumer<Boolean> outcome = success -> {
                        if (acknowledgement != null) {
                            acknowledgement.accept(PaidActionOutcome.of(success));
                        }
                    };
                    // Portal runs are forced by the console under "rtpportal". A self sign run
                    // uses the supplier form with the sign check, cloning the destination each
                    // time it is asked for. A plain self run teleports normally, and a run on
                    // another player is forced by the sender.
                    if (run.portal()) {
                        currentService.forceLocation(plugin.getServer().getConsoleSender(), player,
                                found, "rtpportal", outcome);
                    } else if (run.self() && run.valid() != null) {
                        currentService.teleport(player, found::clone, "rtp", run.valid(), outcome);
                    } else if (run.self()) {
                        currentService.teleport(player, found, "rtp", outcome);
                    } else {
                        currentService.forceLocation(sender, player, found, "rtp", outcome);
                    }
                    // After a run without biomes, this location's cache is topped up in the
                    // background.
                    if (run.biomes() == null) {
                        refill(run.where(), run.world(), run.configuration());
                    }
                }, acknowledgement));
    }

    /**
     * Reads settings() at call time, so the cooldown follows the current configuration. Negative
     * seconds become -1; for example 30 seconds becomes 30,000 ms.
     */
    private long cooldownMillis(Player player) {
        long seconds = settings().cooldownFor(player::hasPermission);
        return seconds < 0 ? -1 : seconds * 1000;
    }

    private Optional<RtpSettings.Resolved> resolve(RtpSettings current, @Nullable String requested,
            String worldName) {
        // A location only resolves to worlds that are loaded on this server.
        return current.resolve(requested, worldName, name -> plugin.getServer().getWorld(name) != null);
    }

    private CompletableFuture<Location> cached(Run run, TeleportSettings actorSettings) {
        CachedSpots cached = run.configuration().cache().get(run.where().name());
        // poll() removes the spot even when it is rejected below, so a bad cached spot is used at
        // most once.
        Location spot = cached == null ? null : cached.spots().poll();
        // A spot recorded against a different World object than the run's world is discarded.
        if (spot == null || spot.getWorld() != run.world()) {
            return CompletableFuture.completedFuture(null);
        }
        // The spot is checked again on its loaded column: it must pass the target's safety rules
        // and search.claimFree for the target, otherwise null sends the run to a full search.
        return search.inLoadedColumn(run.world(), spot.getBlockX(), spot.getBlockZ(),
                () -> active(run), () -> safety.safe(spot, actorSettings)
                && search.claimFree(run.target(), spot, run.configuration().settings())
                ? spot : null);
    }

    private void refill(RtpSettings.Resolved location, World world, Configuration generation) {
        TeleportService service = teleports.get();
        RtpSettings current = generation.settings();
        // A cache size of 0 turns caching off; a retired configuration never refills.
        if (service == null || current.cacheSize() == 0 || !current(generation)) {
            return;
        }
        CachedSpots cached = generation.cache()
                .computeIfAbsent(location.name(), ignored -> new CachedSpots());
        // Only the caller that flips the flag proceeds; a concurrent caller returns immediately,
        // leaving the chain to the first.
        if (!cached.refilling().compareAndSet(false, true)) {
            return;
        }
        // The size is checked after the flag is taken, and the flag is released when nothing needs
        // adding.
        if (cached.spots().size() >= current.cacheSize()) {
            cached.refilling().set(false);
            return;
        }
        // Cache searches use mover-independent rules and no player, which is why cached() applies
        // the player-specific checks when a spot is taken.
        TeleportSettings cacheRules = service.settings().forMover(false, false);
        search.find(world, location.area(), current, null, cacheRules,
                        current.findAttempts(), null, () -> current(generation))
                .whenComplete((found, failed) -> {
                    // Each spot found starts another refill, and the flag is released before that
                    // call so the next compareAndSet succeeds. Example: cache size 3 and an empty
                    // cache give three successful searches, then the fourth call sees size 3 and
                    // stops; a search that finds nothing or a replaced configuration also ends the
                    // chain.
                    boolean added = found != null && current(generation);
                    if (added) {
                        cached.spots().add(found);
                    }
                    cached.refilling().set(false);
                    if (added) {
                        refill(location, world, generation);
                    }
                });
    }

    /** A short ticket keeps the found destination loaded long enough for the teleport to arrive. */
    private void hold(Location location) {
        // No ticket is taken on Folia. Elsewhere, a failure to obtain or tick the chunk is ignored
        // so it never blocks the teleport.
        if (BukkitServerThread.isFolia()) {
            return;
        }
        try {
            Chunk chunk = location.getChunk();
            chunk.addPluginChunkTicket(plugin);
            // The ticket is removed after HOLD_MILLIS even if the teleport never happens.
            plugin.getScheduler().runOnServerLater(
                    () -> chunk.removePluginChunkTicket(plugin), HOLD_MILLIS);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs inline when already on the server thread, otherwise it is queued there.
     */
    private void onServer(Runnable action) {
        if (plugin.getScheduler().isServerThread()) {
            action.run();
        } else {
            plugin.getScheduler().runOnServer(action);
        }
    }

    /** Enable, reload, and disable retire a configuration generation before replacing it. */
    private boolean current(Configuration generation) {
        // Identity rather than equality: an equal but newly published Configuration still counts
        // as a different generation.
        return !closed && configuration == generation;
    }

    /**
     * On Folia, the UUID lookup must return this exact object, so a reconnect that created a new
     * Player counts as a different player; elsewhere, being online is enough.
     */
    private boolean samePlayer(Player player) {
        return BukkitServerThread.isFolia()
                ? plugin.getServer().getPlayer(player.getUniqueId()) == player
                : player.isOnline();
    }

    /** A connection can be replaced while an asynchronous search is in flight. */
    private boolean active(Run run) {
        // All three must hold: same generation, this run still in the player's slot, and the same
        // connection.
        return current(run.configuration())
                && searching.get(run.target().getUniqueId()) == run
                && samePlayer(run.target());
    }

    private boolean endSearch(Run run) {
        // The two-argument remove leaves a newer run for the same UUID untouched and reports
        // whether this run was removed.
        return searching.remove(run.target().getUniqueId(), run);
    }

    /**
     * Search finalization is an identity-owned lifecycle event. A run can disappear while it is
     * still queued for its player, so its effect and paid acknowledgement must not be fixed to the
     * player region captured before the race.
     */
    private void onRunOwner(Run run, Runnable action,
            @Nullable Consumer<PaidActionOutcome> acknowledgement) {
        // Without Folia, the server thread owns every player.
        if (!BukkitServerThread.isFolia()) {
            onServer(action);
            return;
        }
        // On Folia, the target's entity scheduler owns the player, and the action runs inline when
        // already on it.
        ServerThread owner = BukkitServerThread.entity(plugin, run.target());
        if (owner.isServerThread()) {
            action.run();
            return;
        }
        // Used when the task cannot run on the target's owner: it ends the run and tells the paid
        // acknowledgement RETIRED.
        Runnable retire = () -> {
            endSearch(run);
            if (acknowledgement != null) {
                acknowledgement.accept(PaidActionOutcome.Interrupted.RETIRED);
            }
        };
        try {
            // TaskHandle.NONE is treated as "not scheduled", and a scheduling exception is handled
            // the same way.
            if (plugin.getScheduler().runOn(owner, action, retire, 0) == TaskHandle.NONE) {
                retire.run();
            }
        } catch (RuntimeException e) {
            retire.run();
            plugin.logger().warning("Could not resume a random teleport: " + e);
        }
    }

    /**
     * MONITOR priority: the join is only observed, and any teleport is scheduled separately.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        var player = event.getPlayer();
        // The resolver decides whether this join schedules an RTP and what to use if it fails.
        var join = SpawnRespawnResolver
                .evaluateJoin(plugin, player, teleports.get(), this, null);
        if (join.decision().schedulesRtp()) {
            firstJoin(player, 0, join.decision().fallbackOnRtpFailure());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Only a run belonging to this exact Player object is ended, so a run started by a newer
        // connection with the same UUID survives.
        Player player = event.getPlayer();
        Run active = searching.get(player.getUniqueId());
        if (active != null && active.target() == player) {
            endSearch(active);
        }
    }

    /**
     * runFor is called with a 1000L delay. While the teleport service is not ready for the player,
     * the check repeats up to 20 more times (21 checks in total), after which it gives up without
     * running the fallback.
     */
    private void firstJoin(Player player, int attempts,
            SpawnRespawnPolicy.JoinTarget fallback) {
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
            TeleportService service = teleports.get();
            if (closed || service == null || !samePlayer(player)
                    || !settings().firstJoin() || jailed(player)) {
                return;
            }
            if (!service.ready(player.getUniqueId())) {
                if (attempts < 20) {
                    firstJoin(player, attempts + 1, fallback);
                }
                return;
            }
            Runnable fallbackTask = () -> executeJoinFallback(player, fallback);
            // The console acts here, so the request needs allium.rtp.others from the console, is
            // never self, and therefore carries no location cost.
            randomWithFallback(plugin.getServer().getConsoleSender(), player,
                    settings().firstJoinLocation(), fallbackTask);
        }, () -> {}, 1000L);
    }

    private void executeJoinFallback(Player player,
            SpawnRespawnPolicy.JoinTarget fallback) {
        // Conditions are checked again because the fallback runs after the whole RTP attempt.
        if (closed || !samePlayer(player) || jailed(player)) {
            return;
        }
        TeleportService service = teleports.get();
        if (service == null) {
            return;
        }
        Location target = SpawnRespawnResolver
                .resolveJoinFallbackLocation(plugin, player, fallback, service);
        if (target != null) {
            // The fallback destination is forced by the console under "spawn", and its outcome is
            // ignored.
            service.forceLocation(plugin.getServer().getConsoleSender(), player,
                    target, "spawn", ignored -> {});
        }
    }

    /**
     * MONITOR priority: respawn is observed, and the RTP is scheduled through runFor with a 250L
     * delay.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        var respawn = SpawnRespawnResolver
                .evaluateRespawn(plugin, event, teleports.get(), this, null);
        if (!respawn.decision().schedulesRtp()) {
            return;
        }
        Player player = event.getPlayer();
        var fallback = respawn.decision().fallbackOnRtpFailure();
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
            // The player must still be connected, alive and not jailed, and on-death RTP must
            // still be enabled when the task runs.
            if (!closed && samePlayer(player) && !player.isDead()
                    && !jailed(player) && settings().onDeath()) {
                Runnable fallbackTask = () -> executeRespawnFallback(player, fallback);
                randomWithFallback(plugin.getServer().getConsoleSender(), player,
                        settings().onDeathLocation(), fallbackTask);
            }
        }, () -> {}, 250L);
    }

    private void executeRespawnFallback(Player player,
            SpawnRespawnPolicy.RespawnTarget fallback) {
        // The same guards are checked again after the RTP attempt, including that the player has
        // not died in the meantime.
        if (closed || !samePlayer(player) || player.isDead() || jailed(player)) {
            return;
        }
        TeleportService service = teleports.get();
        if (service == null) {
            return;
        }
        Location target = SpawnRespawnResolver
                .resolveRespawnFallbackLocation(plugin, player, fallback, service);
        if (target != null) {
            service.forceLocation(plugin.getServer().getConsoleSender(), player,
                    target, "spawn", ignored -> {});
        }
    }

    /** Jailed players are never moved by the automatic join and respawn teleports. */
    private boolean jailed(Player player) {
        // Each link guards the next: a missing manager, a missing or disabled moderation module,
        // or no discipline service all mean not jailed.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation")
                instanceof ModerationModule moderation
                && moderation.isEnabled()
                && moderation.discipline() != null
                && moderation.discipline().jailed(player.getUniqueId());
    }

    /**
     * A console has no world of its own, so default resolution uses the server's first world.
     */
    public void info(CommandSender sender, @Nullable String requested) {
        RtpSettings current = settings();
        Optional<RtpSettings.Resolved> resolved = resolve(current, requested,
                sender instanceof Player player ? player.getWorld().getName()
                        : plugin.getServer().getWorlds().get(0).getName());
        if (resolved.isEmpty()) {
            send(sender, Messages.RTP_UNKNOWN_LOCATION, "{location}",
                    requested == null ? current.defaultLocation() : requested);
            return;
        }
        RtpSettings.Area area = resolved.get().area();
        World world = plugin.getServer().getWorld(area.world());
        Location border = world == null ? null : world.getWorldBorder().getCenter();
        // Center values are floored for display, so 100.5, -20.5 shows as "100, -21". Without a
        // configured center, the world border center is shown, or just "world border" when the
        // world is not loaded.
        String center = area.centerX() != null && area.centerZ() != null
                ? (long) Math.floor(area.centerX()) + ", " + (long) Math.floor(area.centerZ())
                : border == null ? "world border"
                : (long) Math.floor(border.getX()) + ", " + (long) Math.floor(border.getZ())
                + " (world border)";
        String maxRange = area.maxRange() != null
                ? number(area.maxRange()) : number(current.defaultMaxRange());
        String height = (area.minY() == null ? "auto" : area.minY().toString())
                + " to " + (area.maxY() == null ? "auto" : area.maxY().toString());
        send(sender, Messages.RTP_INFO, "{location}", resolved.get().name(),
                "{world}", area.world(),
                "{center}", center,
                "{min}", number(area.minRange()),
                "{max}", maxRange,
                "{shape}", area.shape().name().toLowerCase(Locale.ROOT),
                "{height}", height);
    }

    public void list(CommandSender sender) {
        RtpSettings current = settings();
        // The TreeSet sorts the names and merges a location name that matches an enabled world's
        // name.
        Set<String> names = new TreeSet<>(current.locations().keySet());
        for (World world : plugin.getServer().getWorlds()) {
            if (!current.disabled(world.getName())) {
                names.add(world.getName());
            }
        }
        send(sender, Messages.RTP_LOCATIONS, "{locations}", String.join(", ", names));
    }

    /**
     * The biome keys from the server's biome registry, without their namespace and without
     * `custom`. Computed once and cached.
     */
    public List<String> biomeKeys() {
        // Any LinkageError or RuntimeException while iterating the registry leaves the set empty,
        // and that empty list is cached too.
        List<String> cached = biomeKeys;
        if (cached != null) {
            return cached;
        }
        Set<String> keys = new TreeSet<>();
        try {
            for (Object biome : Registry.BIOME) {
                try {
                    if (biome instanceof Keyed keyed) {
                        // The path part of each namespaced key goes through RtpSettings.biomeKey
                        // before "custom" is excluded.
                        String key = RtpSettings.biomeKey(keyed.getKey().getKey());
                        if (!key.equals("custom")) {
                            keys.add(key);
                        }
                    }
                } catch (RuntimeException ignored) {
                    // An entry whose key cannot be read is skipped.
                }
            }
        } catch (LinkageError | RuntimeException e) {
            keys.clear();
        }
        cached = List.copyOf(keys);
        biomeKeys = cached;
        return cached;
    }

    /** Configured location names first, then enabled worlds that would use the world border. */
    public List<String> names() {
        RtpSettings current = settings();
        // Configured names come first in sorted order, then enabled worlds in server order that
        // are not already listed.
        List<String> names = new ArrayList<>(new TreeSet<>(current.locations().keySet()));
        for (World world : plugin.getServer().getWorlds()) {
            if (!current.disabled(world.getName()) && !names.contains(world.getName())) {
                names.add(world.getName());
            }
        }
        return names;
    }

    /** One location setting per command, e.g. /settpr afk center. */
    public synchronized void set(CommandSender sender, String[] args, Consumer<String> usage) {
        if (!sender.hasPermission(PERMISSION_SET)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Accepted forms are two or three words, for example afk center or afk maxrange 500.
        if (args.length < 2 || args.length > 3) {
            usage.accept("/settpr");
            return;
        }
        String location = args[0].toLowerCase(Locale.ROOT);
        String key = args[1].toLowerCase(Locale.ROOT);
        String value = args.length == 3 ? args[2] : null;
        // The location is lowercased before validation, so Afk and afk name the same entry.
        if (!RtpSettings.validName(location) || !SET_KEYS.contains(key)) {
            usage.accept("/settpr");
            return;
        }
        // center and remove take no value and every other key requires one; for example /settpr
        // afk maxrange replies with the usage "/settpr <location> maxrange <value>".
        boolean needsValue = !key.equals("center") && !key.equals("remove");
        if (needsValue != (value != null)) {
            usage.accept("/settpr <location> " + key + (needsValue ? " <value>" : ""));
            return;
        }
        if (key.equals("center") && !(sender instanceof Player)) {
            send(sender, Messages.PLAYER_ONLY);
            return;
        }
        String path = "locations." + location;
        try {
            YamlConfiguration yaml = read();
            if (key.equals("remove")) {
                if (!yaml.contains(path)) {
                    send(sender, Messages.RTP_UNKNOWN_LOCATION, "{location}", location);
                    return;
                }
                yaml.set(path, null);
            } else {
                // A new location takes the sender's world unless this command sets the world.
                if (!yaml.contains(path + ".world") && !key.equals("world")) {
                    // A console has no world, so the location name itself is written as the world
                    // name.
                    yaml.set(path + ".world", sender instanceof Player player
                            ? player.getWorld().getName() : location);
                }
                apply(yaml, path, key, value, sender);
            }
            // Validation runs before saving: if RtpSettings.read throws, the file and the
            // published configuration are both unchanged.
            RtpSettings prepared = RtpSettings.read(yaml);
            save(yaml);
            // The new Configuration has an empty cache, so spots cached for every location are
            // discarded.
            configuration = new Configuration(prepared);
            plugin.logger().info("Random teleport location " + location + " " + key
                    + (value == null ? "" : " " + value) + " set by " + sender.getName() + '.');
            if (key.equals("remove")) {
                send(sender, Messages.RTP_REMOVED, "{location}", location);
            } else {
                send(sender, Messages.RTP_SET, "{location}", location, "{key}", key,
                        "{value}", key.equals("center") ? describeCenter(yaml, path) : value);
            }
        } catch (IllegalArgumentException e) {
            // Carries the reason from parseNumber, apply or RtpSettings.read back to the operator.
            send(sender, Messages.RTP_INVALID_VALUE, "{reason}", String.valueOf(e.getMessage()));
        } catch (IOException | InvalidConfigurationException e) {
            send(sender, Messages.RTP_SAVE_FAILED, "{reason}", String.valueOf(e.getMessage()));
        }
    }

    /** Writes one /settpr setting into the loaded rtp.yml document. */
    private void apply(YamlConfiguration yaml, String path, String key, String value,
                       CommandSender sender) {
        // Throws IllegalArgumentException on a bad value, which set() reports before anything is
        // saved.
        switch (key) {
            case "center" -> {
                // The block the sender stands in, centred: an operator picks a spot, not numbers.
                Location at = ((Player) sender).getLocation();
                yaml.set(path + ".world", at.getWorld().getName());
                // Coordinates snap to the block center: x 12.7 becomes 12.5, and x -3.2 floors to
                // -4 and becomes -3.5.
                yaml.set(path + ".center.x", Math.floor(at.getX()) + 0.5D);
                yaml.set(path + ".center.z", Math.floor(at.getZ()) + 0.5D);
            }
            case "minrange" -> yaml.set(path + ".min-range", parseNumber(value, "min-range"));
            case "maxrange" -> yaml.set(path + ".max-range", parseNumber(value, "max-range"));
            case "shape" -> {
                String shape = value.toLowerCase(Locale.ROOT);
                if (!shape.equals("square") && !shape.equals("circle")) {
                    throw new IllegalArgumentException("shape must be square or circle");
                }
                yaml.set(path + ".shape", shape);
            }
            // "none" removes the key; any other value is floored, so 63.9 becomes 63 and -0.5
            // becomes -1.
            case "miny", "maxy" -> yaml.set(path + (key.equals("miny") ? ".min-y" : ".max-y"),
                    value.equalsIgnoreCase("none") ? null
                            : (int) Math.floor(parseNumber(value, key)));
            case "world" -> {
                World world = plugin.getServer().getWorld(value);
                if (world == null) {
                    throw new IllegalArgumentException("no world named " + value);
                }
                yaml.set(path + ".world", world.getName());
            }
            default -> throw new IllegalArgumentException("unknown setting " + key);
        }
    }

    /**
     * Accepts any finite double from -3.0E7 to 3.0E7 inclusive, so "1e3" gives 1000.0. Every
     * failure is rethrown as IllegalArgumentException that names the field.
     */
    static double parseNumber(String value, String field) {
        try {
            double number = Double.parseDouble(value);
            // Infinity and NaN parse without error, so they are rejected here with out-of-range values.
            if (!Double.isFinite(number) || number < -3.0E7
                    || number > 3.0E7) {
                throw new NumberFormatException();
            }
            return number;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be a number");
        }
    }

    /**
     * Reads back the values apply() just wrote, so the reply matches what will be saved.
     */
    private static String describeCenter(YamlConfiguration yaml, String path) {
        return (long) Math.floor(yaml.getDouble(path + ".center.x")) + ", "
                + (long) Math.floor(yaml.getDouble(path + ".center.z"))
                + " in " + yaml.getString(path + ".world");
    }

    /**
     * Applies a whole-document mutation to rtp.yml and publishes it only once the result has been
     * validated and written to disk.
     */
    synchronized <T> T edit(Function<YamlConfiguration, T> change) throws IOException, InvalidConfigurationException {
        // Follows the same read, change, validate, save, publish order as set(). An exception from
        // the change or from validation propagates before anything is written.
        YamlConfiguration yaml = read();
        T result = change.apply(yaml);
        RtpSettings prepared = RtpSettings.read(yaml);
        save(yaml);
        configuration = new Configuration(prepared);
        return result;
    }

    private void save(YamlConfiguration yaml) throws IOException {
        // The temporary file sits in the same directory so ATOMIC_MOVE can replace rtp.yml by a
        // rename within that directory.
        Path temporary = Files.createTempFile(file.getParent(), ".allium-rtp-", ".tmp");
        try {
            Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
            // One recovery copy of the previous file before it is replaced.
            Files.copy(file, file.resolveSibling("rtp.yml.before-edit"),
                    StandardCopyOption.REPLACE_EXISTING);
            // If the atomic move is not supported, Files.move throws and rtp.yml keeps its
            // previous contents.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Removes the temporary file when writing or moving failed; after a successful move
            // there is nothing left to delete.
            Files.deleteIfExists(temporary);
        }
    }

    private static String number(double value) {
        // Whole values print without a fraction, so 500.0 shows as "500" and 12.5 shows as "12.5".
        return value == Math.floor(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private void send(CommandSender sender, Messages message, String... tokens) {
        // Delivery hops to the recipient's owner thread, and a message to a player who has left or
        // reconnected is dropped.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (!(sender instanceof Player player) || samePlayer(player)) {
                plugin.getMessageManager().send(sender, message, tokens);
            }
        });
    }
}
