/*
 * Drives a once-only first-join sequence on player join: an announcement, placement at spawn and a
 * starter kit, plus an optional spawn teleport for returning players. onJoin reads the config and
 * resolves the join target, then passes ledger work to the io executor. runFirstJoinSteps records
 * or claims each step in OnboardingRepository and schedules world work back onto the server or the
 * player's owning thread. The completion callbacks submit more io that records success and calls
 * tryComplete. The active set blocks overlapping runs for one player and kitInFlight blocks
 * duplicate kit deliveries, while closed makes every queued stage give up after close.
 */
package codes.castled.allium.spawn;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.kit.KitService;
import codes.castled.allium.messaging.VanishSource;
import codes.castled.allium.moderation.DisciplineService;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.spawn.SpawnRespawnPolicy.JoinDecision;
import codes.castled.allium.spawn.SpawnRespawnPolicy.JoinTarget;
import codes.castled.allium.teleport.TeleportService;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

/** Runs once-only first-join spawn placement, kit delivery, and announcements. */
public final class OnboardingService implements Listener {
  /**
   * With the 250 ms delay, 20 retries wait roughly 5 seconds in total for teleport or kit
   * readiness before reporting failure.
   */
  private static final int MAX_READY_RETRIES = 20;
  private static final long RETRY_DELAY_MILLIS = 250L;

  private final PluginStart plugin;
  private final OnboardingRepository repository;
  private final TeleportService teleports;
  private final ExecutorService io;
  /**
   * True only for the pool built by the public constructor. close shuts down only that pool and
   * leaves an injected executor to its caller.
   */
  private final boolean ownsPool;
  /**
   * When set, these overrides take precedence over the module lookups in kits(), rtp() and
   * discipline().
   */
  private final @Nullable KitService kitsOverride;
  private final @Nullable RtpService rtpOverride;
  private final @Nullable DisciplineService disciplineOverride;
  /**
   * Holds the UUIDs whose onboarding database task is queued or running. A second join for the
   * same UUID is ignored while its UUID is here.
   */
  private final Set<UUID> active = ConcurrentHashMap.newKeySet();
  /**
   * Holds the UUIDs with a kit delivery in progress. It outlives the active entry, which is
   * removed before the delivery callback runs.
   */
  private final Set<UUID> kitInFlight = ConcurrentHashMap.newKeySet();
  private volatile boolean closed;

  public OnboardingService(
      PluginStart plugin, OnboardingRepository repository, TeleportService teleports) {
    this(
        plugin,
        repository,
        teleports,
        plugin.getScheduler().boundedPool("Allium-Onboarding", 1, 256),
        true,
        null,
        null,
        null);
  }

  /**
   * Takes an external executor and optional service overrides. ownsPool is false, so close never
   * shuts this executor down.
   */
  OnboardingService(
      PluginStart plugin,
      OnboardingRepository repository,
      TeleportService teleports,
      ExecutorService io,
      @Nullable KitService kitsOverride,
      @Nullable RtpService rtpOverride,
      @Nullable DisciplineService disciplineOverride) {
    this(
        plugin,
        repository,
        teleports,
        io,
        false,
        kitsOverride,
        rtpOverride,
        disciplineOverride);
  }

