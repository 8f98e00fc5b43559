/*
 * Takes over public chat: incoming chat events are cancelled and re-sent as per-viewer renders
 * after channel, range, permission, ignore, filter and mention rules, and every render is recorded
 * in ChatHistory under a generated id. Each online player has a Session in the sessions map,
 * filled from ChatRepository on the io executor and applied back on that player's owning thread. A
 * repeating server task keeps display and tab names current in round-robin order and drains
 * replays, which blank a viewer's chat and resend history after deletions or a chat clear.
 * enable() must run first to register listeners and start the task. close() sets the closed flag
 * that turns late async callbacks into no-ops, then restores vanilla names.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.message.MessageSoundSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a listener in enable() and torn down in close(); every public entry point checks
 * settings or the closed flag first.
 */
public final class ChatService implements Listener, AutoCloseable {
    private final PluginStart plugin;
    private final ChatRepository repository;
    private final Executor io;
    /**
     * The Session object's identity matters: same() compares by reference, so when a rejoin
     * replaces the entry, callbacks bound to the old Session stop doing anything.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Round-robin work queue. refresh() polls each session and re-appends it at the tail, so a
     * session stays queued until it fails same() or quit() removes it.
     */
    private final Queue<Session> refresh = new ConcurrentLinkedQueue<>();
    /**
     * Used only on Folia: it marks sessions that already have a refresh hop scheduled on their
     * region thread, so a slow region never piles up duplicate hops.
     */
    private final Set<Session> refreshInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Pending chat clears or resends, keyed by viewer. While a viewer has an entry here, live
     * messages are not sent to them directly; the replay delivers them from history instead.
     */
    private final Map<UUID, Replay> replays = new ConcurrentHashMap<>();
    /**
     * Shared store of rendered lines. Ids from nextId() tag each message and are the keys that
     * deletions, replays and the packet guard use.
     */
    private final ChatHistory history = new ChatHistory(4096, 200, 900000L);
    /**
     * Guards both Discord maps below, which are plain non-concurrent collections.
     */
    private final Object discordLock = new Object();
    /**
     * Insertion-ordered set of Discord message ids already relayed inward, used to drop
     * duplicates. inbound() trims it to 4096 entries by evicting the oldest.
     */
    private final LinkedHashMap<String, Boolean> discordSeen = new LinkedHashMap<>();
    /**
     * Maps a Discord message id to the local history id, so discordDeleted() can find and delete
     * the relayed copy; capped at 4096 entries.
     */
    private final Map<String, String> discordLinks = new HashMap<>();
    private final ChatDecorations decorations;
    /**
     * Replaced as a whole on reload. Methods read the current snapshot and never change it in
     * place.
     */
    private volatile ChatSettings settings;
    /**
     * Set first in close(). Scheduled callbacks, tell() and the tick task all check it and return
     * early.
     */
    private volatile boolean closed;
    /**
     * True once the Paper chat hook is registered. legacyChat then steps aside so a message is
     * never handled twice.
     */
    private boolean paperChat;
    /**
     * NONE until enable() schedules the tick; close() cancels it.
     */
    private TaskHandle tick = TaskHandle.NONE;
    /**
     * Created only when a packetevents plugin is enabled; stays null otherwise.
     */
    private AutoCloseable packetMirror;
    /**
     * Stays NONE, a no-op relay, unless a relay is passed in or DiscordSRV is enabled when
     * enable() runs.
     */
    private ChatRelay relay = ChatRelay.NONE;
    /**
     * How long a state loaded during pre-login is trusted before the join
     * loads it again.
     */
    private static final long PRELOAD_TTL_MILLIS = 60_000L;
    /**
     * Bounds the preloaded map against a flood of pre-logins. Beyond this the
     * join simply loads normally, so the safety rail only ever costs latency.
     */
    private static final int MAX_PRELOADED = 1024;
    /**
     * ready is false when the values are a fallback built from the player's display name because
     * the profile has not loaded yet.
     */
    public record IdentitySnapshot(String display, String gradient, boolean ready) {
    }
    /**
     * loadedAt is wall-clock milliseconds; it is compared with PRELOAD_TTL_MILLIS at join and
     * during the pre-login sweep.
     */
    private record Preloaded(ChatRepository.State state, long loadedAt) {}
    /**
     * Profiles read during the asynchronous login window. Each entry is
     * consumed by its join event; {@link #PRELOAD_TTL_MILLIS} bounds how stale
     * a preloaded state may be before the join re-loads it.
     */
    private final Map<UUID, Preloaded> preloaded = new ConcurrentHashMap<>();
    /**
     * Source of a player's prefix, suffix, group and gradient colors. It is re-queried at most
     * once per second per session by refresh().
     */
    private final Function<Player, ChatDecorations.Value> decorQuery;
    /**
     * Drives gradient animation. The default is System::nanoTime, and GradientName.render steps
     * against that scale.
     */
    private final LongSupplier animationClock;
    /**
     * Keeps per-player filter state such as repeat and rate history. It is cleared per player on
     * quit and fully on close.
     */
    private final ChatFilterPolicy filterPolicy;
    public static final String PERM_URL = "allium.chat.url";
    public static final String PERM_FILTER_BYPASS = "allium.chat.filter.bypass";
    public static final String PERM_FILTER_ALERTS = "allium.chat.filter.alerts";
    public static final String PERM_QUESTION = "allium.chat.question";
    public static final String PERM_MENTION = "allium.chat.mention";
    public static final String PERM_IGNORE_EXEMPT = "allium.chat.ignoreexempt";
    public static final String RECEIVE_LOCAL = "allium.chat.receive.local";
    public static final String RECEIVE_SHOUT = "allium.chat.receive.shout";
    public static final String RECEIVE_QUESTION = "allium.chat.receive.question";
    public static final String RECEIVE_MENTION = "allium.chat.receive.mention";

    /**
     * Mutable per-player chat state. It is written from io callbacks, region threads and the main
     * thread, which is why most fields are volatile.
     */
    private static final class Session {
        final Player player;
        volatile String nickname;
        volatile String display;
        volatile GradientName gradient;
        /**
         * Stays empty until the profile loads, then holds the channel id that unlabeled chat goes
         * to.
         */
        volatile String write = "";
        volatile Set<String> reads = Set.of();
        /**
         * Set once by applyLoaded. Until then sending is refused and identity snapshots fall back
         * to display names.
         */
        volatile boolean ready;
        /**
         * Serializes repository writes for nickname and channel changes. It is taken with
         * compareAndSet and released in both the success and failure handlers.
         */
        final AtomicBoolean busy = new AtomicBoolean();
        /**
         * Zero means decorations must be queried again. applySettings resets it so the next
         * identitySnapshot or refresh reloads decorations under the new settings.
         */
        volatile long decorationsAt;
        volatile ChatDecorations.Value decor = ChatDecorations.Value.EMPTY;
        /**
         * Last names pushed to the player, so update() calls the setters only when something
         * changed. A null lastTab means the tab name is not overridden.
         */
        volatile String lastTab;
        volatile String lastDisplay;
        /**
         * {@link #whenIdentityReady} waiters for this exact session object.
         * Each callback re-checks session identity before running, so a stale
         * callback simply never fires.
         */
        final List<Runnable> readyCallbacks = new CopyOnWriteArrayList<>();

        Session(Player player) {
            this.player = player;
            // Seeded with the account name so placeholder() and snapshots have a value before the
            // profile loads.
            this.display = player.getName();
        }
    }

    /**
     * One viewer's clear or resend in progress. clear counts blank lines sent so far, sent holds
     * history ids already replayed, and dirty asks for a fresh resend once this one ends.
     * replayTick and deleteIds synchronize on the instance.
     */
    private static final class Replay {
        final Player player;
        final boolean clearing;
        int clear;
        boolean headerSent;
        final Set<String> sent = new HashSet<>();
        volatile boolean dirty;

        Replay(Player player, boolean clearing) {
            this.player = player;
            this.clearing = clearing;
        }
    }

    /**
     * A parsed fade or shifting gradient name, re-rendered each publish by
     * sampling from the animation clock. No filesystem or network work: a
     * gradient is a few interpolations per glyph.
     */
    private record GradientName(String text, int first, int last, boolean animated) {
        /**
         * With the default nanoTime clock, shift steps by 0.1 every 50 ms and wraps every second.
         * Example: clock 730_000_000 gives 730_000_000 / 50_000_000 = 14 (integer division), so
         * shift is 1.4. Non-animated names use shift 0.
         */
        FormattedText render(long clock) {
            double shift = animated ? Math.floorMod(clock, 1_000_000_000L) / 50_000_000L / 10.0 : 0.0;
            return TextFormatter.parse(text, (index, count) -> {
                // position runs from 0 at the first glyph to 1 at the last, plus shift, taken mod
                // 2. Values above 1 are mirrored, so colors ping-pong between first and last.
                // Example: 5 glyphs, index 3, shift 1.4 gives 0.75 + 1.4 = 2.15, so 0.15. Index 0
                // gives 1.4, mirrored to 0.6. A single glyph uses 0 to avoid dividing by zero.
                double position = ((count <= 1 ? 0.0 : (double) index / (count - 1)) + shift) % 2.0;
                if (position > 1.0) position = 2.0 - position;
                // Packs the three blended channels back into one 0xRRGGBB int.
                return (interpolate(first, last, position, 16) << 16)
                        | (interpolate(first, last, position, 8) << 8)
                        | interpolate(first, last, position, 0);
            });
        }

        /**
         * Blends one 8-bit channel selected by shift. Example: from 0x000000 to 0xFF0000 at t =
         * 0.5 with shift 16 gives 0 + 0.5 * 255 = 127.5, which rounds to 128.
         */
        private static int interpolate(int from, int to, double t, int shift) {
            int start = from >> shift & 0xff;
            return (int) Math.round(start + t * ((to >> shift & 0xff) - start));
        }
    }

    public ChatService(PluginStart plugin, ChatRepository repository, Executor io) {
        this(plugin, repository, io, null);
    }

    ChatService(PluginStart plugin, ChatRepository repository, Executor io, ChatRelay relay) {
        this(plugin, repository, io, relay, null, System::currentTimeMillis);
    }

    ChatService(PluginStart plugin, ChatRepository repository, Executor io, ChatRelay relay,
                Function<Player, ChatDecorations.Value> decorQuery) {
        this(plugin, repository, io, relay, decorQuery, System::currentTimeMillis);
    }

    ChatService(PluginStart plugin, ChatRepository repository, Executor io, ChatRelay relay,
                Function<Player, ChatDecorations.Value> decorQuery, LongSupplier clock) {
        this(plugin, repository, io, relay, decorQuery, clock, System::nanoTime);
    }

