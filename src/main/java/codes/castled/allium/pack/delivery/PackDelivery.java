/*
 * Delivers one core resource pack to players and tracks where that delivery stands. The pack comes
 * either from a configured URL, which can first be downloaded and hashed in the background, or
 * from an embedded HTTP server this class starts. enable() and reload() decide the mode and set
 * `hosted`. Only publishOffer() makes a pack sendable, by writing one immutable PackOffer. The
 * join, quit and status listeners and sendPendingOnline() read that snapshot, and `sentTo` records
 * which offer each player got. A `checkGeneration` counter is bumped whenever settings move, so a
 * background check started earlier cannot publish its result.
 */
package codes.castled.allium.pack.delivery;

import codes.castled.allium.PluginStart;
import codes.castled.allium.pack.ResourcePackSettings;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Sends the core resource pack to players, either from a configured URL (optionally
 * checked against the pack's SHA-1 first) or from Allium's own small HTTP server.
 *
 * <p>Players joining while Allium fetches and hashes the hosted copy wait, and
 * get the pack the moment the check passes.
 */
public final class PackDelivery implements Listener {

    /** Fixed pack UUID, so resending the pack replaces rather than stacks. */
    public static final UUID PACK_ID =
            UUID.nameUUIDFromBytes("allium:core-pack".getBytes(StandardCharsets.UTF_8));

    private final PluginStart plugin;
    /**
     * Replaced on every reload. send() reads its settings from the offer, so this copy drives
     * mode(), the send-or-skip decisions and the next publishOffer().
     */
    private volatile ResourcePackSettings settings;
    /** The core pack being delivered. */
    private volatile PackSource pack;
    /** SHA-1 of the current pack. */
    private volatile String sha1;
    /** The URL players are sent. */
    private volatile String activeUrl;
    /**
     * The servable snapshot: settings, url and hash published together as one volatile write
     * only when a pack becomes sendable. {@link #send} reads this, never the mutable fields -
     * a {@code reload()} naming a brand-new bad url must not push that url to the player who
     * joins in the window before the verification publishes the outcome.
     */
    private volatile PackOffer offer;
    /**
     * Bumped per verification cycle; a stale one's download result is ignored.
     */
    private volatile long checkGeneration;
    private final TaskScheduler scheduler;
    /**
     * Set to download in production; the package-private constructor lets another hasher be
     * injected.
     */
    private final HostedHasher hostedHasher;
    /**
     * When non-null, checks run here instead of on the lazily created checkPool.
     */
    private final @Nullable Executor checkExecutorOverride;

    /** Multi-pack API, when the server has it; otherwise the single-pack call is used. */
    private final @Nullable Method addResourcePack;
    /** Which pack a status event is about, when the server has multi-pack support. */
    private final @Nullable Method statusId;

    /** Self-host server, when that mode is active. */
    private @Nullable PackHttpServer httpServer;
    /**
     * Guards registerEvents so that enable() and reload() register this listener only once between
     * them.
     */
    private boolean listening;

    /** One verified snapshot a player can be sent, published atomically as a unit. */
    private record PackOffer(ResourcePackSettings settings, String url, String sha1, byte[] hash) {}

    /** Computes the SHA-1 of the file at a URL. */
    @FunctionalInterface
    interface HostedHasher {
        /**
         * The result is compared with equals against the pack's SHA-1, so it must use the same hex
         * form; download returns lowercase hex from HexFormat.
         */
        String sha1OfUrl(String url) throws IOException;
    }

    /** Where the hosted copy stands. */
    public enum Hosted {
        /** Nothing to send. */
        OFF,
        /** Fetching the hosted copy; joiners wait for the outcome. */
        VERIFYING,
        /** The hosted copy hashes the same as ours: players get that url. */
        VERIFIED,
        /** Verification is off: the user asserted the url serves this pack. */
        UNVERIFIED,
        /** The url serves some other file: players get NOTHING. */
        MISMATCH,
        /** The pack could not be checked or served: players get NOTHING. */
        UNREACHABLE,
    }

    /**
     * Chooses what onJoin does: send now, queue the player in `waiting`, or do nothing.
     */
    private volatile Hosted hosted = Hosted.OFF;
    /**
     * Human-readable reason for `hosted`, filled in on verification, bind failure or a full queue.
     */
    private volatile String hostedDetail = "";
    /** Set by {@link #disable()}; a completing fetch must not touch a dead server. */
    private volatile boolean closed;

    /** Joiners waiting for the hosted copy, by UUID so a quit player never gets the pack. */
    private final Set<UUID> waiting = ConcurrentHashMap.newKeySet();
    /** Who holds which pack, so a url change re-delivers only the now-stale players. */
    private final Map<UUID, PackOffer> sentTo = new ConcurrentHashMap<>();
    /** Latest client-reported status per player. */
    private final Map<UUID, String> lastStatus = new ConcurrentHashMap<>();
    /** Hosted-copy verification pool, reused across reloads. */
    private ThreadPoolExecutor checkPool;

    /**
     * Fails fast with a named NullPointerException when the generation or its core artifact is
     * null, before any field is set.
     */
    public PackDelivery(PluginStart plugin, PackGeneration generation) {
        this(plugin, Objects.requireNonNull(generation, "generation").settings(),
                Objects.requireNonNull(generation.coreArtifact(), "generation.coreArtifact"));
    }

    /**
     * Uses the real HTTP download as the hasher and leaves the check pool to be created on the
     * first check.
     */
    public PackDelivery(PluginStart plugin, ResourcePackSettings settings, PackSource pack) {
        this(plugin, settings, pack, PackDelivery::download, null);
    }

    /**
     * The offer is not set here, so nothing is sendable until enable() or reload() publishes one.
     */
    PackDelivery(PluginStart plugin, ResourcePackSettings settings, PackSource pack,
                 HostedHasher hostedHasher, @Nullable Executor checkExecutorOverride) {
        this.plugin = plugin;
        this.settings = settings;
        this.pack = pack;
        this.sha1 = pack.sha1();
        this.activeUrl = settings.url();
        this.scheduler = plugin.getScheduler();
        this.hostedHasher = Objects.requireNonNull(hostedHasher, "hostedHasher");
        this.checkExecutorOverride = checkExecutorOverride;

        // looked up reflectively; absent on servers without multi-pack support
        this.addResourcePack = method(Player.class, "addResourcePack",
                UUID.class, String.class, byte[].class, String.class, boolean.class);
        // Only resolves on servers whose status event carries a pack UUID; otherwise onStatus
        // falls back to `sentTo` membership.
        this.statusId = method(PlayerResourcePackStatusEvent.class, "getID");
    }

    /**
     * Returns null instead of throwing, so each caller picks the API by a null test.
     */
    private static @Nullable Method method(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Single-pack servers give each player one server pack, so sending ours replaces any other.
     */
    public boolean multiplePacks() {
        return addResourcePack != null;
    }

    /**
     * Registers for joins and sets up delivery: self-host, an unverified url, or a
     * background check of the hosted copy.
     */
    public void enable() {
        // With no URL and no self-host, nothing is registered and `hosted` stays OFF, so joins do
        // nothing.
        if (!settings.sendsUrl()) return;

        if (!listening) {
            plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
            listening = true;
        }
        // The null check lets this run where no Bukkit server exists; otherwise this reads the
        // server-wide resource pack setting.
        String owner = (Bukkit.getServer() == null) ? "" : Bukkit.getResourcePack();
        // The warning appears only on single-pack servers, where two owners would overwrite each
        // other per player.
        if (!multiplePacks() && owner != null && !owner.isBlank())
            plugin.logger().warning("This server version gives each player one server resource pack, so it needs exactly one delivery owner. "
                    + "server.properties also sets resource-pack, and Allium's pack replaces it for every player. "
                    + "Clear resource-pack in server.properties, or set resource-pack.owner to none.");

        if (settings.selfHost().enabled()) {
            applySelfHost(settings, pack, ignored -> {});
        } else {
            stopSelfHost();
            activeUrl = settings.url();
            // The offer is published before `hosted` turns UNVERIFIED, so a join that sees
            // UNVERIFIED always finds something to send.
            if (!settings.verifyHostedFile()) {
                publishOffer();
                hosted = Hosted.UNVERIFIED;
                plugin.logger().info("Sending Allium's resource pack from " + activeUrl
                        + " (SHA-1 " + sha1 + ", not verified: verify-hosted-file is off)" + mode() + ".");
                return;
            }
            // Verification runs off-thread; joiners queue in `waiting` until the outcome arrives
            // on the server thread.
            startCheck(ignored -> {});
        }
    }

    /** Kicks the hosted-file verification in the background; waiting joiners get the outcome. */
    private void startCheck(Consumer<String> consumer) {
        // Set before the task is queued, so any player joining from now on waits rather than
        // getting nothing.
        hosted = Hosted.VERIFYING;
        Executor executor = checkExecutorOverride;
        if (executor == null) {
            // Created once and reused by later reloads; disable() shuts it down.
            if (checkPool == null) checkPool = scheduler.boundedPool("Allium-PackCheck", 1, 8);
            executor = checkPool;
        }
        // The generation, URL and hash are captured now, so the task checks exactly this snapshot.
        // For example, enable() starts generation 1 and a reload that restarts the check reaches
        // 3; the generation-1 task then sees 1 != 3 and drops its result.
        long generation = ++checkGeneration;
        String url = activeUrl;
        String expectedSha1 = sha1;
        try {
            executor.execute(() -> verifyHostedFile(generation, url, expectedSha1, consumer));
        } catch (RejectedExecutionException e) {
            // A rejected task never runs, so the failure is recorded here, and joiners see
            // UNREACHABLE and get nothing.
            hosted = Hosted.UNREACHABLE;
            hostedDetail = "resource pack verification queue is busy; retry /allium reload";
            plugin.logger().warning("Not sending Allium's resource pack: " + hostedDetail + ".");
            consumer.accept("Not sending the resource pack: " + hostedDetail + ".");
        }
    }

    /** Applies a regenerated snapshot to players, creating, replacing or clearing the pack. */
    public void reload(PackGeneration generation, Consumer<String> consumer) {
        Objects.requireNonNull(generation, "nextGeneration");
        // With no artifact there is no hash to offer: self-hosting stops and `hosted` goes OFF, so
        // new joins are ignored.
        if (generation.coreArtifact() == null) {
            checkGeneration++;
            offer = null;
            stopSelfHost();
            activeUrl = "";
            hosted = Hosted.OFF;
            consumer.accept("No core resource pack artifact is available for standalone delivery.");
            return;
        }
        reload(generation.settings(), generation.coreArtifact(), consumer);
    }

    /**
     * Applies new settings to already-connected players: send, resend or clear, exactly
     * like {@code enable()} would have at startup. Repeatable.
     */
    public void reload(ResourcePackSettings settings, PackSource pack, Consumer<String> consumer) {
        // Captured before any change, so the code below can tell whether players now hold a stale
        // URL.
        String previousUrl = activeUrl;

        // cancel anything in flight and drop the old offer before settings or pack move,
        // so no join is sent the old url or hash.
        // publishOffer() is the single success point; every other outcome leaves none.
        checkGeneration++;
        // From here until a new publish, send() sees null and sends nothing, so no join gets the
        // old URL or hash.
        offer = null;
        this.settings = settings;
        this.pack = pack;
        // For example, pack hash X is replaced by Y: every player's recorded X offer is dropped,
        // so sendPendingOnline resends Y to everyone.
        if (!pack.sha1().equals(sha1)) sentTo.clear(); // players hold a snapshot retired with the old hash
        sha1 = pack.sha1();

        // Turning delivery off sends players nothing new.
        if (!settings.sendsUrl()) {
            stopSelfHost();
            activeUrl = "";
            hosted = Hosted.OFF;
            consumer.accept("Neither resource-pack.standalone.url nor standalone.self-host is enabled; Allium sends no pack until one is configured.");
            return;
        }

        // Covers a reload that turns delivery on when enable() returned early.
        if (!listening) {
            plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
            listening = true;
        }

        if (settings.selfHost().enabled()) {
            applySelfHost(settings, pack, consumer);
            // players told a different url need the pack again
            if (!Objects.equals(previousUrl, activeUrl)) sentTo.clear();
            // applySelfHost sets VERIFIED only when the bind succeeded; on failure no one is sent
            // anything.
            if (hosted == Hosted.VERIFIED) sendPendingOnline();
            return;
        }

        stopSelfHost();
        // A URL with verification off is sendable at once, so online players are brought up to
        // date right away.
        activeUrl = settings.url();
        // an unchanged url keeps sentTo, so players already holding this pack don't download it again
        if (!Objects.equals(previousUrl, activeUrl)) sentTo.clear();
        if (!settings.verifyHostedFile()) {
            publishOffer();
            hosted = Hosted.UNVERIFIED;
            consumer.accept("Sending " + activeUrl + " (SHA-1 " + sha1 + ") without checking it: verify-hosted-file is off.");
            // Players whose recorded offer still matches the new URL and hash are skipped.
            sendPendingOnline();
            return;
        }
        consumer.accept("Checking the hosted resource pack at " + activeUrl + "...");
        // Online players are not sent anything until the check publishes VERIFIED.
        startCheck(consumer);
    }

    /**
     * Binds a new server or reuses the running one, derives the public URL, then publishes the
     * offer as VERIFIED; any bind or setup failure leaves UNREACHABLE with an empty URL.
     */
    private void applySelfHost(ResourcePackSettings settings, PackSource pack,
                               Consumer<String> consumer) {
        // cancel an in-flight check so it cannot publish the old hosted url after this bind succeeds
        checkGeneration++;
        ResourcePackSettings.SelfHost selfHost = settings.selfHost();
        try {
            // Same bind host and port while running: the new pack is swapped in without closing
            // the socket.
            if (httpServer != null && httpServer.isRunning()
                    && httpServer.matchesBinding(selfHost.bindHost(), selfHost.port())) {
                // same port and bind: keep listening and serve the new pack
                httpServer.update(pack);
            } else {
                stopSelfHost();
                // The scheduler null test gives the HTTP server a null pool when no scheduler was
                // supplied.
                var httpPool = scheduler == null ? null
                        : scheduler.boundedPool("Allium-PackHttp", 2, 32);
                var server = new PackHttpServer(selfHost.bindHost(), selfHost.port(), pack, httpPool);
                server.start();
                httpServer = server;
            }
            String bukkitServerIp = (Bukkit.getServer() == null) ? "" : Bukkit.getIp();
            // The public URL comes from public-url or public-host when set; otherwise it is built
            // from the server's bind IP.
            activeUrl = httpServer.packUrl(selfHost.publicHost(), selfHost.publicUrl(), bukkitServerIp);
            // Publish comes before VERIFIED, as in enable(), so a join never sees VERIFIED without
            // an offer.
            publishOffer();
            hosted = Hosted.VERIFIED; // served by us - there is nothing to verify
            hostedDetail = "self-hosting at " + activeUrl + " (SHA-1 " + sha1 + ")";
            plugin.logger().info("Self-hosting Allium's resource pack on "
                    + selfHost.bindHost() + ":" + httpServer.port() + " -> " + activeUrl + " (SHA-1 " + sha1 + ")" + mode() + ".");
            // Hints only when neither public setting is set and the resolved host is loopback,
            // which remote clients cannot reach.
            if (selfHost.publicUrl().isEmpty() && selfHost.publicHost().isEmpty()
                    && "127.0.0.1".equals(httpServer.resolveHost(selfHost.publicHost(), bukkitServerIp)))
                plugin.logger().info("Self-host URL uses 127.0.0.1 (local testing only). For remote players, "
                        + "set resource-pack.standalone.self-host.public-host or public-url.");
            consumer.accept("Self-hosting Allium's resource pack at " + activeUrl + " (SHA-1 " + sha1 + ").");
        } catch (IOException | RuntimeException e) {
            // Any partly started server is stopped, so no stale listener keeps serving after a
            // failed rebind.
            stopSelfHost();
            activeUrl = "";
            hosted = Hosted.UNREACHABLE;
            hostedDetail = "could not bind self-host HTTP server on " + selfHost.bindHost() + ":" + selfHost.port() + " (" + e + ")";
            plugin.logger().severe("Not sending Allium's resource pack: " + hostedDetail + ".");
            consumer.accept("Not sending the resource pack: " + hostedDetail + ".");
        }
    }

    private void stopSelfHost() {
        // Nulling the field makes selfHostPort() report -1 and forces the next applySelfHost to
        // bind afresh.
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /** Delivers the verified copy to everyone waiting (or whose pending offer has gone stale). */
    private void sendPendingOnline() {
        // Without a server there are no players; `waiting` is left as it is.
        if (Bukkit.getServer() == null) return;
        // Read once, so every player in this pass is compared with the same snapshot.
        PackOffer current = offer;
        for (Player player : Bukkit.getOnlinePlayers()) {
            PackOffer previous = sentTo.get(player.getUniqueId());
            // A player is skipped only when not waiting and their recorded offer has the same URL
            // and hash. For example, recorded (A, X) against current (A, X) is skipped, while (A,
            // X) against (B, X) is resent.
            boolean alreadyCurrent =
                    !waiting.contains(player.getUniqueId()) && previous != null && current != null &&
                            previous.url().equals(current.url()) && previous.sha1().equals(current.sha1());
            if (alreadyCurrent) continue; // already holds this url and hash
            // On Folia, player actions must run on that player's region thread, so the send is
            // scheduled there.
            if (BukkitServerThread.isFolia()) {
                // Folia: send on the player's own thread
                sendOnPlayer(player, () -> send(player), 0);
            } else send(player);
        }
        // Everyone waiting was just handled, including players Folia sends later.
        waiting.clear();
    }

    /** The single publish point. Every sendable snapshot passes through here. */
    private void publishOffer() {
        // Settings, URL and hash are frozen together. A 40-character SHA-1 hex string parses to
        // the 20 raw bytes the client API takes; a non-hex string makes parseHex throw
        // IllegalArgumentException.
        offer = new PackOffer(settings, activeUrl, sha1, HexFormat.of().parseHex(sha1));
    }

    /** Runs the task on the player's thread, if they are still online. */
    private void sendOnPlayer(Player player, Runnable task, long delayTicks) {
        // The isOnline test drops tasks for a player who left before the task ran; the empty
        // runnable is the fallback passed to runFor.
        BukkitServerThread.runFor(plugin, scheduler, player,
                () -> {
                    if (player.isOnline()) task.run();
                },
                () -> {}, delayTicks);
    }

    /**
     * For example, a required pack on a single-pack server reads ", as the player's one server
     * pack, required".
     */
    private String mode() {
        return (multiplePacks()
                ? ", added by UUID " + PACK_ID + " beside any other packs"
                : ", as the player's one server pack")
                + (settings.required() ? ", required" : ", optional");
    }

    /**
     * Runs on the check executor; the slow download happens here, and only the outcome moves to
     * the server thread.
     */
    private void verifyHostedFile(long generation, String url, String expectedSha1, Consumer<String> consumer) {
        // Checked before downloading, so a cancelled or closed check skips the network entirely.
        if (closed || generation != checkGeneration) return;

        Hosted outcome;
        String outcomeDetail;
        try {
            String actual = hostedHasher.sha1OfUrl(url);
            // Checked again after the download, which may take up to the timeouts, during which a
            // reload or disable may have happened.
            if (closed || generation != checkGeneration) return;
            if (actual.equals(expectedSha1)) {
                outcome = Hosted.VERIFIED;
                outcomeDetail = "the hosted file matches (SHA-1 " + expectedSha1 + ")";
            } else {
                outcome = Hosted.MISMATCH;
                outcomeDetail = "the file at " + url + " has SHA-1 " + actual
                        + ", but Allium's bundled pack has SHA-1 " + expectedSha1
                        + ". Upload plugins/Allium/pack/allium-core-pack.zip there again; "
                        + "until then Allium sends nothing";
            }
        } catch (IOException | RuntimeException e) {
            // A stale check's failure is dropped too, so it cannot overwrite a newer outcome.
            if (closed || generation != checkGeneration) return;
            outcome = Hosted.UNREACHABLE;
            outcomeDetail = "could not download " + url + " (" + e + "); Allium sends nothing "
                          + "until a restart finds it";
        }

        // publish the outcome on the server thread
        final Hosted finalOutcome = outcome;
        final String finalDetail = outcomeDetail;
        scheduler.runOnServer(() -> {
            // The last generation check runs on the server thread, because a reload can slip in
            // between scheduling and running.
            if (closed || generation != checkGeneration) return;
            // Only a match publishes; a mismatch or failure leaves the offer null, which reload()
            // already set.
            if (finalOutcome == Hosted.VERIFIED) publishOffer();
            hosted = finalOutcome;
            hostedDetail = finalDetail;
            if (finalOutcome == Hosted.VERIFIED) {
                plugin.logger().info("Sending Allium's resource pack from " + url + ": " + finalDetail + mode() + ".");
                consumer.accept("The hosted resource pack matches; sending it.");
                sendPendingOnline();
            } else {
                plugin.logger().severe("Not sending Allium's resource pack: " + finalDetail + ".");
                consumer.accept("Not sending the resource pack: " + finalDetail + ".");
            }
            // On failure, waiting joiners are forgotten; they get nothing until a later reload
            // succeeds.
            waiting.clear();
        });
    }

    /**
     * Streams the body through SHA-1 without keeping it, so memory use stays at one buffer
     * whatever the file size.
     */
    private static String download(String url) throws IOException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        // 5 s to connect and 15 s per blocking read; the read limit is not a total time limit.
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        // ask for a fresh copy, not a cached one
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Allium resource pack check");
        try {
            int status = connection.getResponseCode();
            // Any status but 200 becomes an IOException, which the caller reports as UNREACHABLE.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status);
            var digest = MessageDigest.getInstance("SHA-1");
            long total = 0;
            try (var body = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                // A 64 KiB buffer; a slow server is bounded by the read timeout and a huge one by
                // the byte cap.
                for (int read; (read = body.read(buffer)) > 0;) {
                    total += read;
                    // cap the download so an endless body cannot run forever
                    if (total > MAX_HOSTED_BYTES)
                        throw new IOException("larger than " + MAX_HOSTED_BYTES + " bytes");
                    digest.update(buffer, 0, read);
                }
            }
            // Lowercase hex, the form compared against the pack's SHA-1.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 exists in every JRE
        } finally {
            // Runs on success and failure alike, so no connection stays open.
            connection.disconnect();
        }
    }

    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    private static final long MAX_HOSTED_BYTES = 256L * 1024 * 1024;

    /**
     * MONITOR runs after other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        switch (hosted) {
            // 50 ticks is about 2.5 seconds at the normal 20 ticks per second.
            case VERIFIED, UNVERIFIED ->
                    // give the client a moment to finish joining first
                    sendOnPlayer(player, () -> send(player), 50);
            // Queued by UUID; the outcome of the check or sendPendingOnline sends it.
            case VERIFYING -> waiting.add(player.getUniqueId());
            default -> { } // nothing valid to send until the next reload or restart
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the player from `waiting` keeps a finished check from trying them; dropping
        // them from `sentTo` means a rejoin is treated as a new player.
        UUID id = event.getPlayer().getUniqueId();
        waiting.remove(id);
        sentTo.remove(id);
    }

    /**
     * Sends the verified pack to {@code player} (under PACK_ID when multi-pack is
     * available, so resending replaces rather than stacking).
     */
    void send(Player player) {
        // one read = one consistent snapshot
        PackOffer offer = this.offer;
        // A null offer covers three cases: a check still running, a reload in progress, or a
        // failure.
        if (offer == null || offer.url() == null || offer.url().isBlank()) return; // nothing verified to send yet
        ResourcePackSettings settings = offer.settings();
        String url = offer.url();

        // A blank prompt becomes null, so the client shows its default text.
        String prompt = (settings.prompt() == null || settings.prompt().isBlank())
                ? null : TextFormatter.parse(settings.prompt()).toLegacy();

        try {
            // With multi-pack support the fixed PACK_ID makes a resend replace our earlier pack
            // instead of adding another.
            if (addResourcePack != null)
                addResourcePack.invoke(player, PACK_ID, url, offer.hash(), prompt, settings.required());
            else
                player.setResourcePack(url, offer.hash(), prompt, settings.required());
            // Recorded only after the call returned, so a failed send is retried by the next
            // sendPendingOnline.
            sentTo.put(player.getUniqueId(), offer);
            plugin.logger().debug("Sent Allium's resource pack to " + player.getName()
                    + " (" + url + ", SHA-1 " + offer.sha1() + ").");
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.logger().warning("Could not send Allium's resource pack to " + player.getName() + ": " + e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        // Null on servers without pack ids; then any status from a player we sent to counts as
        // ours.
        UUID id = packOf(event);
        PackOffer offer = this.offer;
        // With no live offer there is nothing to judge a refusal against, so nothing is logged or
        // kicked.
        if (offer == null) return;
        boolean ours = (id != null) ? id.equals(PACK_ID) : sentTo.containsKey(player.getUniqueId());
        if (!ours) return; // some other pack's answer

        String status = event.getStatus().name();
        // Stored before the switch, so lastStatus() reports failures as well as successes.
        lastStatus.put(player.getUniqueId(), status);
        // Matched on the enum name, so status constants missing from this server's version never
        // break compilation.
        switch (status) {
            case "ACCEPTED", "DOWNLOADED" ->
                    plugin.logger().debug(player.getName() + ": Allium's resource pack " + status + ".");
            case "SUCCESSFULLY_LOADED" ->
                    plugin.logger().info(player.getName() + " loaded Allium's resource pack.");
            default -> {
                // DECLINED or any failure status
                String reason = "DECLINED".equals(status) ? "declined" : "could not load (" + status + ")";
                // Only required packs kick; an optional refusal is only logged.
                if (offer.settings().required()) {
                    plugin.logger().info(player.getName() + " " + reason
                            + " Allium's required resource pack; kicking them.");
                    // kick on the player's own thread, and only if the refused offer is still the live one
                    String kickMessage = TextFormatter.parse(offer.settings().kickMessage()).toLegacy();
                    sendOnPlayer(player, () -> {
                        // Reference identity: a reload publishes a new record, so refusing a
                        // retired offer never kicks anyone.
                        if (this.offer == offer)
                            player.kickPlayer(kickMessage);
                    }, 0);
                } else {
                    plugin.logger().info(player.getName() + " " + reason + " Allium's resource pack;"
                            + " they keep the named vanilla items.");
                }
            }
        }
    }

    /** The pack a status event is about, or null without the multi-pack API. */
    private @Nullable UUID packOf(PlayerResourcePackStatusEvent event) {
        // Reflection errors also return null, so an odd event falls back to the `sentTo` test
        // instead of throwing.
        if (statusId == null) return null;
        try {
            return (UUID) statusId.invoke(event);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Where the hosted copy currently stands. */
    public Hosted hosted() {
        return hosted;
    }

    /**
     * Why the hosted copy stands where it does - the exact URL and SHA-1s when they
     * disagree, so the user can fix what is actually wrong.
     */
    public String hostedDetail() {
        return hostedDetail;
    }

    /** The client-reported status of {@code player}'s pack, if it answered yet. */
    public @Nullable String lastStatus(UUID player) {
        return lastStatus.get(player);
    }

    /** The URL players are sent. */
    public String activeUrl() {
        return activeUrl;
    }

    /** Bound self-host port, or -1 when Allium is not running the HTTP server. */
    public int selfHostPort() {
        // -1 also after a failed bind, because stopSelfHost nulls the server.
        return httpServer == null ? -1 : httpServer.port();
    }

    /** Stops self-hosting, then cancels pending work and forgets per-player state. */
    public void disable() {
        // Set first, so a check task, or its server-thread callback, that runs after this point
        // exits at its guard.
        closed = true;
        checkGeneration++; // cancels anything in flight from the last generation
        // Later sends and status events see no offer and do nothing.
        offer = null;
        // unregister Bukkit listeners
        HandlerList.unregisterAll(this);
        stopSelfHost();
        // shutdownNow also interrupts a running download; any late result is already ignored
        // because of `closed`.
        if (checkPool != null) checkPool.shutdownNow();
        waiting.clear();
        // After disable the class holds no per-player record of who was sent which offer.
        sentTo.clear();
    }
}