  private OnboardingService(
      PluginStart plugin,
      OnboardingRepository repository,
      TeleportService teleports,
      ExecutorService io,
      boolean ownsPool,
      @Nullable KitService kitsOverride,
      @Nullable RtpService rtpOverride,
      @Nullable DisciplineService disciplineOverride) {
    this.plugin = plugin;
    this.repository = repository;
    this.teleports = teleports;
    this.io = io;
    this.ownsPool = ownsPool;
    this.kitsOverride = kitsOverride;
    this.rtpOverride = rtpOverride;
    this.disciplineOverride = disciplineOverride;
  }

  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
  }

  public void close() {
    // closed is set first so tasks already queued or scheduled return early. Only then are the
    // listener, guard sets and owned pool torn down, with up to 5 seconds allowed before a forced
    // shutdown.
    closed = true;
    HandlerList.unregisterAll(this);
    active.clear();
    kitInFlight.clear();
    if (ownsPool) {
      io.shutdown();
      try {
        if (!io.awaitTermination(5L, TimeUnit.SECONDS)) {
          io.shutdownNow();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag that awaitTermination cleared, then forces the shutdown.
        Thread.currentThread().interrupt();
        io.shutdownNow();
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    if (closed) {
      return;
    }
    FileConfiguration config = plugin.getConfig();
    if (config == null) {
      return;
    }
    boolean announceEnabled =
        config.getBoolean("join-and-quit-messages.first-join.enabled", false);
    String format =
        config.getString(
            "join-and-quit-messages.first-join.format",
            "&dWelcome &f%name% &dto the server for the first time!");
    boolean firstJoinSpawn = config.getBoolean("teleport.first-join-spawn", false);
    boolean spawnOnJoin = config.getBoolean("teleport.spawn-on-join", false);
    String configuredKit = config.getString("kits.first-join-kit", "");
    boolean kitConfigured = configuredKit != null && !configuredKit.isBlank();
    // Nothing is enabled, so the join is ignored without resolving a target or touching the
    // database.
    if (!announceEnabled && !firstJoinSpawn && !spawnOnJoin && !kitConfigured) {
      return;
    }

    Player player = event.getPlayer();
    UUID playerId = player.getUniqueId();
    boolean firstJoin = !player.hasPlayedBefore();
    boolean vanished = isVanished(player);
    SpawnRespawnResolver.JoinResolution resolution =
        SpawnRespawnResolver.evaluateJoin(
            plugin, player, firstJoin, teleports, rtp(), discipline());
    // A jail target suppresses all onboarding and the returning-player spawn teleport.
    if (resolution.decision().primary() == JoinTarget.JAIL) {
      return;
    }
    // A returning player, with every first-join feature off, only gets the optional spawn-on-join
    // teleport, and the database is never touched.
    if (!firstJoin
        && !announceEnabled
        && !firstJoinSpawn
        && !kitConfigured) {
      if (spawnOnJoin) {
        runReturningSpawn(player, resolution);
      }
      return;
    }
    // add returns false if a run for this UUID is already in progress, so a quick rejoin does not
    // start a second one.
    if (!active.add(playerId)) {
      return;
    }
    // A returning player is resolved again as if on first join, so an unfinished onboarding
    // resumes with first-join placement and kit rules. The original resolution is kept for the
    // plain spawn-on-join teleport.
    final SpawnRespawnResolver.JoinResolution firstResolution =
        firstJoin
            ? resolution
            : SpawnRespawnResolver.evaluateJoin(plugin, player, true, teleports, rtp(), discipline());
    try {
      io.execute(
          () -> {
            try {
              if (closed) {
                active.remove(playerId);
                return;
              }
              OnboardingRepository.State state;
              if (firstJoin) {
                // Only a first join creates the ledger row. A returning player with no row gets no
                // onboarding, only the spawn teleport below.
                state = repository.begin(playerId);
              } else {
                Optional<OnboardingRepository.State> loaded = repository.load(playerId);
                if (loaded.isEmpty() || loaded.get().completed()) {
                  active.remove(playerId);
                  if (spawnOnJoin) {
                    // This runs on the io thread, so the teleport is sent back to the player's
                    // thread.
                    runOnPlayer(player, () -> runReturningSpawn(player, resolution), () -> {});
                  }
                  return;
                }
                state = loaded.get();
                if (spawnOnJoin) {
                  runOnPlayer(player, () -> runReturningSpawn(player, resolution), () -> {});
                }
              }
              // begin can return an already completed row, for example when the ledger already
              // holds one for this UUID.
              if (state.completed()) {
                active.remove(playerId);
                if (spawnOnJoin) {
                  runOnPlayer(player, () -> runReturningSpawn(player, resolution), () -> {});
                }
                return;
              }
              runFirstJoinSteps(
                  player, state, firstResolution, announceEnabled, format, vanished);
            } catch (SQLException | RuntimeException error) {
              active.remove(playerId);
              plugin
                  .logger()
                  .warning(
                      "First-join onboarding unavailable for "
                          + player.getName()
                          + ": "
                          + error.getMessage());
            }
          });
    } catch (RejectedExecutionException rejected) {
      // A full queue drops onboarding for this join and releases the guard, leaving the ledger
      // unchanged for a later join.
      active.remove(playerId);
      plugin
          .logger()
          .warning("First-join onboarding queue busy for " + player.getName());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    UUID playerId = event.getPlayer().getUniqueId();
    // Clears both guards so a rejoin can start again. Callbacks still in progress recheck the
    // player through samePlayer.
    active.remove(playerId);
    kitInFlight.remove(playerId);
  }

  private void runFirstJoinSteps(
      Player player,
      OnboardingRepository.State state,
      SpawnRespawnResolver.JoinResolution resolution,
      boolean announceEnabled,
      @Nullable String format,
      boolean vanished)
      throws SQLException {
    UUID playerId = player.getUniqueId();
    JoinDecision decision = resolution.decision();
    // The same flag feeds tryComplete, so a vanished join or a blank format never blocks
    // completion on the announcement.
    boolean wantAnnounce = announceEnabled && !vanished && format != null && !format.isBlank();
    // Only spawn targets count as placement. Any other target marks placement done at once, at the
    // else branch below.
    boolean wantPlacement =
        decision.primary() == JoinTarget.GROUP_SPAWN
            || decision.primary() == JoinTarget.DEFAULT_SPAWN;
    boolean wantKit = decision.grantsFirstJoinKit();

    // The announcement is claimed in the ledger before it is broadcast, so at most one broadcast
    // follows. The broadcast itself runs on the server thread after rechecking closed and the
    // player's identity.
    if (wantAnnounce && !state.announced() && repository.claimAnnounce(playerId)) {
      onServer(
          () -> {
            if (!closed && samePlayer(player)) {
              broadcastFirstJoin(player, format);
            }
          });
    }

    boolean placementPending = false;
    if (!state.placed()) {
      if (wantPlacement) {
        Location target = resolution.targetLocation(decision.primary());
        // A null location leaves placed_at at 0 and nothing pending. tryComplete then stops at the
        // placement check, and a later join retries.
        if (target != null) {
          placementPending = true;
          runOnPlayer(
              player,
              () ->
                  placeAtSpawn(
                      player,
                      target,
                      0,
                      placed -> {
                        // Only a successful teleport is recorded. A failure leaves placed_at at 0,
                        // so a later join tries again.
                        if (placed) {
                          submitIo(
                              () -> {
                                repository.markPlaced(playerId);
                                tryComplete(playerId, wantAnnounce, true, wantKit);
                              });
                        }
                      }),
              () -> {});
        }
      } else {
        // Placement is marked directly for non-spawn targets so the step never holds completion
        // back.
        repository.markPlaced(playerId);
      }
    }

    boolean kitPending = false;
    if (wantKit && !state.kitGranted()) {
      String kitName = decision.grantKit();
      KitService kits = kits();
      // kitInFlight.add stops a second delivery for the same player. When the kit name or
      // KitService is missing, the kit stays unrecorded and completion waits for a later join.
      if (kitName != null && kits != null && kitInFlight.add(playerId)) {
        kitPending = true;
        runOnPlayer(
            player,
            () ->
                deliverStarterKit(
                    player,
                    kits,
                    kitName,
                    0,
                    delivered -> {
                      // Cleared on both success and failure. The retired callback below also
                      // clears it when the player's thread cannot run the delivery.
                      kitInFlight.remove(playerId);
                      if (delivered) {
                        submitIo(
                            () -> {
                              repository.claimKit(playerId, kitName);
                              tryComplete(playerId, wantAnnounce, wantPlacement, true);
                            });
                      }
                    }),
            () -> {
              kitInFlight.remove(playerId);
            });
      }
    }

    // With no asynchronous step pending, completion is checked now; otherwise the placement and
    // kit callbacks check it. For example, with only the announcement wanted, claimAnnounce
    // succeeds, and tryComplete finds announced_at set and marks the row completed.
    if (!placementPending && !kitPending) {
      tryComplete(playerId, wantAnnounce, wantPlacement, wantKit);
    }
    // Released once the steps are scheduled, not when their callbacks finish.
    active.remove(playerId);
  }

  /**
   * Reloads the row and marks it completed only when every needed step has a positive timestamp.
   * If the two callbacks both get this far, markCompleted's conditional update records only the
   * first.
   */
  private void tryComplete(
      UUID playerId, boolean needAnnounce, boolean needPlacement, boolean needKit)
      throws SQLException {
    Optional<OnboardingRepository.State> loaded = repository.load(playerId);
    if (loaded.isEmpty() || loaded.get().completed()) {
      return;
    }
    OnboardingRepository.State state = loaded.get();
    if (needAnnounce && !state.announced()) {
      return;
    }
    if (needPlacement && !state.placed()) {
      return;
    }
    if (needKit && !state.kitGranted()) {
      return;
    }
    repository.markCompleted(playerId);
  }

  /**
   * Teleports a returning player to spawn without touching the ledger, and only for spawn targets.
   * The result is ignored.
   */
  private void runReturningSpawn(Player player, SpawnRespawnResolver.JoinResolution resolution) {
    if (closed || !samePlayer(player)) {
      return;
    }
    JoinTarget target = resolution.decision().primary();
    if (target != JoinTarget.GROUP_SPAWN && target != JoinTarget.DEFAULT_SPAWN) {
      return;
    }
    Location location = resolution.targetLocation(target);
    if (location != null) {
      placeAtSpawn(player, location, 0, success -> {});
    }
  }

  /**
   * Reschedules itself every RETRY_DELAY_MILLIS until teleports.ready is true. It reports false
   * once retries run out, the service is closed or the player has gone. forceLocation receives a
   * clone of the target and delivers the final result to onComplete.
   */
  private void placeAtSpawn(
      Player player, Location target, int attempt, Consumer<Boolean> onComplete) {
    if (closed || !samePlayer(player)) {
      onComplete.accept(false);
      return;
    }
    if (!teleports.ready(player.getUniqueId())) {
      if (attempt < MAX_READY_RETRIES) {
        BukkitServerThread.runFor(
            plugin,
            plugin.getScheduler(),
            player,
            () -> placeAtSpawn(player, target, attempt + 1, onComplete),
            () -> onComplete.accept(false),
            RETRY_DELAY_MILLIS);
      } else {
        onComplete.accept(false);
      }
      return;
    }
    teleports.forceLocation(
        plugin.getServer().getConsoleSender(),
        player,
        target.clone(),
        "spawn",
        onComplete);
  }

  /**
   * Uses the same retry loop as placeAtSpawn, but waits on KitService readiness and ends with
   * grantOnboardingKit, which reports the outcome.
   */
  private void deliverStarterKit(
      Player player,
      KitService kits,
      String kitName,
      int attempt,
      Consumer<Boolean> onComplete) {
    if (closed || !samePlayer(player)) {
      onComplete.accept(false);
      return;
    }
    if (!kits.readyForOnboarding(player)) {
      if (attempt < MAX_READY_RETRIES) {
        BukkitServerThread.runFor(
            plugin,
            plugin.getScheduler(),
            player,
            () -> deliverStarterKit(player, kits, kitName, attempt + 1, onComplete),
            () -> onComplete.accept(false),
            RETRY_DELAY_MILLIS);
      } else {
        onComplete.accept(false);
      }
      return;
    }
    kits.grantOnboardingKit(player, kitName, onComplete);
  }

  private void broadcastFirstJoin(Player joined, String format) {
    // An empty or null display name falls back to the account name.
    String displayName = joined.getDisplayName();
    if (displayName == null || displayName.isEmpty()) {
      displayName = joined.getName();
    }
    // The placeholders %name%, %player% and {player} all become the account name, and
    // %displayname% becomes the display name. For player Steve, "Hi %name%" becomes "Hi Steve".
    String resolved =
        format.replace("%name%", joined.getName())
            .replace("%player%", joined.getName())
            .replace("{player}", joined.getName())
            .replace("%displayname%", displayName);
    FormattedText text = TextFormatter.parse(resolved);
    Server server = plugin.getServer();
    if (server == null) {
      return;
    }
    // The formatted text goes to every online player and then to the console.
    for (Player player : server.getOnlinePlayers()) {
      TextSender.send(player, text);
    }
    if (server.getConsoleSender() != null) {
      TextSender.send(server.getConsoleSender(), text);
    }
  }

  /**
   * The metadata flag is checked first. The moderation module is consulted only when it is
   * present, enabled and has a moderation service.
   */
  private boolean isVanished(Player player) {
    if (VanishSource.METADATA.isVanished(player)) {
      return true;
    }
    ModuleManager manager = plugin.getModuleManager();
    return manager != null
        && manager.getModule("moderation") instanceof ModerationModule moderation
        && moderation.isEnabled()
        && moderation.moderation() != null
        && moderation.moderation().isVanished(player);
  }

  /**
   * Returns null when there is no override and the kits module is missing or disabled, which stops
   * kit delivery.
   */
  private @Nullable KitService kits() {
    if (kitsOverride != null) {
      return kitsOverride;
    }
    ModuleManager manager = plugin.getModuleManager();
    if (manager != null
        && manager.getModule("kits") instanceof KitsModule module
        && module.isEnabled()) {
      return module.kits();
    }
    return null;
  }

  private @Nullable RtpService rtp() {
    if (rtpOverride != null) {
      return rtpOverride;
    }
    ModuleManager manager = plugin.getModuleManager();
    if (manager != null
        && manager.getModule("rtp") instanceof RtpModule module
        && module.isEnabled()) {
      return module.rtp();
    }
    return null;
  }

  private @Nullable DisciplineService discipline() {
    if (disciplineOverride != null) {
      return disciplineOverride;
    }
    ModuleManager manager = plugin.getModuleManager();
    if (manager != null
        && manager.getModule("moderation") instanceof ModerationModule module
        && module.isEnabled()) {
      return module.discipline();
    }
    return null;
  }

  /**
   * True only while this exact Player object is online and is still the one the server maps to its
   * UUID. A handle from an earlier session is therefore rejected.
   */
  private boolean samePlayer(Player player) {
    Server server = plugin.getServer();
    if (server == null) {
      return false;
    }
    return player.isOnline() && server.getPlayer(player.getUniqueId()) == player;
  }

  /**
   * Runs inline when already on the server thread; otherwise it schedules the runnable there.
   */
  private void onServer(Runnable runnable) {
    if (plugin.getScheduler().isServerThread()) {
      runnable.run();
    } else {
      plugin.getScheduler().runOnServer(runnable);
    }
  }

  /**
   * On Folia, the runnable runs on the thread owning the player, inline if the caller is already
   * on it, and retired runs if it cannot. Elsewhere it goes to the server thread, and retired is
   * never called.
   */
  private void runOnPlayer(
      Player player, Runnable runnable, Runnable retired) {
    if (BukkitServerThread.isFolia()) {
      ServerThread owner = BukkitServerThread.entity(plugin, player);
      if (owner.isServerThread()) {
        runnable.run();
      } else {
        plugin.getScheduler().runOn(owner, runnable, retired, 0L);
      }
    } else {
      onServer(runnable);
    }
  }

  /**
   * Does nothing after close. Failures are logged and not rethrown.
   */
  private void submitIo(SqlWork work) {
    if (closed) {
      return;
    }
    try {
      io.execute(
          () -> {
            try {
              work.run();
            } catch (SQLException | RuntimeException error) {
              plugin
                  .logger()
                  .warning("Onboarding persistence update failed: " + error.getMessage());
            }
          });
    } catch (RejectedExecutionException rejected) {
      // Queue full; the update is dropped and logged.
      plugin.logger().warning("Onboarding persistence queue busy; update dropped");
    }
  }

  /**
   * Lets the io lambdas throw SQLException, which submitIo catches and logs.
   */
  @FunctionalInterface
  private interface SqlWork {
    void run() throws SQLException;
  }
}