    /**
     * Every other constructor funnels here. A null relay keeps ChatRelay.NONE, a null decorQuery
     * uses ChatDecorations, and a null clock falls back to wall time for the filter policy.
     */
    ChatService(PluginStart plugin, ChatRepository repository, Executor io, ChatRelay relay,
                Function<Player, ChatDecorations.Value> decorQuery, LongSupplier clock,
                LongSupplier animationClock) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        // Settings come from the live config at construction; later changes arrive only through
        // reload() or prepareReload().
        this.settings = ChatSettings.read(plugin.getConfig());
        this.decorations = new ChatDecorations(plugin);
        this.decorQuery = decorQuery != null ? decorQuery : decorations::query;
        this.animationClock = animationClock;
        this.filterPolicy = new ChatFilterPolicy(clock != null ? clock : System::currentTimeMillis);
        if (relay != null) this.relay = relay;
    }

    /**
     * Order matters: the listener is registered before the Paper hook and before sessions exist.
     * installPaperInput throws IllegalStateException if the Paper event exists but its methods
     * don't resolve, which aborts the rest of enable().
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        paperChat = installPaperInput();
        installInteractiveGuard();
        try {
            if (plugin.getServer().getPluginManager().isPluginEnabled("packetevents")
                    || plugin.getServer().getPluginManager().isPluginEnabled("PacketEvents")) {
                packetMirror = new ChatPacketMirror(this);
            }
        } catch (LinkageError | RuntimeException exception) {
            plugin.logger().warning("Optional chat packet mirror unavailable; replay covers Allium-rendered history only.");
        }
        // Players already online when the service starts get sessions exactly as if they had just
        // joined; their profiles load asynchronously.
        for (Player player : plugin.getServer().getOnlinePlayers()) join(player);
        // Each run refreshes names, then drains replays. Returning false once closed stops the
        // repeating task.
        tick = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) return false;
            refresh();
            replayTick();
            return true;
        }, 50L, 50L);
        try {
            // The Discord relay is optional. Failing to link its classes only logs a warning and
            // leaves the previous relay in place.
            if (plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV")) {
                relay = new DiscordChatRelay(plugin, this);
            }
        } catch (LinkageError | RuntimeException exception) {
            plugin.logger().warning("Discord relay unavailable: " + exception.getMessage());
        }
    }

    /**
     * False after close even though the session map has not been touched yet.
     */
    public boolean ready(UUID id) {
        Session session = sessions.get(id);
        return !closed && session != null && session.ready;
    }

    public ChatHistory history() {
        return history;
    }

    public ChatSettings settings() {
        return settings;
    }

    /**
     * Both chat event handlers return before cancelling anything when this is false, so other chat
     * plugins see the event unchanged.
     */
    public boolean ownsChat() {
        return !closed && settings.enabled();
    }

    /**
     * Parsing happens when the reload is prepared; only the assignment and per-session effects are
     * deferred until the coordinator runs the returned action.
     */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        ChatSettings settings = ChatSettings.read(configuration);
        return ReloadCoordinator.Prepared.of(() -> applySettings(settings));
    }

    public void reload() {
        applySettings(ChatSettings.read(plugin.getConfig()));
    }

    /**
     * Resetting decorationsAt makes the next refresh re-query decorations (now - 0 is always at
     * least 1000). The stored write channel is not changed here; the player is only told that it
     * no longer exists.
     */
    private void applySettings(ChatSettings settings) {
        this.settings = settings;
        for (Session session : sessions.values()) {
            session.decorationsAt = 0L;
            if (!settings.channels().containsKey(session.write)) {
                tell(session.player, Messages.CHAT_WRITE_CHANNEL_REMOVED);
            }
        }
    }

    /**
     * Reads the joining player's profile during the asynchronous login window.
     * The cached state is applied on the server thread at join like a normal
     * load. Runs at MONITOR after enforcement: a rejected login never reaches
     * the repository.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void preLogin(AsyncPlayerPreLoginEvent event) {
        // Skipped for logins another listener refused, and after close.
        if (closed || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // Sweep out-of-window entries (joins that never arrived) so the map
        // keeps being trimmed instead of only refusing growth.
        long now = System.currentTimeMillis();
        // Uses the same time base as join(), so an entry at least 60 000 ms old is dropped here as
        // well as ignored at join.
        preloaded.entrySet().removeIf(entry -> now - entry.getValue().loadedAt() >= PRELOAD_TTL_MILLIS);
        // At the cap, new entries are not stored and the join does a normal asynchronous load.
        if (preloaded.size() >= MAX_PRELOADED) return;
        try {
            // repository.load runs right on the async login thread. Any exception leaves no entry,
            // and join falls back to load().
            preloaded.put(event.getUniqueId(), new Preloaded(repository.load(event.getUniqueId()),
                    System.currentTimeMillis()));
        } catch (Exception ignored) {
            // The join falls back to the normal bounded load.
        }
    }

    /**
     * LOWEST makes this run before join listeners at higher priorities, so the session exists when
     * they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void joined(PlayerJoinEvent event) {
        join(event.getPlayer());
    }

    /**
     * The new Session replaces any earlier one before loading starts, so same() already rejects
     * the old object's pending callbacks. Decorations are queried here, which leaves decorationsAt
     * non-zero so applyLoaded won't query them again.
     */
    private void join(Player player) {
        Session session = new Session(player);
        sessions.put(player.getUniqueId(), session);
        refresh.add(session);
        session.decor = decorQuery.apply(player);
        session.decorationsAt = System.currentTimeMillis();
        // remove() means a preloaded state is used at most once. A stale one is discarded and a
        // fresh load with attempt 0 runs instead.
        Preloaded preloaded = this.preloaded.remove(player.getUniqueId());
        if (preloaded != null && System.currentTimeMillis() - preloaded.loadedAt() < PRELOAD_TTL_MILLIS) {
            applyLoaded(session, preloaded.state());
            return;
        }
        load(session, 0);
    }

    /**
     * An empty stored write channel is treated as a first-time profile: it writes to the default
     * channel and picks up every channel the player has an autojoin read permission for. The
     * default channel is always added to reads.
     */
    private void applyLoaded(Session session, ChatRepository.State state) {
        Player player = session.player;
        session.nickname = state.nickname();
        session.write = state.writeChannel().isEmpty() ? settings.defaultChannel() : state.writeChannel();
        LinkedHashSet<String> set = new LinkedHashSet<>(state.reads());
        set.add(settings.defaultChannel());
        if (state.writeChannel().isEmpty()) {
            for (ChatSettings.Channel channel : settings.channels().values()) {
                if (player.hasPermission("allium.channel.autojoin." + channel.id() + ".read")) {
                    set.add(channel.id());
                }
            }
        }
        session.reads = Set.copyOf(set);
        if (session.decorationsAt == 0L) {
            session.decor = decorQuery.apply(player);
            session.decorationsAt = System.currentTimeMillis();
        }
        // ready is set and names are published before waiters run, so each callback's snapshot is
        // the loaded identity.
        session.ready = true; update(session);
        // Copy-then-clear drops the list once run. A waiter added between the copy and the clear
        // is still served, because whenIdentityReady re-checks ready after adding its callback.
        List<Runnable> callbacks = List.copyOf(session.readyCallbacks);
        session.readyCallbacks.clear();
        for (Runnable callback : callbacks) callback.run();
    }

    /**
     * Loads on the io executor and applies on the player's thread. Failed attempts 0 to 4 retry
     * after min(10000, 500 << attempt), that is 500, 1000, 2000, 4000 and 8000. If the sixth load,
     * attempt 5, also fails, the player is told and a warning is logged.
     */
    private void load(Session session, int attempt) {
        Player player = session.player;
        workFor(player, () -> repository.load(player.getUniqueId()), state -> {
            // The result is dropped when the player left, rejoined with a new Session, or the
            // service closed.
            if (!same(session)) return;
            applyLoaded(session, state);
        }, error -> {
            if (!same(session)) return;
            if (attempt < 5) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                        () -> { if (same(session)) load(session, attempt + 1); }, () -> {},
                        Math.min(10_000L, 500L << attempt));
            } else {
                tell(player, Messages.CHAT_PROFILE_LOAD_FAILED);
                plugin.logger().warning("Chat profile load failed for " + player.getUniqueId());
            }
        });
    }

    /**
     * MONITOR runs after other quit listeners. Every per-UUID structure is dropped, including an
     * unused preloaded entry.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        preloaded.remove(id);
        Session session = sessions.remove(id);
        if (session != null) {
            // Waiters can only be in sessions that never loaded; a loaded
            // session's callbacks already ran. Either way the list dies here.
            session.readyCallbacks.clear();
            refresh.remove(session);
            refreshInFlight.remove(session);
        }
        replays.remove(id);
        history.forget(id);
        filterPolicy.forget(id);
        // Only clears the tab name this service set, and only if the player object still reports
        // online.
        if (session != null && session.lastTab != null && event.getPlayer().isOnline()) {
            event.getPlayer().setPlayerListName(null);
        }
    }

    /** One-shot display/gradient snapshot for chat formatting. */
    public IdentitySnapshot identitySnapshot(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.ready) {
            String fallback = player.getDisplayName();
            if (fallback == null || fallback.isEmpty()) fallback = player.getName();
            return new IdentitySnapshot(fallback, fallback, false);
        }
        // decorationsAt is zero only after a settings change. Decorations are re-queried and names
        // republished before the snapshot is taken.
        if (session.decorationsAt == 0L) {
            session.decor = decorQuery.apply(player);
            session.decorationsAt = System.currentTimeMillis(); update(session);
        }
        return new IdentitySnapshot(session.display, renderGradient(session), true);
    }

    /**
     * Runs the consumer with a snapshot as soon as this join's nickname and
     * decoration identity is published, falling back to the current snapshot
     * after the timeout.
     */
    public void whenIdentityReady(Player player, long timeoutMillis, Consumer<IdentitySnapshot> consumer) {
        Session session = sessions.get(player.getUniqueId());
        if (closed || session == null || session.ready || timeoutMillis <= 0L) {
            consumer.accept(identitySnapshot(player));
            return;
        }
        // The waiter is bound to this exact session object; each callback
        // re-checks identity before reading or rendering anything.
        AtomicBoolean notified = new AtomicBoolean();
        session.readyCallbacks.add(() -> {
            if (same(session) && notified.compareAndSet(false, true)) consumer.accept(identitySnapshot(player));
        });
        // Covers applyLoaded finishing between the first ready check and the add above, which
        // would otherwise leave the new callback unrun until the timeout.
        if (session.ready) {
            if (notified.compareAndSet(false, true)) consumer.accept(identitySnapshot(player));
        } else {
            BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                if (same(session) && notified.compareAndSet(false, true)) {
                    consumer.accept(identitySnapshot(player));
                }
            }, () -> {}, timeoutMillis);
        }
    }

    /**
     * True only for the exact Session object currently mapped for an online player while the
     * service is open.
     */
    private boolean same(Session session) {
        return !closed && sessions.get(session.player.getUniqueId()) == session && session.player.isOnline();
    }

    /**
     * count is taken from the queue size before polling, so re-appended sessions are not visited
     * twice in one pass. Example: updatesPerTick 20 with 5 queued sessions polls 5, and each live
     * one goes back to the tail.
     */
    private void refresh() {
        int count = Math.min(settings.updatesPerTick(), refresh.size());
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Session session = refresh.poll();
            if (session == null) break;
            // A dead session is not re-queued, so this is where sessions drop out of the rotation.
            if (!same(session)) {
                refreshInFlight.remove(session);
                continue;
            }
            refresh.add(session);
            if (BukkitServerThread.isFolia()) {
                // If add returns false, a hop for this session is still pending, so none is
                // scheduled.
                if (!refreshInFlight.add(session)) continue;
                Player player = session.player;
                // The finally block and the second runnable both clear the in-flight mark, so the
                // session can be scheduled again whether the task runs or not.
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                    try {
                        if (!same(session)) return;
                        long updatedAt = System.currentTimeMillis();
                        if (updatedAt - session.decorationsAt >= 1_000L) {
                            session.decor = decorQuery.apply(player);
                            session.decorationsAt = updatedAt;
                        }
                        if (session.ready) update(session);
                    } finally {
                        refreshInFlight.remove(session);
                    }
                }, () -> refreshInFlight.remove(session), 0L);
            } else {
                // Decorations are re-queried at most once per 1000 ms per session; names are
                // republished on every visit once the profile is ready.
                if (now - session.decorationsAt >= 1_000L) {
                    session.decor = decorQuery.apply(session.player);
                    session.decorationsAt = now;
                }
                if (session.ready) update(session);
            }
        }
    }

    /**
     * With chat disabled, names revert to the account name and any tab override is cleared.
     */
    private void update(Session session) {
        if (!settings.enabled()) {
            session.display = session.player.getName();
            session.gradient = null;
            if (!Objects.equals(session.lastDisplay, session.display)) {
                session.player.setDisplayName(session.display); session.lastDisplay = session.display;
            }
            if (session.lastTab != null) {
                session.player.setPlayerListName(null); session.lastTab = null;
            }
            return;
        }
        FormattedText formatted = name(session);
        session.display = formatted.toLegacy();
        List<Integer> colors = session.decor.colors();
        // A gradient needs at least one decoration color and uses only the first and last. It
        // animates only for players with allium.gradientname.
        session.gradient = colors.isEmpty() ? null : new GradientName(formatted.toPlainText(),
                colors.get(0), colors.get(colors.size() - 1),
                session.player.hasPermission("allium.gradientname"));
        if (!Objects.equals(session.lastDisplay, session.display)) {
            session.player.setDisplayName(session.display); session.lastDisplay = session.display;
        }
        // The tab list shows the rendered gradient only while animate is on. Otherwise an earlier
        // override is removed once and lastTab goes back to null.
        if (settings.animate()) {
            String tab = renderGradient(session);
            if (!Objects.equals(tab, session.lastTab)) { session.player.setPlayerListName(tab); session.lastTab = tab; }
        } else if (session.lastTab != null) {
            session.player.setPlayerListName(null); session.lastTab = null;
        }
    }

    /**
     * Players without a session get their account name. Without a gradient, gradient requests also
     * return the display string.
     */
    public String placeholder(Player player, boolean gradient) {
        Session session = sessions.get(player.getUniqueId());
        return session == null ? player.getName()
                : gradient ? renderGradient(session) : session.display;
    }

    private String renderGradient(Session session) {
        GradientName gradient = session.gradient;
        return gradient == null ? session.display : gradient.render(animationClock.getAsLong()).toLegacy();
    }

    /**
     * literal is the visible text of the name with every formatting code applied. When the
     * permission-limited parse shows different visible text, the plain literal is re-parsed with
     * no formatting, so the visible name stays the same and only its styling is lost.
     */
    private FormattedText name(Session session) {
        String raw = session.nickname == null ? session.player.getName() : session.nickname;
        UntrustedText.Allow allow = new UntrustedText.Allow(session.player.hasPermission("allium.nick.color"),
                session.player.hasPermission("allium.nick.hex"), session.player.hasPermission("allium.nick.gradient"));
        String literal = TextFormatter.parse(raw).toPlainText();
        FormattedText formatted = UntrustedText.parse(raw, allow);
        return formatted.toPlainText().equals(literal) ? formatted
                : UntrustedText.parse(literal, UntrustedText.Allow.NONE);
    }


    /**
     * Used only when the Paper hook is missing. ignoreCancelled skips messages another plugin
     * already blocked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void legacyChat(AsyncPlayerChatEvent event) {
        if (paperChat || !ownsChat()) return;
        // The recipient set belongs to the event. Its UUIDs are copied on the async thread before
        // cancelling, then used as the allowed audience in send().
        Set<UUID> viewers = event.getRecipients().stream().map(Player::getUniqueId).collect(Collectors.toUnmodifiableSet());
        String message = event.getMessage();
        event.setCancelled(true);
        Player player = event.getPlayer();
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                () -> send(player, null, message, viewers), () -> {}, 0L);
    }

    /**
     * The Paper event is reached by reflection so the plugin still loads where that class is
     * absent, which returns false. Any other reflection or linkage failure is rethrown as
     * IllegalStateException.
     */
    private boolean installPaperInput() {
        try {
            Class<?> eventClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Method player = eventClass.getMethod("getPlayer");
            Method message = eventClass.getMethod("message");
            Method viewers = eventClass.getMethod("viewers");
            // The final true asks Bukkit to skip cancelled events; the handler also checks
            // isCancelled itself.
            plugin.getServer().getPluginManager().registerEvent(eventClass, this, EventPriority.MONITOR,
                    (listener, event) -> {
                if (!ownsChat() || ((Cancellable) event).isCancelled()) return;
                try {
                    Player sender = (Player) player.invoke(event);
                    // The client's message component is flattened to plain text, so formatting in
                    // it is discarded and re-applied only from the sender's permissions.
                    String body = PaperText.plain(message.invoke(event)); Set<UUID> targets = new HashSet<>();
                    // Only Player viewers are kept; console and other audiences are left out.
                    for (Object viewer : (Set<?>) viewers.invoke(event)) {
                        if (viewer instanceof Player online) targets.add(online.getUniqueId());
                    }
                    ((Cancellable) event).setCancelled(true);
                    Set<UUID> visible = Set.copyOf(targets);
                    BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender,
                            () -> send(sender, null, body, visible), () -> {}, 0L);
                } catch (ReflectiveOperationException exception) {
                    ((Cancellable) event).setCancelled(true);
                    plugin.logger().warning("Paper chat input refused: " + exception.getMessage());
                }
            }, PluginStart.bukkitPlugin(plugin), true);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Paper chat adapter unavailable", exception);
        }
    }

    /**
     * Casts the reflectively obtained message to an Adventure Component and serializes it as plain
     * text.
     */
    private static final class PaperText {
        static String plain(Object component) {
            return PlainTextComponentSerializer.plainText().serialize((Component) component);
        }
    }

    /**
     * Tells the player why chat is refused. A missing or unloaded profile blocks chat. With
     * moderation enabled, mute state must be loaded and not muted, and vanished players need the
     * config flag to speak publicly.
     */
    private boolean allowed(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.ready) {
            tell(player, Messages.CHAT_PROFILE_NOT_READY); return false;
        }
        if (plugin.getModuleManager().getModule("moderation") instanceof ModerationModule module && module.isEnabled()) {
            if (!module.moderation().isMuteStateReady(player.getUniqueId())
                    || module.moderation().isMuted(player.getUniqueId())) {
                tell(player, Messages.CHAT_MUTED_OR_LOADING);
                return false;
            }
            if (module.moderation().isVanished(player)
                    && !plugin.getConfig().getBoolean("moderation.vanish.allow-public-chat", false)) {
                tell(player, Messages.CHAT_VANISHED_PUBLIC);
                return false;
            }
        }
        return true;
    }

    /**
     * && binds tighter than ||, so the staff clause needs both the staff channel and
     * allium.staffchat. Local channels are readable by everyone.
     */
    public boolean canRead(Player player, ChatSettings.Channel channel) {
        return channel.local() || player.hasPermission("allium.channel.join." + channel.id() + ".read")
                || player.hasPermission("allium.channel.join." + channel.id() + ".write")
                || channel.id().equals(settings.staffChannel()) && player.hasPermission("allium.staffchat");
    }

    /**
     * A write join permission also grants reading through canRead, but not the other way round.
     */
    public boolean canWrite(Player player, ChatSettings.Channel channel) {
        return player.hasPermission("allium.channel.join." + channel.id() + ".write")
                || channel.id().equals(settings.staffChannel()) && player.hasPermission("allium.staffchat");
    }

    /**
     * Local channels need no subscription; any other channel must be in the session's reads.
     */
    private boolean listening(Session session, ChatSettings.Channel channel) {
        return canRead(session.player, channel)
                && (channel.local() || session.reads.contains(channel.id()));
    }

    private static final Pattern URL_PATTERN = Pattern.compile("(?i)(?:https?://\\S+|www\\.\\S+|\\b[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.(?:com|net|org|gg|io|me|co|edu|gov|tv|xyz|dev|app|mc|info|biz|uk|ca|de|fr|au|jp|ru|br|es|it|nl|pl|se|no|fi|ch|at|be|dk|cz|eu|us|live|shop|store|site|online|cloud|fun|pro|club|tech|world|games|server|play)(?:/\\S*)?)");
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");
    public static final String SHOUT = "allium.chat.shout";

    static boolean containsUrl(@Nullable String message) {
        return message != null && URL_PATTERN.matcher(message).find();
    }

    /**
     * hiddenRecipients, when not null, is the only set of UUIDs allowed to receive the message;
     * null means every eligible player. On Folia the rest runs on the sender's owner thread.
     */
    public void send(Player player, @Nullable String label, String body, Set<UUID> hiddenRecipients) {
        if (BukkitServerThread.isFolia()) {
            BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player,
                    () -> sendOnOwner(player, label, body, hiddenRecipients));
            return;
        }
        sendOnOwner(player, label, body, hiddenRecipients);
    }

    private void sendOnOwner(Player player, @Nullable String label, String body, Set<UUID> hiddenRecipients) {
        // allowed() runs after the cheap checks and sends the refusal message itself.
        if (!ownsChat() || !player.isOnline() || !allowed(player)) return;
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !same(session)) return;
        // With channels disabled, plain chat is accepted only when the saved write channel is the
        // default and the body doesn't start with the staff shortcut #.
        if (!settings.channelsEnabled() && label == null
                && (!session.write.equals(settings.defaultChannel()) || body.startsWith("#"))) {
            tell(player, Messages.CHAT_CHANNELS_DISABLED_SELECT_GLOBAL);
            return;
        }
        // A label from a channel command overrides the saved write channel; with channels disabled
        // everything goes to the default channel.
        String channelId = !settings.channelsEnabled() ? settings.defaultChannel()
                : label == null ? session.write : label;
        // In the staff channel, a leading > sends to the default channel instead. Example: ">
        // hello" goes out as "hello".
        if (settings.channelsEnabled() && label == null && channelId.equals(settings.staffChannel()) && body.startsWith(">")) {
            channelId = settings.defaultChannel();
            body = body.substring(1).strip();
        } else if (settings.channelsEnabled() && label == null && body.startsWith("#")
                && !body.matches("^#[0-9a-fA-F]{6}.*")) {
            channelId = settings.staffChannel();
            body = body.substring(1);
        }
        // This check also applies to the # shortcut, so players without staff write access are
        // refused there.
        ChatSettings.Channel channel = settings.resolve(channelId);
        if (channel == null || !canWrite(player, channel)) {
            tell(player, Messages.CHAT_CHANNEL_WRITE_DENIED); return;
        }
        boolean question = false;
        // A question prefix only counts in an unlabeled local-channel message that has text after
        // the prefix. Example with prefix "?": "?where is spawn" goes to the default channel as
        // "where is spawn". If the default channel can't be written, the message stays local with
        // its prefix.
        if (settings.channelsEnabled() && label == null && channel.local() && settings.questionEnabled()
                && body.startsWith(settings.questionPrefix())
                && body.length() > settings.questionPrefix().length()) {
            if (!player.hasPermission(PERM_QUESTION)) {
                tell(player, Messages.CHAT_QUESTION_DENIED); return;
            }
            ChatSettings.Channel global = settings.resolve(settings.defaultChannel());
            if (global != null && canWrite(player, global)) {
                channel = global;
                body = body.substring(settings.questionPrefix().length()).strip();
                question = true;
            }
        }
        // Length is checked after prefixes are stripped, so a body that is only a prefix becomes
        // blank here.
        if (body.isBlank() || body.length() > settings.maxBody()) {
            tell(player, Messages.CHAT_MESSAGE_LENGTH_INVALID); return;
        }
        if (settings.urlsRequirePermission() && !player.hasPermission("allium.chat.url") && containsUrl(body)) {
            tell(player, Messages.CHAT_URL_DENIED);
            return;
        }
        if (!checkFilter(player, channel.id(), body)) return;
        UntrustedText.Allow allow = new UntrustedText.Allow(player.hasPermission("allium.chat.color"),
                player.hasPermission("allium.chat.hex"), player.hasPermission("allium.chat.gradient"));
        Location origin = player.getLocation();
        // A shout is a labeled send into the default channel, which only the channel command
        // produces.
        boolean shout = !question && label != null
                && channel.id().equals(settings.defaultChannel());
        // Recipients other than the sender must hold this receive permission: question, shout or
        // local, checked in that order. Other channels need none.
        String renderPermission = question ? RECEIVE_QUESTION
                : shout ? RECEIVE_SHOUT : channel.local() ? RECEIVE_LOCAL : null;
        boolean ignoreExempt = player.hasPermission(PERM_IGNORE_EXEMPT);
        MessagingModule messaging = plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("messaging") instanceof MessagingModule module
                && module.isEnabled() ? module : null;
        if (channel.local() && BukkitServerThread.isFolia()) {
            // Local range needs a consistent world/position snapshot. Do not
            // read a different owner entity here; collect identities, hop to
            // each owner, and finish from the original player's owner.
            World world = origin == null ? null : origin.getWorld();
            Location location = origin == null ? null : origin.clone();
            // Squared radius, so distances can be compared without square roots; distanceSquared
            // is compared against it.
            double radius = channel.radius() * channel.radius();
            Queue<Session> recipients = new ConcurrentLinkedQueue<>();
            List<Session> remote = new ArrayList<>();
            for (Session candidate : sessions.values()) {
                Player recipient = candidate.player;
                // The sender always gets their own line if they can read the channel, even without
                // a subscription, range check or receive permission.
                boolean senderSelf = recipient == player && canRead(player, channel);
                if (!candidate.ready || !same(candidate) || !senderSelf && !listening(candidate, channel)) continue;
                if (hiddenRecipients != null && !hiddenRecipients.contains(recipient.getUniqueId())) continue;
                if (!senderSelf && renderPermission != null && !recipient.hasPermission(renderPermission)) continue;
                if (!senderSelf && !ignoreExempt && messaging != null
                        && messaging.ignores().ignores(recipient.getUniqueId(), player.getUniqueId())
                        == MessagePolicy.Ignore.YES) continue;
                // Candidates owned by the current thread are range-checked right away; others are
                // range-checked by hopping to their owner below.
                if (senderSelf) {
                    recipients.add(candidate);
                } else if (BukkitServerThread.entity(plugin, recipient).isServerThread()) {
                    Location candidateLocation = recipient.getLocation();
                    if (world != null && location != null && candidateLocation != null
                            && world.equals(candidateLocation.getWorld())
                            && location.distanceSquared(candidateLocation) <= radius) recipients.add(candidate);
                } else remote.add(candidate);
            }
            if (remote.isEmpty()) {
                finishSend(player, session, channel, body, allow, question, new ArrayList<>(recipients));
                return;
            }
            ChatSettings.Channel requestedChannel = channel;
            String finalBody = body;
            boolean finalQuestion = question;
            // pending starts at 1 for this loop and gains 1 per scheduled hop, and the final
            // finish.run() removes the loop's count. finishSend therefore runs exactly once, after
            // the last hop. Example: two remote candidates take pending from 1 to 3, and the third
            // decrement reaches 0. finish is also the retire callback, so a hop that never runs
            // still counts down.
            AtomicInteger pending = new AtomicInteger(1);
            Runnable finish = () -> {
                if (pending.decrementAndGet() != 0) return;
                BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> {
                    if (!ownsChat() || !same(session)) return;
                    finishSend(player, session, requestedChannel, finalBody, allow, finalQuestion,
                            new ArrayList<>(recipients));
                });
            };
            for (Session candidate : remote) {
                pending.incrementAndGet();
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), candidate.player, () -> {
                    try {
                        if (closed || !same(candidate)) return;
                        Location candidateLocation = candidate.player.getLocation();
                        if (world != null && location != null && candidateLocation != null
                                && world.equals(candidateLocation.getWorld())
                                && location.distanceSquared(candidateLocation) <= radius) recipients.add(candidate);
                    } finally { finish.run(); }
                }, finish, 0L);
            }
            finish.run();
            return;
        }
        // Non-Folia path: the same filters, with range read directly. The world check comes first
        // because Bukkit's distanceSquared throws for locations in different worlds.
        ArrayList<Session> recipients = new ArrayList<>();
        for (Session candidate : sessions.values()) {
            Player recipient = candidate.player;
            boolean senderSelf = recipient == player && canRead(player, channel);
            if (!candidate.ready || !same(candidate) || !senderSelf && !listening(candidate, channel)) continue;
            if (hiddenRecipients != null && !hiddenRecipients.contains(recipient.getUniqueId())) continue;
            if (channel.local() && (!origin.getWorld().equals(recipient.getWorld())
                    || origin.distanceSquared(recipient.getLocation()) > channel.radius() * channel.radius())) continue;
            if (!senderSelf && renderPermission != null && !recipient.hasPermission(renderPermission)) continue;
            if (!senderSelf && !ignoreExempt && messaging != null) {
                MessagePolicy.Ignore ignored = messaging.ignores().ignores(
                        recipient.getUniqueId(), player.getUniqueId());
                if (ignored == MessagePolicy.Ignore.YES) continue;
            }
            recipients.add(candidate);
        }
        finishSend(player, session, channel, body, allow, question, recipients);
    }

    /**
     * Mentions are resolved against the final recipient list, so only players who will see the
     * line can be pinged. The line is stored in history before delivery, and viewers who are
     * mid-replay or whose message was already deleted receive it from history instead.
     */
    private void finishSend(Player player, Session session, ChatSettings.Channel channel, String body,
                            UntrustedText.Allow allow, boolean question, List<Session> recipients) {
        Set<Player> mentioned = new LinkedHashSet<>();
        FormattedText formatted = parseWithMentions(player, body, allow, recipients, mentioned);
        String id = history.nextId(); LinkedHashMap<UUID, String> rendered = new LinkedHashMap<>();
        // Questions use their own format. Default-channel lines use the format for the sender's
        // decoration group, falling back to the channel format. With formatting off, a fixed
        // name-colon-message pattern is used.
        String pattern = question ? settings.questionFormat()
                : channel.id().equals(settings.defaultChannel())
                    ? settings.groups().getOrDefault(session.decor.group(), channel.format())
                    : channel.format();
        if (!settings.formatting()) pattern = "{name}: {message}";
        ChatOutput.Audience audience = ChatOutput.prepare(pattern, values(session, formatted), id,
                player.getName(), session.decor.group(), plugin.getConfig(), decorations.hooks(player));
        // Rendering happens once per viewer, and the map keeps recipient order for delivery.
        for (Session recipient : recipients) {
            rendered.put(recipient.player.getUniqueId(), audience.forViewer(recipient.player));
        }
        ChatHistory.Message message = history.add(id, player.getUniqueId(), player.getName(), channel.id(),
                System.currentTimeMillis(), rendered);
        for (var output : rendered.entrySet()) {
            Session target = sessions.get(output.getKey());
            if (target != null && !replays.containsKey(output.getKey()) && !message.deleted().get()) {
                ChatOutput.send(target.player, output.getValue());
            }
        }
        // The mention sound plays only for mentioned players who actually received the line, never
        // for the sender.
        if (!mentioned.isEmpty() && !settings.mentionSound().isBlank() && plugin.getMessageManager() != null) {
            MessageSoundSpec sound = new MessageSoundSpec(settings.mentionSound(),
                    settings.mentionVolume(), settings.mentionPitch());
            for (Player recipient : mentioned) {
                if (!recipient.getUniqueId().equals(player.getUniqueId())
                        && rendered.containsKey(recipient.getUniqueId())) {
                    UtilitySupport.onOwner(plugin, recipient,
                            () -> plugin.getMessageManager().playMessageSound(recipient, sound));
                }
            }
        }
        // Spy copies go only to staff who didn't already receive the message.
        if (channel.local() && !player.hasPermission("allium.chat.spy.exempt"))
            notifyLocalSpy(player, formatted, rendered.keySet());
        if (!channel.excludeFromDiscord()) relay.send(message, channel, player.getName(), formatted.toPlainText());
        // The console line ends with the history id, so staff can pass it to the delete command.
        plugin.getServer().getConsoleSender().sendMessage("[" + channel.id() + "] "
                + player.getName() + ": " + formatted.toPlainText() + " [" + id + "]");
    }

    /**
     * On Folia visibility is checked with the cross-region variant.
     */
    private static boolean canSeePlayer(CommandSender viewer, Player target) {
        return BukkitServerThread.isFolia() ? PlayerNameVisibility.canSeeTarget(viewer, target)
                : PlayerNameVisibility.canSee(viewer, target);
    }

    private FormattedText parseWithMentions(Player sender, String body, UntrustedText.Allow allow,
            List<Session> recipients, Set<Player> mentioned) {
        if (!settings.mentionsEnabled()
                || !sender.hasPermission(PERM_MENTION) || !body.contains("@")) {
            return UntrustedText.parse(body, allow);
        }
        // Keys are lower-cased names, so mention lookups ignore case.
        Map<String, Player> visible = new HashMap<>();
        for (Session recipient : recipients) {
            Player player = recipient.player;
            if (canSeePlayer(sender, player) && player.hasPermission(RECEIVE_MENTION)) {
                visible.put(player.getName().toLowerCase(Locale.ROOT), player);
            }
        }
        Matcher matcher = MENTION_PATTERN.matcher(body);
        List<FormattedText.StyledGlyph> glyphs = new ArrayList<>();
        int cursor = 0;
        boolean matched = false;
        while (matcher.find()) {
            Player target = visible.get(matcher.group(1).toLowerCase(Locale.ROOT));
            // Unmatched @names stay in the text and are parsed with the following segment under
            // the sender's permissions.
            if (target == null) continue;
            matched = true;
            mentioned.add(target);
            if (matcher.start() > cursor) {
                glyphs.addAll(UntrustedText.parse(body.substring(cursor, matcher.start()), allow).glyphs());
            }
            glyphs.addAll(TextFormatter.parse(settings.mentionColor() + "@" + target.getName()).glyphs());
            cursor = matcher.end();
        }
        // When nothing matched, the whole body is parsed in one pass so the result equals the
        // no-mention path.
        if (!matched) return UntrustedText.parse(body, allow);
        if (cursor < body.length()) {
            glyphs.addAll(UntrustedText.parse(body.substring(cursor), allow).glyphs());
        }
        return new FormattedText(glyphs);
    }

    /**
     * Exemptions are checked in order: filter off, staff channel exemption, bypass permission.
     * Decisions that didn't alert pass silently. Alerts are audited; only blocks also tell the
     * player and stop the message.
     */
    private boolean checkFilter(Player player, String channelId, String body) {
        ChatFilterSettings policy = settings.filter();
        if (!policy.enabled()) return true;
        if (policy.exemptStaffChannel() && channelId.equals(settings.staffChannel())) return true;
        if (player.hasPermission(PERM_FILTER_BYPASS)) return true;
        ChatFilterPolicy.Decision decision = filterPolicy.evaluate(
                player.getUniqueId(), body, policy);
        if (!decision.alerted()) return true;
        if (decision.blocked()) {
            switch (decision.kind()) {
                case PHRASE -> tell(player, Messages.CHAT_FILTER_PHRASE_BLOCKED);
                case REPEAT -> tell(player, Messages.CHAT_FILTER_REPEAT_BLOCKED);
                case RATE_LIMIT -> tell(player, Messages.CHAT_FILTER_RATE_BLOCKED,
                        "{time}", formatRetrySeconds(decision.retryAfterMillis()));
                default -> {
                }
            }
        }
        notifyFilterAudit(player, channelId, body, decision, policy);
        return !decision.blocked();
    }

    /**
     * Rounds up to tenths of a second. Examples: 1234 ms gives (1234 + 99) / 100 = 13, shown as
     * "1.3"; 2000 gives 20, shown as "2"; 1 gives "0.1". Zero or negative values show "1".
     */
    private static String formatRetrySeconds(long millis) {
        if (millis <= 0L) return "1";
        long tenths = (millis + 99L) / 100L;
        return tenths % 10L == 0L ? Long.toString(tenths / 10L) : (tenths / 10L) + "." + (tenths % 10L);
    }

    /**
     * The excerpt is the cleaned, stripped body cut to 180 characters plus "..." when longer. It
     * is shared by the log line, the staff ping and the audit note, whose rule reads like
     * "[alert-only] phrase:<detail>" for non-blocking hits.
     */
    private void notifyFilterAudit(Player player, String channelId, String body,
                                   ChatFilterPolicy.Decision decision, ChatFilterSettings policy) {
        String sanitized = UntrustedText.clean(body == null ? "" : body).strip();
        String excerpt = sanitized.length() > 180 ? sanitized.substring(0, 180) + "..." : sanitized;
        String action = decision.blocked() ? "BLOCK" : "ALERT_ONLY";
        String ruleLabel = (decision.blocked() ? "" : "[alert-only] ") + decision.kind().name().toLowerCase(Locale.ROOT) + ":" + decision.ruleDetail();
        // Console/plugin log.
        plugin.logger().info("ChatFilter action=" + action + " player=" + player.getName() + " (" + player.getUniqueId() + ")"
                + " channel=" + channelId + " rule=" + ruleLabel + " message=\"" + excerpt + "\"");
        // Live staff ping — neutralized text so player input stays data.
        if (policy.notifyStaff() && plugin.getMessageManager() != null) {
            String ping = plugin.getMessageManager().resolve(Messages.CHAT_FILTER_STAFF_ALERT,
                    "{player}", player.getName(), "{rule}", ruleLabel);
            if (ping != null && !ping.isEmpty()) {
                // The excerpt is parsed with no formatting and inserted into the resolved
                // template, so it shows exactly as typed.
                FormattedText pingText = UntrustedText.insert(ping,
                        UntrustedText.parse(excerpt, UntrustedText.Allow.NONE));
                for (Player staff : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                    if (!staff.hasPermission(PERM_FILTER_ALERTS)) continue;
                    UtilitySupport.onOwner(plugin, staff,
                            () -> TextSender.sendLiteral(staff, pingText));
                }
            }
        }
        // Moderation audit row with the rule, channel and an excerpt, written
        // on the io executor.
        if (policy.auditToModeration()
                && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation") instanceof ModerationModule module
                && module.isEnabled() && module.repository() != null) {
            ModerationRepository repository = module.repository();
            UUID playerId = player.getUniqueId();
            String playerName = player.getName();
            String note = "channel=" + channelId + " action=" + action + " rule=" + ruleLabel + " msg=" + excerpt;
            try {
                // The audit row is written off-thread; write errors and a full executor are both
                // logged and otherwise ignored.
                io.execute(() -> {
                    try {
                        repository.recordAudit("CHAT_FILTER", "ChatFilter", playerId, playerName, note);
                    } catch (Exception exception) {
                        plugin.logger().warning("Could not record chat filter audit: " + exception.getMessage());
                    }
                });
            } catch (RejectedExecutionException exception) {
                plugin.logger().warning("Chat audit pool busy; skipped SQL audit for " + playerId);
            }
        }
    }

    /**
     * Spies must hold allium.chat.spy, spy local chat for this sender, be able to see the sender,
     * and not be among the recipients. An empty spy format disables the feature.
     */
    private void notifyLocalSpy(Player sender, FormattedText text, Set<UUID> rendered) {
        if (plugin.getModuleManager() == null) return;
        if (!(plugin.getModuleManager().getModule("moderation")
                instanceof ModerationModule module) || !module.isEnabled() || module.spy() == null) return;
        StaffSpyService spy = module.spy();
        String format = plugin.getMessageManager().resolve(Messages.CHAT_SPY_FORMAT, "{player}", sender.getName());
        if (format == null || format.isEmpty()) return;
        FormattedText spyText = UntrustedText.insert(format, text);
        for (Player staff : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (!rendered.contains(staff.getUniqueId()) && staff.hasPermission("allium.chat.spy")
                    && spy.isSpyingLocal(staff.getUniqueId(), sender.getUniqueId())
                    && canSeePlayer(staff, sender)) {
                UtilitySupport.onOwner(plugin, staff, () -> TextSender.sendLiteral(staff, spyText));
            }
        }
    }

    /**
     * Emotes go to every ready player, with no channel, range, receive permission or ignore
     * filtering. The pseudo-channel "action" names the message for the filter and history.
     */
    private void action(CommandSender sender, String[] arguments) {
        if (!(sender instanceof Player player)) throw new ChatFailure(Messages.CHAT_CHANNEL_PLAYER_ONLY);
        if (arguments.length == 0) throw new UsageFailure();
        if (!allowed(player)) return;
        String body = String.join(" ", arguments);
        if (body.isBlank() || body.length() > settings.maxBody()) {
            tell(player, Messages.CHAT_MESSAGE_LENGTH_INVALID);
            return;
        }
        if (settings.urlsRequirePermission() && !player.hasPermission("allium.chat.url") && containsUrl(body)) {
            tell(player, Messages.CHAT_URL_DENIED);
            return;
        }
        if (!checkFilter(player, "action", body)) return;
        // allowed() already refused a missing or unready session, so session is non-null here for
        // the same server-thread call.
        Session session = sessions.get(player.getUniqueId());
        FormattedText formatted = UntrustedText.parse(body, new UntrustedText.Allow(
                player.hasPermission("allium.chat.color"), player.hasPermission("allium.chat.hex"),
                player.hasPermission("allium.chat.gradient")));
        String pattern = plugin.getConfig().getString("chat.action-format",
                "&5* <display_name> &5<message>");
        String id = history.nextId();
        LinkedHashMap<UUID, String> rendered = new LinkedHashMap<>();
        ChatOutput.Audience audience = ChatOutput.prepare(pattern,
                values(session, formatted), id, player.getName(),
                session.decor.group(), plugin.getConfig(), decorations.hooks(player));
        for (Session viewer : sessions.values()) {
            if (viewer.ready && same(viewer))
                rendered.put(viewer.player.getUniqueId(), audience.forViewer(viewer.player));
        }
        ChatHistory.Message message = history.add(id, player.getUniqueId(), player.getName(), "action",
                System.currentTimeMillis(), rendered);
        for (var output : rendered.entrySet()) {
            Session viewer = sessions.get(output.getKey());
            if (viewer != null && !replays.containsKey(output.getKey()) && !message.deleted().get()) {
                ChatOutput.send(viewer.player, output.getValue());
            }
        }
        plugin.getServer().getConsoleSender().sendMessage("[action] * " + player.getName()
                + " " + formatted.toPlainText() + " [" + id + "]");
    }

    /**
     * The builder for the placeholders every format can use. The player value is the account name
     * with formatting disabled, and gradient_name falls back to the plain name.
     */
    private Map<String, FormattedText> values(Session session, FormattedText message) {
        FormattedText display = name(session);
        GradientName gradient = session.gradient;
        LinkedHashMap<String, FormattedText> values = new LinkedHashMap<>();
        values.put("prefix", TextFormatter.parse(session.decor.prefix()));
        values.put("name", display);
        values.put("gradient_name", gradient == null ? display : gradient.render(animationClock.getAsLong()));
        values.put("suffix", TextFormatter.parse(session.decor.suffix()));
        values.put("player", UntrustedText.parse(session.player.getName(), UntrustedText.Allow.NONE));
        values.put("message", message); return values;
    }

    /**
     * Runs on the server thread. The Discord id is marked seen before the channel lookup, so a
     * repeat is dropped even when no channel matched the first time. Text too long for maxBody is
     * cut rather than rejected, and username and body are parsed with no formatting.
     */
    public void inbound(String discordMessageId, String discordChannelId, String username, String body) {
        plugin.getScheduler().runOnServer(() -> {
            if (!ownsChat()) return;
            synchronized (discordLock) {
                if (discordSeen.putIfAbsent(discordMessageId, Boolean.TRUE) != null) return;
                while (discordSeen.size() > 4096) discordSeen.remove(discordSeen.keySet().iterator().next());
            }
            // Only non-local channels with a non-empty Discord id can receive relayed messages;
            // the first match wins.
            ChatSettings.Channel channel = settings.channels().values().stream()
                    .filter(candidate -> !candidate.local() && !candidate.discordId().isEmpty()
                            && candidate.discordId().equals(discordChannelId))
                    .findFirst().orElse(null);
            if (channel == null) return;
            String clamped = body.length() > settings.maxBody() ? body.substring(0, settings.maxBody()) : body;
            String id = history.nextId();
            LinkedHashMap<UUID, String> rendered = new LinkedHashMap<>();
            Map<String, FormattedText> values = Map.of(
                    "discord_username", UntrustedText.parse(username, UntrustedText.Allow.NONE),
                    "message", UntrustedText.parse(clamped, UntrustedText.Allow.NONE));
            ChatOutput.Audience audience = ChatOutput.prepare(channel.discordIn(), values, id,
                    "Discord", "default", plugin.getConfig(), ChatOutput.Hooks.PLAIN);
            for (Session recipient : sessions.values()) {
                if (recipient.ready && same(recipient) && listening(recipient, channel))
                    rendered.put(recipient.player.getUniqueId(), audience.forViewer(recipient.player));
            }
            ChatHistory.Message message = history.add(id, new UUID(0L, 0L), username, channel.id(),
                    System.currentTimeMillis(), rendered);
            // Recording the link lets a later Discord deletion remove this copy.
            synchronized (discordLock) {
                discordLinks.put(discordMessageId, id);
                while (discordLinks.size() > 4096) discordLinks.remove(discordLinks.keySet().iterator().next());
            }
            plugin.getServer().getConsoleSender().sendMessage("[Discord/" + channel.id() + "] "
                    + UntrustedText.clean(username) + ": " + UntrustedText.clean(clamped) + " [" + id + "]");
            rendered.forEach((recipientId, line) -> {
                Session recipient = sessions.get(recipientId);
                if (recipient != null && !replays.containsKey(recipientId) && !message.deleted().get()) {
                    ChatOutput.send(recipient.player, line);
                }
            });
        });
    }

    /**
     * Ids that were never linked, or were evicted from the link map, are ignored.
     */
    public void discordDeleted(String messageId) {
        plugin.getScheduler().runOnServer(() -> {
            String id;
            synchronized (discordLock) { id = discordLinks.get(messageId); }
            if (id != null) deleteIds(List.of(id));
        });
    }

    /**
     * history.delete returns false for unknown or already deleted ids, and those are skipped. A
     * viewer is scheduled for a resend only if they received the message and it is still retained
     * for them.
     */
    private void deleteIds(List<String> ids) {
        Set<UUID> affected = new HashSet<>();
        for (String id : ids) {
            if (!history.delete(id)) continue;
            history.find(id).ifPresent(message -> message.rendered().keySet().stream()
                    .filter(recipient -> history.retained(recipient, id)).forEach(affected::add));
            relay.delete(id);
        }
        for (UUID viewerId : affected) {
            Session viewer = sessions.get(viewerId);
            if (viewer == null || !same(viewer)) continue;
            // An existing replay is marked dirty so it restarts when it completes. The exception
            // is a clearing replay that hasn't resent anything yet: it will skip the deleted
            // message anyway.
            replays.compute(viewerId, (ignored, existing) -> {
                if (existing != null) {
                    synchronized (existing) {
                        if (!existing.clearing || !existing.sent.isEmpty()) existing.dirty = true;
                    }
                    return existing;
                }
                return new Replay(viewer.player, false);
            });
        }
    }

    /**
     * The packet budget is shared across all viewers in one tick, so a large replay delays the
     * ones behind it. Example: budget 100 with clearEntries 100 lets the first viewer send only
     * blank lines this tick and its history next tick.
     */
    private void replayTick() {
        int budget = settings.packetBudget();
        for (var entry : new ArrayList<>(replays.entrySet())) {
            if (budget <= 0) break;
            UUID id = entry.getKey(); Replay replay = entry.getValue();
            Session session = sessions.get(id);
            // Drops replays whose player left or rejoined, comparing the stored Player object as
            // well as the session.
            if (session == null || session.player != replay.player || !same(session)) {
                replays.remove(id, replay); continue;
            }
            boolean complete;
            synchronized (replay) {
                // Blank lines push old chat off screen. clear persists, so an interrupted clear
                // resumes where it stopped.
                while (budget > 0 && replay.clear < settings.clearEntries()) {
                    ChatOutput.send(replay.player, ChatOutput.blank(replay.clear++)); budget--;
                } if (replay.clear < settings.clearEntries()) continue;
                // The optional header is only for deletion resends, sent once per replay, and
                // needs one unit of budget.
                if (!replay.clearing && !replay.headerSent
                        && plugin.getConfig().getBoolean("chat.deletion_resend.header_enabled")) {
                    if (budget == 0) continue;
                    String header = plugin.getConfig().getString("chat.deletion_resend.header", "");
                    if (!header.isEmpty()) {
                        ChatOutput.replay(replay.player, ComponentSerializer.toString(
                                SpigotComponents.of(TextFormatter.parse(header)))); budget--;
                    } replay.headerSent = true;
                }
                complete = true;
                for (ChatHistory.Message message : history.visible(id, System.currentTimeMillis())) {
                    // Already-sent, deleted and, for chat clears, external-channel messages are
                    // skipped.
                    if (replay.sent.contains(message.id()) || message.deleted().get()
                            || replay.clearing && message.channel().equals("external")) continue;
                    if (budget <= 0) { complete = false; break; }
                    ChatOutput.replay(replay.player, message.rendered().get(id));
                    replay.sent.add(message.id()); budget--;
                }
            }
            // Removes the entry only if it still maps to this replay; a replacement, such as a new
            // clear, is kept. A dirty replay is swapped for a fresh resend.
            if (complete) replays.compute(id, (ignored, current) -> {
                if (current != replay) return current;
                return replay.dirty ? new Replay(replay.player, false) : null;
            });
        }
    }

    /**
     * With no argument, every online player is cleared. With one, the sender must name themselves
     * or hold allium.clearchat.others.
     */
    public void clearChat(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        if (!settings.enabled()) {
            tell(sender, Messages.CHAT_MODULE_DISABLED); return;
        } if (context.args().length > 1) {
            context.sendInvalidArgs(context.spec().selfUsage()); return;
        }
        Collection<Player> targets;
        if (context.args().length == 0) {
            targets = List.copyOf(plugin.getServer().getOnlinePlayers());
        } else if (sender instanceof Player sourcePlayer
                && sourcePlayer.getName().equalsIgnoreCase(context.args()[0])
                || sender.hasPermission("allium.clearchat.others")) {
            Player target = plugin.getServer().getPlayerExact(context.args()[0]);
            if (target == null) {
                tell(sender, Messages.CHAT_PLAYER_NOT_FOUND); return;
            } targets = List.of(target);
        } else { tell(sender, Messages.NO_PERMISSION, "{cmd}", "clearchat");
        return; }
        // clearEntries of zero disables clearing, because a replay would send no blank lines.
        if (settings.clearEntries() == 0) {
            tell(sender, Messages.CHAT_CLEAR_DISABLED); return;
        } for (Player target : targets) {
            // Forgetting history first means the clearing replay has nothing earlier to resend;
            // any replay already queued for the target is replaced.
            history.forget(target.getUniqueId());
            replays.put(target.getUniqueId(), new Replay(target, true));
        } plugin.logger().info("Chat clear by " + sender.getName() + " for "
                + (context.args().length == 0 ? "all online players" : context.args()[0]));
        // Targets that include the sender already see the cleared chat, so the success message is
        // skipped.
        if (!targets.contains(sender)) tell(sender, Messages.CHAT_CLEAR_SUCCESS);
    }

    /**
     * A bare nick command from a player opens the registered settings editor when edit accepts. If
     * there is no editor, or edit returns false, it falls through to nick(), which answers with
     * usage.
     */
    public void dispatch(BukkitCommandContext context) {
        if (!settings.enabled()) {
            tell(context.sender(), Messages.CHAT_MODULE_DISABLED); return;
        }
        CommandSender sender = context.sender();
        String command = context.spec().canonicalName();
        String[] arguments = context.args();
        if (command.equals("nick") && arguments.length == 0
                && sender instanceof Player player) {
            SettingsPresentation presentation = plugin.getServer().getServicesManager()
                    .load(SettingsPresentation.class);
            Session session = sessions.get(player.getUniqueId());
            List<String> current = session == null || session.nickname == null
                    ? List.of() : List.of(session.nickname);
            if (presentation != null && presentation.edit(player, "nick", null, current, selection -> {
                // The selection callback may run later, so permission and command availability are
                // checked again. A blank selection resets the nickname.
                if (player.hasPermission("allium.nick")
                        && !plugin.getCommandManager().getFamilyPolicy().isDisabled("nick")) {
                    String selected = selection.get(0);
                    applyNicknameFromGui(player, player.getUniqueId(), selected.isBlank() ? null : selected);
                }
            })) return;
        }
        try {
            switch (command) {
                case "nick" -> nick(sender, arguments);
                case "channel" -> channel(sender, context.label(), arguments);
                case "delmsg" -> delete(sender, arguments);
                case "action" -> action(sender, arguments);
                default -> throw new IllegalArgumentException();
            }
        } catch (UsageFailure exception) {
            context.sendInvalidArgs(context.spec().selfUsage());
        } catch (IllegalArgumentException exception) {
            tell(sender, exception instanceof ChatFailure chat ? chat.message
                    : Messages.CHAT_ARGUMENT_ERROR,
                    "{message}", Objects.toString(exception.getMessage(), "Invalid chat arguments."));
        }
    }

    /**
     * Search text and stored nicknames are both reduced to visible text and compared ignoring
     * case. Players the sender can't see are left out.
     */
    public void realName(BukkitCommandContext context) {
        String searchText = TextFormatter.parse(String.join(" ", context.args())).toPlainText().strip();
        if (searchText.isEmpty()) { context.sendInvalidArgs(context.spec().selfUsage()); return; }
        CommandSender sender = context.sender();
        List<String> matches = sessions.values().stream()
                .filter(session -> session.ready && session.player.isOnline() && session.nickname != null)
                .filter(session -> TextFormatter.parse(session.nickname).toPlainText().equalsIgnoreCase(searchText))
                .filter(session -> canSeePlayer(sender, session.player))
                .map(session -> session.player.getName())
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        if (matches.isEmpty()) tell(sender, Messages.REALNAME_NOT_FOUND);
        else tell(sender, Messages.REALNAME_FOUND, "{players}", String.join(", ", matches));
    }

    /**
     * Nicknames containing control text are refused outright. The visible text after the sender's
     * formatting permissions must be non-blank, at most nicknameLength code points, and only
     * letters, digits, underscore, space, dot or hyphen. Example: visible "Bob.Jr" passes, "Bob!"
     * does not. A null nickname is a reset.
     */
    public void applyNicknameFromGui(Player sender, UUID target, @Nullable String nickname) {
        if (!settings.enabled()) {
            tell(sender, Messages.CHAT_MODULE_DISABLED); return;
        }
        if (nickname != null) {
            if (!nickname.equals(UntrustedText.clean(nickname))) {
                tell(sender, Messages.CHAT_NICK_CONTROL_TEXT); return;
            }
            String plain = UntrustedText.parse(nickname, new UntrustedText.Allow(
                    sender.hasPermission("allium.nick.color"), sender.hasPermission("allium.nick.hex"),
                    sender.hasPermission("allium.nick.gradient"))).toPlainText();
            if (plain.codePointCount(0, plain.length()) > settings.nicknameLength()
                    || !plain.matches("[\\p{L}\\p{N}_ .-]+") || plain.isBlank()) {
                tell(sender, Messages.CHAT_NICK_INVALID); return;
            }
        } saveNick(sender, target, nickname);
    }

    /** Opens the nickname editor GUI for the sender or, with permission, another visible player. */
    public void openNicknameEditor(BukkitCommandContext context, NicknameEditorGui gui) {
        if (!settings.enabled()) {
            tell(context.sender(), Messages.CHAT_MODULE_DISABLED);
            return;
        }
        if (!(context.sender() instanceof Player actor)) {
            tell(context.sender(), Messages.CHAT_CHANNEL_PLAYER_ONLY);
            return;
        }
        String[] arguments = context.args();
        if (arguments.length > 1) {
            context.sendInvalidArgs(context.spec().selfUsage());
            return;
        }
        Player target = actor;
        if (arguments.length == 1) {
            if (!actor.hasPermission("allium.nick.others") && !actor.hasPermission("allium.nick.other")) {
                tell(actor, Messages.NO_PERMISSION);
                return;
            }
            target = plugin.getServer().getPlayerExact(arguments[0]);
            if (target == null || !canSeePlayer(actor, target)) {
                tell(actor, Messages.CHAT_PLAYER_LOOKUP_FAILED);
                return;
            }
        }
        Session session = sessions.get(target.getUniqueId());
        String current = session == null || !session.ready ? null : session.nickname;
        gui.open(actor, target.getUniqueId(), target.getName(), current);
    }

    /**
     * The last argument is the value, and "off" or "reset" in any case clears it. A second,
     * leading argument names the target, which is resolved asynchronously, so offline players can
     * be targeted too.
     */
    private void nick(CommandSender sender, String[] arguments) {
        if (arguments.length < 1 || arguments.length > 2) throw new UsageFailure();
        String value = arguments[arguments.length - 1];
        boolean reset = Set.of("off", "reset").contains(value.toLowerCase(Locale.ROOT));
        if (!reset) {
            if (!value.equals(UntrustedText.clean(value))) throw new ChatFailure(Messages.CHAT_NICK_CONTROL_TEXT);
            String plain = UntrustedText.parse(value, new UntrustedText.Allow(sender.hasPermission("allium.nick.color"),
                    sender.hasPermission("allium.nick.hex"),
                    sender.hasPermission("allium.nick.gradient"))).toPlainText();
            if (plain.codePointCount(0, plain.length()) > settings.nicknameLength()
                    || !plain.matches("[\\p{L}\\p{N}_ .-]+") || plain.isBlank()) {
                throw new ChatFailure(Messages.CHAT_NICK_INVALID);
            }
        }
        if (arguments.length == 1) {
            if (sender instanceof Player player) {
                saveNick(sender, player.getUniqueId(), reset ? null : value);
            } else throw new ChatFailure(Messages.CHAT_NICK_CONSOLE_TARGET);
            return;
        }
        if (!sender.hasPermission("allium.nick.others")) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        Player online = plugin.getServer().getPlayerExact(arguments[0]);
        // An online target the sender can't see gets the same reply as an unknown name, so hidden
        // players aren't revealed.
        if (online != null && !canSeePlayer(sender, online)) {
            tell(sender, Messages.CHAT_PLAYER_LOOKUP_FAILED);
            return;
        }
        plugin.getPlayerNames().resolve(arguments[0])
                .whenComplete((found, error) -> BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
                    if (closed) return;
                    if (error != null || found.isEmpty()) tell(sender, Messages.CHAT_PLAYER_LOOKUP_FAILED);
                    else saveNick(sender, found.get().uuid(), reset ? null : value);
                }, () -> {}, 0L));
    }

    /**
     * When the visible text could be an account name (1 to 16 letters, digits or underscores) and
     * the sender lacks allium.nick.impersonate, that name is resolved. If it belongs to another
     * UUID the nickname is refused; if the lookup fails it is refused; if the name is unknown it
     * is allowed.
     */
    private void saveNick(CommandSender sender, UUID target, @Nullable String nickname) {
        String plain = nickname == null ? "" : TextFormatter.parse(nickname).toPlainText();
        if (nickname != null && plain.matches("[A-Za-z0-9_]{1,16}") && !sender.hasPermission("allium.nick.impersonate")) {
            plugin.getPlayerNames().resolve(plain)
                    .whenComplete((found, error) -> BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender,
                            () -> {
                        if (closed) return;
                        if (error != null) {
                            tell(sender, Messages.CHAT_NICK_LOOKUP_UNAVAILABLE);
                            return;
                        }
                        if (found.isPresent() && !found.get().uuid().equals(target)) {
                            tell(sender, Messages.CHAT_NICK_UNAVAILABLE);
                            return;
                        }
                        persistNick(sender, target, nickname);
                    }, () -> {}, 0L));
            return;
        }
        persistNick(sender, target, nickname);
    }

    /**
     * The busy guard applies only while the target has a session; offline targets are written
     * without it. The profile is reloaded after the write so the reply and the session show the
     * stored value.
     */
    private void persistNick(CommandSender sender, UUID target, @Nullable String nickname) {
        Session busySession = sessions.get(target);
        if (busySession != null && !busySession.busy.compareAndSet(false, true)) {
            tell(sender, Messages.CHAT_PROFILE_BUSY);
            return;
        }
        workFor(sender, () -> {
            repository.nickname(target, nickname);
            return repository.load(target);
        }, state -> {
            Session session = sessions.get(target);
            // If the target rejoined during the write, the old session's busy flag is released
            // too.
            if (busySession != null && busySession != session) busySession.busy.set(false);
            if (session != null) {
                session.nickname = state.nickname();
                session.busy.set(false);
                // Names are republished on the target's owner thread, since the io callback runs
                // on the sender's thread.
                if (session.ready) UtilitySupport.onOwner(plugin, session.player, () -> { if (same(session) && session.ready) update(session); });
            }
            if (nickname == null) tell(sender, Messages.NICK_RESET);
            else tell(sender, Messages.NICK_SET, "{nick}", state.nickname());
        }, error -> { if (busySession != null) busySession.busy.set(false); tell(sender, Messages.CHAT_NICK_SAVE_FAILED); });
    }

    /**
     * Only the part of the label after the last colon counts, so "allium:local" and "local" behave
     * the same. Example: "allium:local" yields "local".
     */
    private void channel(CommandSender sender, String label, String[] arguments) {
        if (!(sender instanceof Player player)) throw new ChatFailure(Messages.CHAT_CHANNEL_PLAYER_ONLY);
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.ready) throw new ChatFailure(Messages.CHAT_PROFILE_NOT_READY);
        String requested = label.substring(label.lastIndexOf(':') + 1);
        ChatSettings.Channel requestedChannel = settings.resolve(requested);
        if (!settings.channelsEnabled()) {
            // With channels disabled, only the global labels work: with no text they select the
            // default channel, and with text they shout, which needs the shout permission.
            if (!ChatSettings.GLOBAL_LABELS.contains(requested)) {
                throw new ChatFailure(Messages.CHAT_CHANNELS_DISABLED_USE_GLOBAL);
            } if (arguments.length == 0) choose(session, settings.defaultChannel(), true);
            else if (shout(player, requested))
                send(player, settings.defaultChannel(), String.join(" ", arguments), null);
            return;
        } if (requested.equals("channel") || requestedChannel == null) {
            if (arguments.length == 0) {
                tell(player, Messages.CHAT_CHANNELS_LIST, "{channels}",
                        String.join(", ", complete(player, "")));
            } else if (arguments.length >= 2 && arguments.length <= 3) {
                ChatSettings.Channel target = settings.resolve(arguments[1]);
                if (target == null) throw new ChatFailure(Messages.CHAT_CHANNEL_UNKNOWN);
                if (arguments[0].equalsIgnoreCase("join")) {
                    if (arguments.length == 3 && !Set.of("read", "write").contains(arguments[2]))
                        throw new ChatFailure(Messages.CHAT_CHANNEL_DIRECTION_INVALID);
                    choose(session, target.id(), arguments.length < 3 || !arguments[2].equals("read"));
                } else if (arguments[0].equalsIgnoreCase("leave")) {
                    LinkedHashSet<String> reads = new LinkedHashSet<>(session.reads); reads.remove(target.id());
                    saveChannels(session, session.write.equals(target.id()) ? settings.defaultChannel() : session.write, reads);
                } else throw new ChatFailure(Messages.CHAT_CHANNEL_ACTION_INVALID);
            } else throw new UsageFailure();
        } else if (arguments.length > 0) {
            // A channel label with text sends a one-off message there without changing the saved
            // channel. The default channel needs the shout permission.
            if (!requestedChannel.id().equals(settings.defaultChannel()) || shout(player, requested))
                send(player, requestedChannel.id(), String.join(" ", arguments), null);
        } else choose(session, session.write.equals(requestedChannel.id())
                        ? settings.defaultChannel() : requestedChannel.id(), true);
    }

    /**
     * Sends the denial message itself; callers just stop when this returns false.
     */
    private boolean shout(Player player, String command) {
        if (player.hasPermission(SHOUT)) return true;
        tell(player, Messages.HIDE_NO_PERMISSION, "{cmd}", command); return false;
    }

    /**
     * The channel is always added to reads, and also becomes the write channel when write is true.
     * Denials throw ChatFailure for dispatch to report.
     */
    private void choose(Session session, String channelId, boolean write) {
        ChatSettings.Channel channel = settings.channels().get(channelId);
        if (channel == null || (write ? !canWrite(session.player, channel) : !canRead(session.player, channel)))
            throw new ChatFailure(Messages.CHAT_CHANNEL_JOIN_DENIED);
        LinkedHashSet<String> reads = new LinkedHashSet<>(session.reads); reads.add(channelId);
        saveChannels(session, write ? channelId : session.write, reads);
    }

    /**
     * The session changes only after the repository write succeeds and the session is still
     * current. busy is released on success and failure, and a concurrent change is refused with
     * CHAT_PROFILE_BUSY.
     */
    private void saveChannels(Session session, String write, Set<String> reads) {
        if (!session.busy.compareAndSet(false, true)) throw new ChatFailure(Messages.CHAT_PROFILE_BUSY);
        workFor(session.player, () -> {
            repository.channels(session.player.getUniqueId(), write, reads); return Boolean.TRUE;
        }, saved -> { session.busy.set(false); if (same(session)) {
            session.write = write; session.reads = Set.copyOf(reads);
            tell(session.player, Messages.CHAT_CHANNEL_SAVED, "{channel}", write);
        } }, error -> { session.busy.set(false); tell(session.player, Messages.CHAT_CHANNEL_SAVE_FAILED); });
    }

    /**
     * Channels are matched on a lower-cased prefix, filtered to readable ones, sorted, and capped
     * at 64.
     */
    public List<String> complete(Player player, String prefix) {
        return settings.channels().values().stream().filter(channel -> canRead(player, channel)
                        && channel.id().startsWith(prefix.toLowerCase(Locale.ROOT)))
                .map(ChatSettings.Channel::id).sorted().limit(64).toList();
    }

    /**
     * One argument deletes that history id. Two arguments delete the named player's last 1 to 200
     * messages, after resolving the name asynchronously. The audit log line is written before the
     * deletion.
     */
    private void delete(CommandSender sender, String[] arguments) {
        if (!(sender.hasPermission("allium.delmsg")
                || sender.hasPermission("allium.deletemsg")
                || sender.hasPermission("allium.staff"))) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        if (arguments.length == 1) {
            if (history.find(arguments[0]).isEmpty()) {
                tell(sender, Messages.CHAT_DELETE_NOT_FOUND); return;
            } auditDeletion(sender, List.of(arguments[0]));
            deleteIds(List.of(arguments[0]));
            tell(sender, Messages.CHAT_DELETE_SUCCESS);
            return;
        } if (arguments.length != 2) throw new UsageFailure();
        int amount;
        try {
            amount = Integer.parseInt(arguments[1]);
        } catch (NumberFormatException exception) {
            tell(sender, Messages.CHAT_DELETE_AMOUNT);
            return;
        } if (amount < 1 || amount > 200) {
            tell(sender, Messages.CHAT_DELETE_AMOUNT); return;
        } plugin.getPlayerNames().resolve(arguments[0]).whenComplete((found, error) ->
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
            if (closed) return;
            if (error != null || found.isEmpty()) tell(sender, Messages.CHAT_PLAYER_NOT_FOUND);
            else {
                List<String> ids = history.recentBySender(found.get().uuid(), amount)
                        .stream().map(ChatHistory.Message::id).toList();
                auditDeletion(sender, ids); deleteIds(ids);
                tell(sender, Messages.CHAT_DELETE_MULTIPLE);
            }
        }, () -> {}, 0L));
    }

    /**
     * Ids no longer in history count as deleted, so the packet guard also blocks lines that have
     * aged out.
     */
    public boolean deletedIdentity(String messageId) {
        return history.find(messageId).map(message -> message.deleted().get()).orElse(true);
    }

    /**
     * The other plugin's event class is loaded through its own class loader without initializing
     * it. The component tree is searched breadth-first, at most 16 384 nodes, for an insertion
     * tagged with a history id; a deleted id cancels the packet and its original copy.
     */
    private void installInteractiveGuard() {
        Plugin interactiveChat = plugin.getServer().getPluginManager().getPlugin("InteractiveChat");
        if (interactiveChat == null || !interactiveChat.isEnabled()) return;
        try {
            Class<?> eventClass = Class.forName("com.loohp.interactivechat.api.events.PreChatPacketSendEvent",
                    false, interactiveChat.getClass().getClassLoader());
            Method component = eventClass.getMethod("getComponent");
            Method insertion = component.getReturnType().getMethod("insertion");
            Method children = component.getReturnType().getMethod("children");
            Method sendOriginal = eventClass.getMethod("setSendOriginalIfCancelled", boolean.class);
            plugin.getServer().getPluginManager().registerEvent(eventClass, this,
                    EventPriority.HIGHEST, (listener, event) -> {
                try {
                    ArrayDeque<Object> nodes = new ArrayDeque<>();
                    Object root = component.invoke(event); if (root != null) nodes.add(root);
                    for (int scanned = 0; !nodes.isEmpty() && scanned++ < 16_384;) {
                        Object node = nodes.remove(); String action = (String) insertion.invoke(node);
                        if (action != null && action.startsWith("allium:chat:id:")
                                && deletedIdentity(action.substring("allium:chat:id:".length())))
                            {
                                sendOriginal.invoke(event, false);
                                ((Cancellable) event).setCancelled(true); return;
                            }
                        nodes.addAll((List<?>) children.invoke(node));
                    }
                } catch (ReflectiveOperationException exception) {
                    // Reflection failures inside the handler are reported to Bukkit as event
                    // errors instead of being swallowed.
                    throw new EventException(exception);
                }
            }, PluginStart.bukkitPlugin(plugin), false);
        } catch (ReflectiveOperationException exception) {
            plugin.logger().warning("InteractiveChat delayed-deletion guard unavailable.");
        }
    }

    private void auditDeletion(CommandSender sender, List<String> ids) {
        plugin.logger().info("Chat deletion actor=" + (sender instanceof Player player
                ? player.getUniqueId() : "CONSOLE") + " messages=" + String.join(",", ids));
    }

    /**
     * Checked twice: before scheduling, and again on the owner thread, because the service may
     * close or the player leave in between.
     */
    private void tell(CommandSender sender, Messages message, String... replacements) {
        if (closed || sender instanceof Player player && !player.isOnline()) return;
        UtilitySupport.onOwner(plugin, sender, () -> {
            if (!closed && (!(sender instanceof Player player) || player.isOnline())) {
                plugin.getMessageManager().send(sender, message, replacements);
            }
        });
    }

    /**
     * Converted by dispatch into the command's usage message.
     */
    private static final class UsageFailure extends IllegalArgumentException {
        UsageFailure() { super("usage"); }
    }

    /**
     * Carries the message key for dispatch; its default text becomes the exception message.
     */
    private static final class ChatFailure extends IllegalArgumentException {
        final Messages message;
        ChatFailure(Messages message) { super(message.getDefault()); this.message = message; }
    }

    @FunctionalInterface
    private interface Query<T> {
        /**
         * Allows repository calls that throw checked exceptions.
         */
        T run() throws Exception;
    }

    /**
     * Runs the query on io and hands the result or error to a handler on the sender's owner
     * thread. The same handler is passed for both scheduler callbacks, so it runs whichever one
     * the helper invokes; after close nothing runs. If io rejects the task, failure runs at once
     * on the calling thread.
     */
    private <T> void workFor(CommandSender sender, Query<T> query, Consumer<T> success,
                             Consumer<Throwable> failure) {
        try {
            io.execute(() -> {
                try {
                    T value = query.run();
                    BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender,
                            () -> { if (!closed) success.accept(value); }, () -> { if (!closed) success.accept(value); }, 0L);
                } catch (Exception error) {
                    BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender,
                            () -> { if (!closed) failure.accept(error); }, () -> { if (!closed) failure.accept(error); }, 0L);
                }
            });
        } catch (RejectedExecutionException error) {
            failure.accept(error);
        }
    }

    @Override
    public void close() {
        // Set before anything else so callbacks already queued see the service as closed.
        closed = true;
        tick.cancel(); HandlerList.unregisterAll(this); relay.close();
        if (packetMirror != null) try { packetMirror.close(); } catch (Exception ignored) {}
        // Sessions are copied before clearing so their names can still be restored.
        List<Session> playersToRestore = List.copyOf(sessions.values());
        sessions.clear(); refresh.clear(); refreshInFlight.clear(); history.clear(); replays.clear();
        filterPolicy.clear();
        for (Session session : playersToRestore) {
            if (!session.player.isOnline()) continue;
            boolean hadTab = session.lastTab != null;
            // Scheduling needs an enabled plugin. On Folia with the plugin enabled, names are
            // reset on each owner thread; otherwise they are reset directly.
            if (BukkitServerThread.isFolia() && plugin.isEnabled()) {
                UtilitySupport.onOwner(plugin, session.player, () -> {
                    session.player.setDisplayName(session.player.getName());
                    if (hadTab) session.player.setPlayerListName(null);
                });
            } else {
                session.player.setDisplayName(session.player.getName());
                if (hadTab) session.player.setPlayerListName(null);
            }
        }
    }
}
