/*
 * Lets a viewer open another player's inventory or ender chest in a chest GUI, either live from an
 * online target or from the target's playerdata file when they are offline, and writes the
 * viewer's edits back. A command is checked and its name resolved asynchronously.
 * handleTargetResolution then picks the online path, the Folia regional path or the offline path.
 * Each path builds an InspectionSession, registers it in the id, target and viewer indexes and
 * opens its GUI. Click and drag handlers validate each edit and queue a flush, which diffs the GUI
 * against lastSyncedSlots and applies only the changed slots, either to the live inventory or
 * through a hash-checked file save. Login, join, quit, death and a periodic refresh retire or
 * resync sessions, and enable() must run first because closed starts true.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.gui.GuiIcons;
import codes.castled.allium.gui.PanelMoves;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.InspectionLayout.InspectionMode;
import codes.castled.allium.moderation.InspectionLayout.InspectionType;
import codes.castled.allium.moderation.InspectionLayout.ItemSummary;
import codes.castled.allium.moderation.InspectionLayout.SlotDelta;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.Nullable;

/** Safe, fenced /invsee and /enderchest inspection for online and known offline players. */
public final class InspectionService implements Listener {
	/**
	 * Each extra node is checked together with its base node. For example, an offline edit of an
	 * inventory needs allium.invsee, allium.invsee.offline and allium.invsee.edit, as
	 * hasOfflineOpenPermission shows.
	 */
	public static final String PERMISSION_INVSEE = "allium.invsee";
	public static final String PERMISSION_INVSEE_EDIT = "allium.invsee.edit";
	public static final String PERMISSION_INVSEE_OFFLINE = "allium.invsee.offline";
	public static final String PERMISSION_ENDERCHEST = "allium.enderchest";
	public static final String PERMISSION_ENDERCHEST_OTHERS = "allium.enderchest.others";
	public static final String PERMISSION_ENDERCHEST_EDIT = "allium.enderchest.edit";
	public static final String PERMISSION_ENDERCHEST_OFFLINE = "allium.enderchest.offline";
	/**
	 * Serves as the whole moderation policy when no DisciplineService is given, and lets holders
	 * skip the periodic canModerate re-check in the refresh loops.
	 */
	public static final String PERMISSION_BYPASS = "allium.moderation.bypass";

	/**
	 * One value bounds both the pre-login wait for pending offline writes and the fence passed to
	 * beginLoginFence.
	 */
	private static final long LOGIN_FENCE_TIMEOUT_MILLIS = 5_000L;
	/**
	 * Passed as both the delay and the period of the repeating refresh task that compares online
	 * sessions with the live inventory.
	 */
	private static final long ONLINE_REFRESH_MILLIS = 150L;
	/**
	 * Key of activeMutableSessions. Only editable sessions claim a key, so there is at most one
	 * editor per target and inventory type, while any number of read-only viewers can coexist.
	 */
	public record SessionKey(UUID targetUuid, InspectionType type) {}

	/** GUI ownership marker; the inventory is bound right after creation. */
	public static final class InspectionHolder implements InventoryHolder {
		/**
		 * Lets GUI events map an open inventory back to its session through sessionsById.
		 */
		private final UUID sessionId;
		private final InspectionType type;
		private final InspectionMode mode;
		private final boolean editable;
		/**
		 * Null until buildGui calls bind, which it does right after createInventory.
		 */
		private Inventory inventory;

		InspectionHolder(UUID sessionId, InspectionType type, InspectionMode mode, boolean editable) {
			this.sessionId = sessionId;
			this.type = type;
			this.mode = mode;
			this.editable = editable;
		}

		public UUID sessionId() { return sessionId; }
		public InspectionType type() { return type; }
		public InspectionMode mode() { return mode; }
		public boolean editable() { return editable; }
		void bind(Inventory inventory) { this.inventory = inventory; }
		@Override public Inventory getInventory() { return inventory; }
	}

	/**
	 * Per-viewer state of one open inspection. Flags are volatile because scheduler hops and io
	 * tasks read and write them from other threads.
	 */
	private static final class InspectionSession {
		final UUID sessionId = UUID.randomUUID();
		final Player viewer;
		final UUID viewerUuid;
		final String viewerName;
		final UUID targetUuid;
		final String targetName;
		final InspectionType type;
		final InspectionMode mode;
		final boolean editable;
		final InspectionHolder holder;
		/**
		 * Assigned just before active is set, so it is null only for a session that never opened;
		 * closeAndUnregisterSession checks for that.
		 */
		Inventory gui;
		/**
		 * True from just before registration until unregisterSession. Handlers treat an inactive
		 * session as gone.
		 */
		volatile boolean active;
		/**
		 * Set when an edit has queued a flush and cleared when the flush starts. The refresh loops
		 * skip flagged sessions, so pending GUI edits are not overwritten by a live read.
		 */
		volatile boolean flushScheduled;
		/**
		 * While true, recomputeTargetGuard keeps the target in activeTargetGuards, so the target's
		 * own inventory actions are cancelled until the flush applies the edit.
		 */
		volatile boolean guardActive;
		/**
		 * True while an offline save runs on io. It stops a second save from starting and makes
		 * the close handler defer the summary.
		 */
		volatile boolean writeInFlight;
		/**
		 * Once set, abortSession returns early, so each session is aborted, messaged and audited
		 * at most once.
		 */
		volatile boolean aborted;
		/** Folia: prevents stacking regional refresh hops for one session. */
		final AtomicBoolean refreshInFlight = new AtomicBoolean();
		/**
		 * Sum of changed slots over all successful offline saves. For example, saves of 3 and 2
		 * slots report 5 in the summary.
		 */
		volatile int savedChanges;
		/**
		 * Set when the viewer closes while a write is in flight. The write's completion callback
		 * then sends the summary.
		 */
		volatile boolean summaryPending;
		/**
		 * The target's selected hotbar slot for INVSEE, or -1 for ender chests. It decides where
		 * InspectionLayout places the main-hand item and the locked marker slot.
		 */
		volatile int held = -1;

		/** Optional Back button; only rendered for INVSEE sessions. */
		@Nullable
		BackButton back;

		/** Last player-slot contents known to match the target. */
		volatile ItemStack[] lastSyncedSlots;
		/** Raw playerdata bytes the next offline save is checked against. */
		volatile byte[] currentRawBytes;
		/** SHA-256 of the raw playerdata bytes the next offline save is checked against. */
		volatile byte[] currentHash;
		/** Bukkit-owned playerdata values preserved across offline writes. */
		volatile Map<String, String> bukkitValues;
		/**
		 * Installed by the pre-login path before a flush. completeLoginFlush resolves it on every
		 * exit of an offline flush, so a waiting login never depends on a write that will not
		 * happen.
		 */
		volatile CompletableFuture<Void> loginFlushFuture;

		/**
		 * Names pass through safeName before use in messages and audits. The holder gets this
		 * session's id so GUI events can find the session.
		 */
		InspectionSession(Player viewer, UUID targetUuid, String targetName, InspectionType type, InspectionMode mode,
				boolean editable) {
			this.viewer = viewer;
			this.viewerUuid = viewer.getUniqueId();
			this.viewerName = MessagingService.safeName(viewer.getName());
			this.targetUuid = targetUuid;
			this.targetName = MessagingService.safeName(targetName);
			this.type = type;
			this.mode = mode;
			this.editable = editable;
			this.holder = new InspectionHolder(sessionId, type, mode, editable);
		}

		/**
		 * A fresh record on each call. Value equality makes remove(key(), session) release only
		 * this session's claim.
		 */
		SessionKey key() {
			return new SessionKey(targetUuid, type);
		}
	}

	private final PluginStart plugin;
	private final ModerationRepository repository;
	/**
	 * Null when the codec could not be created. Every offline path checks for null before use.
	 */
	private final @Nullable OfflinePlayerDataStore offlineStore;
	private final Executor io;
	/**
	 * Decides whether the viewer may moderate the target; failing it answers DISCIPLINE_EXEMPT.
	 */
	private final BiPredicate<CommandSender, UUID> canModeratePolicy;
	private final Predicate<Player> busyPolicy;
	/**
	 * True means the target has a pending workflow hold, and offline edits and clears are refused.
	 */
	private final Predicate<UUID> offlineHoldPolicy;
	private final Supplier<PlayerNameService> nameService;
	/**
	 * Claimed with putIfAbsent before any GUI exists, so two editors racing for the same target
	 * and type cannot both open. Every failure path releases the claim with remove(key, session).
	 */
	private final Map<SessionKey, InspectionSession> activeMutableSessions = new ConcurrentHashMap<>();
	private final Map<UUID, InspectionSession> sessionsById = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write lists let event handlers iterate while sessions are unregistered during that
	 * iteration.
	 */
	private final Map<UUID, CopyOnWriteArrayList<InspectionSession>> sessionsByTarget = new ConcurrentHashMap<>();
	private final Map<UUID, CopyOnWriteArrayList<InspectionSession>> sessionsByViewer = new ConcurrentHashMap<>();
	/**
	 * Targets whose own inventory interactions are cancelled while an online edit is pending. A target is a member
	 * while some active session for it has {@code guardActive} set; {@link #recomputeTargetGuard(UUID)} derives this
	 * from the registered sessions.
	 */
	private final Set<UUID> activeTargetGuards = ConcurrentHashMap.newKeySet();
	/** At most one queued inventory resync per viewer. */
	private final Set<UUID> resyncQueued = ConcurrentHashMap.newKeySet();
	/**
	 * Held so disable() can cancel the repeating refresh.
	 */
	private TaskHandle refreshHandle;
	/**
	 * Starts true, so commands answer INSPECT_UNAVAILABLE until enable(). It is checked again
	 * inside scheduled bodies so late tasks do nothing after disable().
	 */
	private volatile boolean closed = true;
	/**
	 * Allows only one offline clear batch at a time. It is claimed with compareAndSet and released
	 * in a finally block or on rejection.
	 */
	private final AtomicBoolean offlineClearRunning = new AtomicBoolean();
	private volatile boolean offlineEditingEnabled = false;

	/** The slot reserved for the Back button in an INVSEE GUI. */
	static final int BACK_BUTTON_SLOT = 44;

	/**
	 * Without a DisciplineService, the moderation check reduces to the bypass permission. The
	 * offline store is built from the server's playerdata directory.
	 */
	public InspectionService(PluginStart plugin, ModerationRepository repository, DisciplineService discipline,
			Executor io) {
		this(plugin, repository, createOfflineStore(plugin), io,
				discipline == null ? (sender, uuid) -> sender.hasPermission(PERMISSION_BYPASS) : discipline::canModerate,
				defaultBusyPolicy(plugin),
				defaultOfflineHoldPolicy(plugin, repository), plugin::getPlayerNames);
	}

	InspectionService(PluginStart plugin, ModerationRepository repository, OfflinePlayerDataStore offlineStore,
			Executor io, BiPredicate<CommandSender, UUID> canModeratePolicy,
			Predicate<Player> busyPolicy, Supplier<PlayerNameService> nameService) {
		this(plugin, repository, offlineStore, io, canModeratePolicy, busyPolicy,
				defaultOfflineHoldPolicy(plugin, repository), nameService);
	}

	/**
	 * Holds the full set of dependencies. The shorter constructors fill in the default hold policy
	 * and the default offline store.
	 */
	InspectionService(PluginStart plugin, ModerationRepository repository,
			@Nullable OfflinePlayerDataStore offlineStore, Executor io,
			BiPredicate<CommandSender, UUID> canModeratePolicy,
			Predicate<Player> busyPolicy, Predicate<UUID> offlineHoldPolicy,
			Supplier<PlayerNameService> nameService) {
		this.plugin = Objects.requireNonNull(plugin, "plugin");
		this.repository = Objects.requireNonNull(repository, "repository");
		this.offlineStore = offlineStore;
		this.io = Objects.requireNonNull(io, "io");
		this.canModeratePolicy = Objects.requireNonNull(canModeratePolicy, "canModeratePolicy");
		this.busyPolicy = Objects.requireNonNull(busyPolicy, "busyPolicy");
		this.offlineHoldPolicy = Objects.requireNonNull(offlineHoldPolicy, "offlineHoldPolicy");
		this.nameService = Objects.requireNonNull(nameService, "nameService");
	}

	/**
	 * Runs while the plugin starts. On failure it returns null, and every offline feature then
	 * reports unavailable instead of throwing.
	 */
	private static @Nullable OfflinePlayerDataStore createOfflineStore(PluginStart plugin) {
		try {
			return new OfflinePlayerDataStore(PlayerDataFiles.directory(plugin.getServer()),
					new CraftBukkitPlayerDataCodec(plugin.getServer()));
		} catch (RuntimeException | LinkageError e) {
			// Do not fail plugin start; offline editing is simply unavailable. A missing or mismatched helper
			// class surfaces as a LinkageError (e.g. NoClassDefFoundError), so it is caught too.
			plugin.logger().severe("Offline playerdata codec initialization FAILED; offline /invsee and "
					+ "/enderchest editing is DISABLED: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return whether offline {@code /invsee}/{@code /enderchest} editing passed the codec self-test at enable time
	 */
	public boolean isOfflineEditingEnabled() {
		return offlineEditingEnabled;
	}

	/**
	 * Fails closed: when the hold lookup throws SQLException, the UUID is treated as held, so the
	 * edit or clear is refused and not allowed blindly.
	 */
	private static Predicate<UUID> defaultOfflineHoldPolicy(PluginStart plugin,
			ModerationRepository repository) {
		return uuid -> {
			try {
				return repository.hasPendingWorkflowHold(uuid);
			} catch (SQLException e) {
				plugin.logger().warning(
						"Refusing offline edit for " + uuid + ": could not check pending holds: " + e.getMessage());
				return true;
			}
		};
	}

	/**
	 * A player is busy when the enabled mail or kits module reports them busy. With no module
	 * manager, nobody is busy.
	 */
	private static Predicate<Player> defaultBusyPolicy(PluginStart plugin) {
		return p -> {
			if (plugin.getModuleManager() == null) return false;
			if (plugin.getModuleManager().getModule("mail") instanceof MailModule m
					&& m.isEnabled() && m.mail() != null && m.mail().busy(p)) return true;
			return plugin.getModuleManager().getModule("kits") instanceof KitsModule k
					&& k.isEnabled() && k.kits() != null && k.kits().busy(p);
		};
	}

	/**
	 * The order matters. closed is cleared first so scheduled work runs, the codec self-test
	 * decides offlineEditingEnabled, listeners are registered, players already online are marked,
	 * and then the refresh task starts.
	 */
	public void enable() {
		closed = false;
		if (offlineStore == null) {
			offlineEditingEnabled = false;
		} else {
			// A failing codec self-test disables offline editing instead of failing the enable.
			try {
				offlineStore.runCodecSelfTest();
				offlineEditingEnabled = true;
			} catch (IOException | RuntimeException | LinkageError e) {
				offlineEditingEnabled = false;
				plugin.logger().severe("Offline playerdata codec startup self-test FAILED; disabling offline "
						+ "/invsee and /enderchest editing: " + e.getMessage());
			}
		}
		// Players who joined before this point produced no join event for this service, so they
		// are marked online here, and offline loads refuse them.
		plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
		// Mark every already-online player so offline loads refuse them.
		for (Player player : plugin.getServer().getOnlinePlayers()) {
			if (player != null && player.isOnline() && offlineStore != null) offlineStore.markOnline(player.getUniqueId());
		}
		if (plugin.getScheduler() != null) {
			// The task body does nothing and returns false once closed is set; otherwise it
			// refreshes every online session.
			refreshHandle = plugin.getScheduler().repeatOnServer(() -> {
				if (closed) return false;
				refreshOnlineSessions();
				return true;
			}, ONLINE_REFRESH_MILLIS, ONLINE_REFRESH_MILLIS);
		}
	}

	/**
	 * Sets closed first, so runFor and scheduled bodies stop starting new work. Then it flushes
	 * pending edits where that can run synchronously, closes every session, clears all indexes and
	 * drains the executor.
	 */
	public void disable() {
		closed = true;
		if (refreshHandle != null) {
			refreshHandle.cancel();
			refreshHandle = null;
		}
		// Final flush of pending edits; on Folia the synchronous flush is skipped.
		for (InspectionSession session : List.copyOf(sessionsById.values())) {
			if (session.editable && session.flushScheduled) {
				if (session.mode == InspectionMode.ONLINE) {
					if (!BukkitServerThread.isFolia()) flushOnlineSession(session);
				} else if (session.mode == InspectionMode.OFFLINE) {
					if (!BukkitServerThread.isFolia()) flushOfflineSession(session);
				}
			}
			// Viewers' GUIs are closed except on Folia after the plugin is already disabled.
			closeAndUnregisterSession(session, !BukkitServerThread.isFolia() || plugin.isEnabled(), "plugin-disable");
		}
		HandlerList.unregisterAll(this);
		activeMutableSessions.clear();
		sessionsById.clear();
		sessionsByTarget.clear();
		sessionsByViewer.clear();
		activeTargetGuards.clear();
		// Only an ExecutorService is shut down; a plain Executor is left alone. Queued audit rows
		// and offline saves get up to 5 seconds to finish.
		if (io instanceof ExecutorService service) {
			service.shutdown();
			try {
				if (!service.awaitTermination(5, TimeUnit.SECONDS)) {
					plugin.logger().warning("Inspection executor did not drain within 5s; forcing shutdown.");
					service.shutdownNow();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				service.shutdownNow();
			}
		}
	}

	public void reloadSettings() {
	}

	/**
	 * Same as the three-argument form with no Back button.
	 */
	public void dispatchInvsee(CommandSender sender, String[] args) {
		dispatchInvsee(sender, args, null);
	}

	/**
	 * Optional Back button for the invsee GUI: {@code lore} is shown on the arrow item and {@code action} runs on the
	 * viewer's thread when the button is clicked.
	 */
	public record BackButton(String lore, Runnable action) {}

	/**
	 * Checks run in this order: sender is a player, service open, exactly one argument,
	 * permission, then a cheap self-name check. The UUID comparison in handleTargetResolution
	 * catches self-targets that this name check misses.
	 */
	public void dispatchInvsee(CommandSender sender, String[] args,
			@Nullable BackButton back) {
		if (!(sender instanceof Player player)) {
			send(sender, Messages.PLAYER_ONLY);
			return;
		}
		if (closed) {
			send(player, Messages.INSPECT_UNAVAILABLE);
			return;
		}
		if (args.length != 1) {
			CommandUsageCard.sendInvalid(plugin, player, "invsee", "/invsee <player>", "/invsee <player>");
			return;
		}
		if (!player.hasPermission(PERMISSION_INVSEE)) {
			send(player, Messages.NO_PERMISSION);
			return;
		}
		String targetName = MessagingService.safeName(args[0]);
		if (targetName.equalsIgnoreCase(player.getName())) {
			send(player, Messages.INSPECT_SELF);
			return;
		}
		resolveAndOpen(player, targetName, InspectionType.INVSEE, back);
	}

	/**
	 * With no argument or the viewer's own name, the viewer's own chest opens directly. Only other
	 * targets need PERMISSION_ENDERCHEST_OTHERS, and at most one argument is accepted.
	 */
	public void dispatchEnderchest(CommandSender sender, String[] args) {
		if (!(sender instanceof Player player)) {
			send(sender, Messages.PLAYER_ONLY);
			return;
		}
		if (closed) {
			send(player, Messages.INSPECT_UNAVAILABLE);
			return;
		}
		if (args.length > 1) {
			CommandUsageCard.sendInvalid(plugin, player, "enderchest", "enderchest", "/enderchest [player]");
			return;
		}
		if (!player.hasPermission(PERMISSION_ENDERCHEST)) {
			send(player, Messages.NO_PERMISSION);
			return;
		}
		if (args.length == 0 || args[0].equalsIgnoreCase(player.getName())) {
			openSelfEnderchest(player);
			return;
		}
		if (!player.hasPermission(PERMISSION_ENDERCHEST_OTHERS)) {
			send(player, Messages.NO_PERMISSION);
			return;
		}
		resolveAndOpen(player, MessagingService.safeName(args[0]), InspectionType.ENDERCHEST, null);
	}

	/**
	 * Refused while someone holds an editable session on this player's ender chest, so the owner
	 * and an editor never write the same chest at once. The audit entry uses mode SELF.
	 */
	private void openSelfEnderchest(Player player) {
		// Self ender chest opens the live inventory directly; no session GUI is created.
		if (closed || !player.isOnline()) return;
		if (busyPolicy.test(player) || activeMutableSessions.containsKey(new SessionKey(player.getUniqueId(), InspectionType.ENDERCHEST))) {
			send(player, Messages.INSPECT_BUSY);
			return;
		}
		player.openInventory(player.getEnderChest());
		String actor = MessagingService.safeName(player.getName());
		String detail = InspectionLayout.formatAuditDetail(InspectionType.ENDERCHEST, InspectionMode.SELF, true, "self", List.of());
		logInspection("ENDERCHEST_OPEN", actor, player.getUniqueId(), actor, detail);
	}

	/**
	 * The name service resolves asynchronously. whenComplete hops back to the viewer's thread
	 * through runFor before anything else happens, and any resolution error becomes
	 * INSPECT_UNAVAILABLE.
	 */
	private void resolveAndOpen(Player viewer, String targetName, InspectionType type,
			@Nullable BackButton back) {
		PlayerNameService service = nameService.get();
		if (service == null) {
			// Name service unavailable: fall back to an exact, visible online match only.
			Player exactOnline = findVisibleExactOnline(viewer, targetName);
			if (exactOnline == null) {
				handleTargetResolution(viewer, targetName, Optional.empty(), type, back);
			} else {
				handleTargetResolution(viewer, targetName, Optional.of(new NameCache.Entry(exactOnline.getUniqueId(),
						exactOnline.getName(), System.currentTimeMillis())), type, back);
			}
			return;
		}
		try {
			service.resolve(targetName).whenComplete((resolved, error) -> runFor(viewer, () -> {
				if (closed || !viewer.isOnline()) return;
				if (error != null) {
					send(viewer, Messages.INSPECT_UNAVAILABLE);
					return;
				}
				// A null result is treated as no match.
				handleTargetResolution(viewer, targetName, resolved == null ? Optional.empty() : resolved, type, back);
			}));
		} catch (RejectedExecutionException e) {
			send(viewer, Messages.INSPECT_UNAVAILABLE);
		}
	}

	/** Exact-name online lookup that respects {@link PlayerNameVisibility#canSeeTarget}. */
	private @Nullable Player findVisibleExactOnline(Player viewer, String name) {
		Player online = plugin.getServer().getPlayerExact(name);
		if (online != null && online.isOnline() && PlayerNameVisibility.canSeeTarget(viewer, online)) return online;
		return null;
	}

	/**
	 * Permission is checked again because the viewer may have lost it during async resolution.
	 * Then there are four outcomes: no match, self, offline or hidden target (offline path), or
	 * visible online target, which is checked for moderation, Folia region, death and busy.
	 */
	private void handleTargetResolution(Player viewer, String requestedName, Optional<NameCache.Entry> resolved,
			InspectionType type, @Nullable BackButton back) {
		if (closed || !viewer.isOnline()) return;
		if (!hasOpenCommandPermission(viewer, type, true)) {
			send(viewer, Messages.NO_PERMISSION);
			return;
		}
		if (resolved.isEmpty()) {
			if (handleOfflineOrHiddenDenial(viewer, requestedName, type)) {
				send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", requestedName);
			}
			return;
		}
		NameCache.Entry entry = resolved.get();
		UUID targetUuid = entry.uuid();
		String targetName = MessagingService.safeName(entry.name());
		if (targetUuid.equals(viewer.getUniqueId())) {
			// A self-target through name resolution gets the same treatment as the direct checks:
			// INVSEE refuses, and ENDERCHEST opens the viewer's own chest.
			if (type == InspectionType.INVSEE) send(viewer, Messages.INSPECT_SELF); else openSelfEnderchest(viewer);
			return;
		}
		Player onlineTarget = plugin.getServer().getPlayer(targetUuid);
		boolean targetOnline = onlineTarget != null && onlineTarget.isOnline();
		// A hidden online target first needs the offline permission, like an offline one. It is
		// then refused at the next check because it is online. For example, a viewer who cannot
		// see the target gets INSPECT_OFFLINE_REQUIRED without the offline node and
		// INSPECT_OFFLINE_UNAVAILABLE with it.
		if (!targetOnline || !PlayerNameVisibility.canSeeTarget(viewer, onlineTarget)) {
			if (!handleOfflineOrHiddenDenial(viewer, targetName, type)) return;
			if (offlineStore == null) {
				send(viewer, Messages.INSPECT_UNAVAILABLE);
				return;
			}
			// isOnlineOrFenced covers players marked online and players inside a login fence.
			// Reading the file then would race with the server's own load of that data.
			if (targetOnline || offlineStore.isOnlineOrFenced(targetUuid)) {
				send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
				return;
			}
			boolean elevated = viewer.hasPermission(editPermission(type));
			// Refuse edit access up front when offline editing is disabled, instead of falling back to read-only.
			if (elevated && !offlineEditingEnabled) {
				send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
				return;
			}
			openOfflineSession(viewer, targetUuid, targetName, type, elevated, back);
			return;
		}
		if (!canModeratePolicy.test(viewer, targetUuid)) {
			send(viewer, Messages.DISCIPLINE_EXEMPT);
			return;
		}
		// Online edit access depends only on the edit node. The offline path also needs
		// offlineEditingEnabled.
		boolean editable = viewer.hasPermission(editPermission(type));
		// Folia: a target owned by another region is read on its own region thread.
		if (BukkitServerThread.isFolia()
				&& !BukkitServerThread.entity(plugin, onlineTarget).isServerThread()) {
			openOnlineSessionRegional(viewer, onlineTarget, type, editable, back);
			return;
		}
		if (type == InspectionType.INVSEE && onlineTarget.isDead()) {
			send(viewer, Messages.INSPECT_TARGET_DEAD_OPEN, "{player}", MessagingService.safeName(onlineTarget.getName()));
			return;
		}
		// Only editors are refused for a busy target; read-only views of a busy target still open.
		if (editable && busyPolicy.test(onlineTarget)) {
			send(viewer, Messages.INSPECT_BUSY);
			return;
		}
		openOnlineSession(viewer, onlineTarget, type, editable, back);
	}

	// Offline or hidden targets require the offline permission.
	private boolean handleOfflineOrHiddenDenial(Player viewer, String targetName, InspectionType type) {
		String requiredOffline = offlinePermission(type);
		if (!viewer.hasPermission(requiredOffline)) {
			send(viewer, Messages.INSPECT_OFFLINE_REQUIRED, "{permission}", requiredOffline);
			return false;
		}
		return true;
	}

	/**
	 * Folia variant of {@link #openOnlineSession}: reads the target on its region thread, then builds and opens the
	 * GUI on the viewer's region thread.
	 */
	private void openOnlineSessionRegional(Player viewer, Player onlineTarget, InspectionType type,
			boolean editable, @Nullable BackButton back) {
		InspectionSession session = new InspectionSession(viewer, onlineTarget.getUniqueId(),
				onlineTarget.getName(), type, InspectionMode.ONLINE, editable);
		session.back = back;
		if (editable && activeMutableSessions.putIfAbsent(session.key(), session) != null) {
			send(viewer, Messages.INSPECT_BUSY);
			return;
		}
		// Runs when the target's region task is retired without running, for example when the
		// target left, and also when the target is found offline on its thread.
		Runnable onRetired = () -> {
			activeMutableSessions.remove(session.key(), session);
			send(viewer, Messages.INSPECT_TARGET_OFFLINE, "{player}", session.targetName);
		};
		// Target-thread leg: re-check liveness, then read the slots.
		BukkitServerThread.runFor(plugin, plugin.getScheduler(), onlineTarget, () -> {
			if (closed || !onlineTarget.isOnline()) {
				onRetired.run();
				return;
			}
			if (type == InspectionType.INVSEE && onlineTarget.isDead()) {
				activeMutableSessions.remove(session.key(), session);
				send(viewer, Messages.INSPECT_TARGET_DEAD_OPEN, "{player}", session.targetName);
				return;
			}
			if (editable && busyPolicy.test(onlineTarget)) {
				activeMutableSessions.remove(session.key(), session);
				send(viewer, Messages.INSPECT_BUSY);
				return;
			}
			// Read and cloned on the target's thread, so the viewer's thread later works from a
			// snapshot and never touches the live inventory.
			ItemStack[] slots = readLiveTargetSlots(onlineTarget, type);
			int held = type == InspectionType.INVSEE ? onlineTarget.getInventory().getHeldItemSlot() : -1;
			// Viewer-thread leg: build and open the GUI.
			BukkitServerThread.runFor(plugin, plugin.getScheduler(), viewer, () -> {
				if (closed || !viewer.isOnline()) {
					activeMutableSessions.remove(session.key(), session);
					return;
				}
				// Permissions are checked again after two scheduler hops, because they may have
				// been revoked in between.
				if (!hasOpenCommandPermission(viewer, type, true)
						|| (editable && !viewer.hasPermission(editPermission(type)))) {
					activeMutableSessions.remove(session.key(), session);
					return;
				}
				try {
					// Set before buildGui because the GUI layout depends on the held slot.
					session.held = held;
					Inventory gui = buildGui(session, slots);
					session.gui = gui;
					session.lastSyncedSlots = cloneSlots(slots);
					session.active = true;
					registerSession(session);
					viewer.openInventory(gui);
					String detail = InspectionLayout.formatAuditDetail(type, InspectionMode.ONLINE, editable,
							"open", List.of());
					logInspection(openAction(type), session.viewerName, session.targetUuid, session.targetName, detail);
				} catch (RuntimeException e) {
					unregisterSession(session);
					throw e;
				}
			}, () -> activeMutableSessions.remove(session.key(), session), 0L);
		}, onRetired, 0L);
	}

	/**
	 * Same-thread variant. The GUI is assigned, the baseline is cloned and active is set before
	 * registerSession, so handlers never find a registered session without a GUI.
	 */
	private void openOnlineSession(Player viewer, Player onlineTarget, InspectionType type, boolean editable,
			@Nullable BackButton back) {
		InspectionSession session = new InspectionSession(viewer, onlineTarget.getUniqueId(), onlineTarget.getName(),
				type, InspectionMode.ONLINE, editable);
		session.back = back;
		if (editable && activeMutableSessions.putIfAbsent(session.key(), session) != null) {
			send(viewer, Messages.INSPECT_BUSY);
			return;
		}
		try {
			ItemStack[] slots = readLiveTargetSlots(onlineTarget, type);
			session.held = type == InspectionType.INVSEE ? onlineTarget.getInventory().getHeldItemSlot() : -1;
			Inventory gui = buildGui(session, slots);
			session.gui = gui;
			// A clone, so later GUI edits cannot change the baseline that computeDeltas compares
			// against.
			session.lastSyncedSlots = cloneSlots(slots);
			session.active = true;
			registerSession(session);
			viewer.openInventory(gui);
			String detail = InspectionLayout.formatAuditDetail(type, InspectionMode.ONLINE,
					editable, "open", List.of());
			logInspection(openAction(type), session.viewerName, session.targetUuid, session.targetName, detail);
		} catch (RuntimeException e) {
			unregisterSession(session);
			throw e;
		}
	}

	/**
	 * Loads the playerdata file on io, then hops to the viewer's thread to build the GUI. The raw
	 * bytes, hash and Bukkit values are kept as the precondition of later saves. Each failure path
	 * releases the claim and sends its own message; loadCleanup releases it when the viewer's task
	 * is retired.
	 */
	private void openOfflineSession(Player viewer, UUID targetUuid, String targetName, InspectionType type,
			boolean editable, @Nullable BackButton back) {
		if (offlineStore == null) {
			send(viewer, Messages.INSPECT_UNAVAILABLE);
			return;
		}
		if (editable && !offlineEditingEnabled) {
			send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
			return;
		}
		InspectionSession session = new InspectionSession(viewer, targetUuid, targetName, type,
				InspectionMode.OFFLINE, editable);
		session.back = back;
		if (editable && activeMutableSessions.putIfAbsent(session.key(), session) != null) {
			send(viewer, Messages.INSPECT_BUSY);
			return;
		}
		try {
			Runnable loadCleanup = () -> activeMutableSessions.remove(session.key(), session);
			io.execute(() -> {
				// Checked again on io because the target may have started logging in after
				// handleTargetResolution.
				if (closed || offlineStore.isOnlineOrFenced(targetUuid)) {
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
					}, loadCleanup);
					return;
				}
				// Editing is refused while a pending workflow hold exists; read-only views are unaffected.
				if (editable && offlineHoldPolicy.test(targetUuid)) {
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) {
							send(viewer, Messages.INSPECT_OFFLINE_HOLD, "{player}", targetName);
						}
					}, loadCleanup);
					return;
				}
				OfflinePlayerDataStore.LoadedSnapshot loaded;
				try {
					// A missing file or a login fence ends as INSPECT_OFFLINE_UNAVAILABLE instead
					// of a corruption report.
					loaded = offlineStore.load(targetUuid, type);
				} catch (FileNotFoundException | OfflinePlayerDataStore.LoginFencedException ignored) {
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) {
							send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
						}
					}, loadCleanup);
					return;
				} catch (PlayerDataCodec.DataVersionTooNewException failure) {
					plugin.logger().warning("Refused offline " + type + " for " + targetName + " (" + targetUuid
							+ "): " + failure.getMessage());
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) send(viewer, Messages.INSPECT_OFFLINE_NEWER_VERSION, "{player}", targetName);
					}, loadCleanup);
					return;
				} catch (IOException | RuntimeException failure) {
					plugin.logger().warning("Corrupt offline player data for " + targetName + " (" + targetUuid
							+ "): " + failure.getMessage());
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) send(viewer, Messages.INSPECT_OFFLINE_CORRUPT, "{player}", targetName);
					}, loadCleanup);
					return;
				}
				// Editing is refused when the file's DataVersion differs from the server's, but
				// read-only viewing still proceeds. For example, a file written under another
				// DataVersion opens read-only and refuses edit access.
				int currentDataVersion = offlineStore.currentDataVersion();
				if (editable && loaded.dataVersion() != currentDataVersion) {
					plugin.logger().warning("Refused offline " + type + " edit for " + targetName + " ("
							+ targetUuid + "): DataVersion " + loaded.dataVersion()
							+ " != server DataVersion " + currentDataVersion);
					runFor(viewer, () -> {
						activeMutableSessions.remove(session.key(), session);
						if (viewer.isOnline()) {
							send(viewer, Messages.INSPECT_OFFLINE_VERSION_REWRITE, "{player}", targetName);
						}
					}, loadCleanup);
					return;
				}
				runFor(viewer, () -> {
					// Checked again on the viewer's thread because the target may have joined
					// while the file was loading.
					Player competingLogin = plugin.getServer().getPlayer(targetUuid);
					if (closed || !viewer.isOnline() || !hasOfflineOpenPermission(viewer, type, editable)
							|| (editable && !offlineEditingEnabled)
							|| (competingLogin != null && competingLogin.isOnline())
							|| offlineStore.isOnlineOrFenced(targetUuid)) {
						activeMutableSessions.remove(session.key(), session);
						// The specific message is sent only for a competing login or a disabled
						// editor. Lost permission or a closed service closes silently.
						if (viewer.isOnline()) {
							if ((competingLogin != null && competingLogin.isOnline())
									|| offlineStore.isOnlineOrFenced(targetUuid)) {
								send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
							} else if (editable && !offlineEditingEnabled) {
								send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
							}
						}
						return;
					}
					// The snapshot the GUI was built from becomes the precondition the first save
					// is checked against.
					session.currentRawBytes = loaded.rawBytes();
					session.currentHash = loaded.sha256();
					session.bukkitValues = loaded.bukkitValues();
					session.lastSyncedSlots = cloneSlots(loaded.slots());
					session.held = type == InspectionType.INVSEE ? loaded.selectedItemSlot() : -1;
					Inventory gui = buildGui(session, loaded.slots());
					session.gui = gui;
					session.active = true;
					registerSession(session);
					viewer.openInventory(gui);
					send(viewer, Messages.INSPECT_OFFLINE_OPENED, "{player}", targetName, "{inventory}",
							inventoryLabel(type), "{access}", editable ? "&aeditable" : "&7read-only");
					String detail = InspectionLayout.formatAuditDetail(type, InspectionMode.OFFLINE,
							editable, "dataVersion=" + loaded.dataVersion(), List.of());
					logInspection(openAction(type), session.viewerName, session.targetUuid, session.targetName, detail);
				}, loadCleanup);
			});
		} catch (RejectedExecutionException failure) {
			activeMutableSessions.remove(session.key(), session);
			send(viewer, Messages.INSPECT_UNAVAILABLE);
		}
	}

	/**
	 * The holder is bound before any painting so getHolder resolves to it. For INVSEE, slots
	 * 41..44 start as filler, and applySlotsToGui then clears 41 and gives it the main-hand item
	 * or icon. Slot 44 shows the Back arrow only when the session has one.
	 */
	private Inventory buildGui(InspectionSession session, ItemStack[] slots) {
		String title = InspectionLayout.formatGuiTitle(session.type, session.mode,
				session.editable, session.targetName, ChatColor.DARK_GRAY.toString());
		Inventory gui = plugin.getServer().createInventory(session.holder, InspectionLayout.guiSize(session.type), title);
		session.holder.bind(gui);
		if (session.type == InspectionType.INVSEE) {
			// Lock the frame slots 41..44 with filler panes.
			ItemStack locked = createLockedPane();
			for (int slot = InspectionLayout.INVSEE_LOCKED_START; slot <= InspectionLayout.INVSEE_LOCKED_END; slot++) gui.setItem(slot, locked.clone());
			// The Back button replaces the filler in its slot only when the session has one.
			if (session.back != null) gui.setItem(BACK_BUTTON_SLOT, backButton(session.back));
		}
		applySlotsToGui(session.type, gui, slots, session.held);
		return gui;
	}

	/** Back arrow carrying the supplied {@link BackButton#lore}. */
	private static ItemStack backButton(BackButton back) {
		ItemStack stack = new ItemStack(Material.ARROW);
		try {
			var meta = stack.getItemMeta();
			if (meta != null) {
				meta.setDisplayName("§cBack");
				meta.setLore(List.of("§7" + back.lore()));
				stack.setItemMeta(meta);
			}
		} catch (RuntimeException ignored) {
			// Keep the plain arrow if its meta cannot be set.
		}
		return stack;
	}

	/** Filler pane used for the locked frame slots. */
	private static ItemStack createLockedPane() {
		return GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of());
	}

	/**
	 * Shows the hotbar slot 1-based. For example, held 0 reads as slot 1. Invalid held values get
	 * the unknown-slot text.
	 */
	private static ItemStack mainHandIcon(int hotbarSlot) {
		List<String> lore = InspectionLayout.validHeld(hotbarSlot)
				? List.of("§7Empty: hotbar slot §f" + (hotbarSlot + 1) + "§7 is selected",
						"§8Place an item here to put it in their hand")
				: List.of("§8The selected hotbar slot is not known");
		return GuiIcons.icon(GuiIcons.Icon.SWORD, "§7Main hand", lore);
	}

	/**
	 * HIGHEST with ignoreCancelled, so clicks another listener already cancelled are not seen.
	 * Clicks in foreign inventories are checked against the target guard. Then the session must
	 * exist, be live and belong to the clicker before the click is classified.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInventoryClick(InventoryClickEvent event) {
		if (!(event.getView().getTopInventory().getHolder() instanceof InspectionHolder holder)) {
			guardTargetInventoryClick(event);
			return;
		}
		InspectionSession session = sessionsById.get(holder.sessionId());
		if (session == null || !session.active || closed || session.aborted) {
			event.setCancelled(true);
			return;
		}
		if (!(event.getWhoClicked() instanceof Player viewer) || !viewer.getUniqueId().equals(session.viewerUuid)) {
			event.setCancelled(true);
			return;
		}
		// Queued for every click, so the client is redrawn after a cancelled click or a manual
		// move and shows the real contents.
		scheduleResync(viewer);
		int size = InspectionLayout.guiSize(session.type);
		int raw = event.getRawSlot();
		InventoryAction action = event.getAction();
		ClickType click = event.getClick();
		// Raw slots below the GUI size are in the inspection GUI; raw slots at or above it are in
		// the viewer's own inventory.
		boolean topClick = raw >= 0 && raw < size;
		boolean locked = InspectionLayout.isLockedUiSlot(session.type, raw, session.held);
		// A shift-click from the viewer's inventory pushes items into the GUI, so it counts as a
		// GUI edit.
		boolean shiftIn = raw >= size && action == InventoryAction.MOVE_TO_OTHER_INVENTORY;
		// Collecting to the cursor can pull matching items out of the GUI even when the viewer's
		// own inventory was clicked.
		boolean collectOrDouble = action == InventoryAction.COLLECT_TO_CURSOR
				|| click == ClickType.DOUBLE_CLICK;
		if (locked) {
			event.setCancelled(true);
			// The Back button runs its action on the viewer's thread (INVSEE only).
			if (raw == BACK_BUTTON_SLOT && session.back != null && session.type == InspectionType.INVSEE) {
				Runnable backAction = session.back.action();
				runFor(viewer, () -> { if (viewer.isOnline()) backAction.run(); });
			}
			return;
		}
		// Collecting could gather filler or placeholder icons onto the cursor, so it is refused
		// when the cursor or clicked item is an icon.
		if (collectOrDouble && session.type == InspectionType.INVSEE && matchesLockedPane(event, session.gui)) {
			event.setCancelled(true);
			return;
		}
		// An icon slot is never picked up; an editable viewer may place the cursor stack over it.
		if (topClick && isIconSlot(session.gui, raw)) {
			event.setCancelled(true);
			ItemStack cursor = event.getCursor();
			// Any non-air cursor with a place, swap, left or right click counts as placing. Other
			// actions on an icon are cancelled with no effect.
			boolean placing = cursor != null && !cursor.getType().isAir()
					&& (action == InventoryAction.SWAP_WITH_CURSOR
							|| action == InventoryAction.PLACE_ALL
							|| action == InventoryAction.PLACE_ONE
							|| action == InventoryAction.PLACE_SOME
							|| click == ClickType.LEFT
							|| click == ClickType.RIGHT);
			if (placing && session.editable && prepareEditableTopInteraction(session)) {
				// A right click places one item and anything else places the whole stack. For
				// example, a cursor of 16 gives 1 in the slot and 15 left on the cursor after a
				// right click, or 16 in the slot and an empty cursor after a left click.
				int quantity = click == ClickType.RIGHT ? 1 : cursor.getAmount();
				ItemStack toSlot = cursor.clone();
				toSlot.setAmount(quantity);
				session.gui.setItem(raw, toSlot);
				ItemStack remainder = cursor.clone();
				remainder.setAmount(cursor.getAmount() - quantity);
				viewer.setItemOnCursor(remainder.getAmount() <= 0 ? null : remainder);
			}
			return;
		}
		// Clicks entirely within the viewer's own inventory that move nothing into the GUI are
		// left alone, even for read-only viewers.
		boolean mutating = topClick
				|| shiftIn
				|| collectOrDouble;
		if (!mutating) {
			return;
		}
		if (!session.editable) {
			event.setCancelled(true);
			return;
		}
		// Called only after the click is known to mutate, because it also queues the flush and
		// arms the target guard.
		if (!prepareEditableTopInteraction(session)) {
			event.setCancelled(true);
			return;
		}
		int markerSlot = InspectionLayout.heldMarkerGuiSlot(session.type, session.held);
		// Without a marker slot, the shift-click is left to the server's normal handling.
		if (shiftIn && markerSlot >= 0) {
			// Shift-clicks into the GUI are moved manually so they skip the main-hand marker slot.
			event.setCancelled(true);
			ItemStack source = event.getCurrentItem();
			if (source == null || source.getType().isAir() || event.getClickedInventory() == null) {
				return;
			}
			// moveInto returns the amount it could not place. For example, a source of 64 with 20
			// placed leaves 44, and the clicked slot is set to 44. A source that moved nothing is
			// left untouched.
			int remaining = PanelMoves.moveInto(session.gui, 36,
					markerSlot, source.clone());
			if (remaining <= 0) {
				event.getClickedInventory().setItem(event.getSlot(), null);
			} else if (remaining != source.getAmount()) {
				ItemStack partial = source.clone();
				partial.setAmount(remaining);
				event.getClickedInventory().setItem(event.getSlot(), partial);
			}
			// The event is cancelled and both inventories were changed by hand, so the viewer's
			// client is refreshed.
			runFor(viewer, viewer::updateInventory);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInventoryDrag(InventoryDragEvent event) {
		if (!(event.getView().getTopInventory().getHolder() instanceof InspectionHolder holder)) {
			guardTargetInventoryDrag(event);
			return;
		}
		InspectionSession session = sessionsById.get(holder.sessionId());
		if (session == null || !session.active || closed || session.aborted) {
			event.setCancelled(true);
			return;
		}
		if (!(event.getWhoClicked() instanceof Player viewer) || !viewer.getUniqueId().equals(session.viewerUuid)) {
			event.setCancelled(true);
			return;
		}
		scheduleResync(viewer);
		int size = InspectionLayout.guiSize(session.type);
		boolean topSeen = false;
		boolean blocked = false;
		for (int raw : event.getRawSlots()) {
			// A drag over a locked or icon slot is refused outright.
			if (InspectionLayout.isLockedUiSlot(session.type, raw, session.held) || isIconSlot(session.gui, raw)) {
				blocked = true;
			}
			if (raw >= 0 && raw < size) {
				topSeen = true;
			}
		}
		if (blocked) {
			event.setCancelled(true);
			return;
		}
		if (!topSeen) {
			return;
		}
		if (!session.editable) {
			event.setCancelled(true);
			return;
		}
		if (!prepareEditableTopInteraction(session)) {
			event.setCancelled(true);
		}
	}

	/**
	 * Re-validates an edit before it is allowed: edit permission, target presence and, for online targets, that the
	 * GUI still matches the live inventory. Schedules the flush and arms the target guard on success.
	 */
	private boolean prepareEditableTopInteraction(InspectionSession session) {
		if (!hasSessionEditPermission(session)) {
			abortSession(session, "permission-revoked", Messages.NO_PERMISSION, null);
			return false;
		}
		// On Folia, when the target is on another region, these live checks are skipped here and
		// done by flushOnlineSession on the target's thread.
		if (session.mode == InspectionMode.ONLINE) {
			Player target = plugin.getServer().getPlayer(session.targetUuid);
			if (target != null && target.isOnline()) {
				// Live target checks only run where the target may be read (always on Paper, own region on Folia).
				if (!BukkitServerThread.isFolia() || BukkitServerThread.entity(plugin, target).isServerThread()) {
					Messages difference = liveTargetUnavailable(session, target);
					if (difference != null) {
						abortSession(session, "target-unavailable", difference, session.targetName);
						return false;
					}
					if (busyPolicy.test(target)) {
						abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
						return false;
					}
					ItemStack[] live = readLiveTargetSlots(target, session.type);
					// For example, when the target moved an item since the last sync, the GUI is
					// repainted from the live inventory and this click is cancelled, so the viewer
					// never edits a stale view.
					if (!slotsEqual(live, session.lastSyncedSlots)) {
						// The target changed since the last sync: refresh the GUI and refuse this interaction.
						session.lastSyncedSlots = cloneSlots(live);
						applySlotsToGui(session.type, session.gui, live, session.held);
						return false;
					}
				}
				session.guardActive = true;
				activeTargetGuards.add(session.targetUuid);
				// The flush is queued through runFor, so it runs after this event has applied the
				// click to the GUI. Later clicks before it runs share the one flush. If the task
				// is retired, the drain releases the guard.
				if (!session.flushScheduled) {
					session.flushScheduled = true;
					runFor(session.viewer, () -> flushOnlineSession(session), () -> {
						session.flushScheduled = false;
						session.guardActive = false;
						recomputeTargetGuard(session.targetUuid);
					});
				}
				return true;
			}
			abortSession(session, "target-unavailable", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
			return false;
		}
		// Offline edits are refused once the target has any presence on the server, either online,
		// fenced or known to getPlayer.
		if (!offlineEditingEnabled || offlineStore == null) {
			abortSession(session, "offline-edit-disabled", Messages.INSPECT_OFFLINE_EDIT_DISABLED, null);
			return false;
		}
		if (offlineStore.isOnlineOrFenced(session.targetUuid) || plugin.getServer().getPlayer(session.targetUuid) != null) {
			abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
			return false;
		}
		// Further edits are refused while an offline write is in flight.
		if (session.writeInFlight) {
			send(session.viewer, Messages.INSPECT_BUSY);
			return false;
		}
		// The drain completes the login waiter so a pre-login never waits for a flush that was
		// dropped.
		if (!session.flushScheduled) {
			session.flushScheduled = true;
			runFor(session.viewer, () -> flushOfflineSession(session), () -> {
				session.flushScheduled = false;
				completeLoginFlush(session);
			});
		}
		return true;
	}

	/**
	 * True when the cursor or the clicked item is any GUI icon.
	 */
	private static boolean matchesLockedPane(InventoryClickEvent event, Inventory gui) {
		return GuiIcons.isIcon(event.getCursor()) || GuiIcons.isIcon(event.getCurrentItem());
	}

	/**
	 * MONITOR priority without ignoreCancelled, so every close is seen. An online editable session
	 * is flushed on every close so its last GUI state is applied. An offline flush runs only when
	 * an edit is pending and no write is running; the running write's completion handles later
	 * edits.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onInventoryClose(InventoryCloseEvent event) {
		if (!(event.getInventory().getHolder() instanceof InspectionHolder holder)) {
			return;
		}
		if (event.getPlayer() instanceof Player viewer) {
			scheduleResync(viewer);
		}
		InspectionSession session = sessionsById.get(holder.sessionId());
		if (session == null || !session.active) {
			return;
		}
		if (session.editable) {
			if (session.mode == InspectionMode.ONLINE) {
				flushOnlineSession(session);
			} else if (session.mode == InspectionMode.OFFLINE && session.flushScheduled
					&& !session.writeInFlight) {
				flushOfflineSession(session);
			}
			// A flush started just above sets writeInFlight, so the summary is deferred until the
			// save completes and then reports the final count.
			if (session.mode == InspectionMode.OFFLINE) {
				if (session.writeInFlight) {
					session.summaryPending = true;
				} else {
					sendOfflineSummary(session);
				}
			}
		}
		// The viewer is already closing this GUI, so only the session state is torn down.
		closeAndUnregisterSession(session, false, "viewer-close");
	}

	/**
	 * Clears flushScheduled first so edits made after this point queue a new flush. Every path
	 * also clears guardActive, so the target is released whether the flush applies, aborts or
	 * finds nothing.
	 */
	private void flushOnlineSession(InspectionSession session) {
		session.flushScheduled = false;
		if (!session.active || session.aborted || closed) {
			session.guardActive = false;
			recomputeTargetGuard(session.targetUuid);
			return;
		}
		Player target = plugin.getServer().getPlayer(session.targetUuid);
		if (target == null || !target.isOnline()) {
			session.guardActive = false;
			recomputeTargetGuard(session.targetUuid);
			abortSession(session, "target-unavailable", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
			return;
		}
		// Folia: the diff is taken here and applied on the target's region thread, after a conflict check
		// against the live inventory.
		if (BukkitServerThread.isFolia() && !BukkitServerThread.entity(plugin, target).isServerThread()) {
			ItemStack[] lastSynced = cloneSlots(session.lastSyncedSlots);
			ItemStack[] gui = captureGuiSlots(session.type, session.gui, session.held);
			List<SlotDelta> deltas = computeDeltas(lastSynced, gui);
			if (deltas.isEmpty()) {
				session.guardActive = false;
				recomputeTargetGuard(session.targetUuid);
				return;
			}
			Runnable releaseGuard = () -> {
				session.guardActive = false;
				recomputeTargetGuard(session.targetUuid);
			};
			BukkitServerThread.runFor(plugin, plugin.getScheduler(), target, () -> {
				try {
					if (session.aborted || closed) {
						return;
					}
					Messages difference = liveTargetUnavailable(session, target);
					if (difference != null) {
						abortSession(session, "target-unavailable", difference, session.targetName);
						return;
					}
					if (busyPolicy.test(target)) {
						abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
						return;
					}
					ItemStack[] live = readLiveTargetSlots(target, session.type);
					boolean conflict = false;
					for (SlotDelta delta : deltas) {
						int playerSlot = delta.playerSlot();
						// Only slots the viewer changed are compared. For example, a viewer edit
						// to slot 5 is still applied when the target changed slot 7, and the
						// read-back then carries slot 7 into the GUI.
						if (!stackEquals(live[playerSlot], lastSynced[playerSlot])) {
							conflict = true;
							break;
						}
					}
					if (conflict) {
						// On conflict, nothing is written; the GUI is reset to the live contents
						// and the viewer is told.
						ItemStack[] fresh = cloneSlots(live);
						runFor(session.viewer, () -> {
							if (session.active && !session.aborted && !closed) {
								session.lastSyncedSlots = cloneSlots(fresh);
								applySlotsToGui(session.type, session.gui, fresh, session.held);
							}
							send(session.viewer, Messages.INSPECT_CONFLICT, "{player}", session.targetName);
						});
						return;
					}
					applySlotsToLiveTarget(target, session.type, lastSynced, gui, deltas);
					// Read back after applying, so the new baseline is exactly what the target now
					// holds.
					ItemStack[] applied = readLiveTargetSlots(target, session.type);
					String detail = InspectionLayout.formatAuditDetail(session.type,
							InspectionMode.ONLINE, true, null, deltas);
					logInspection(editAction(session.type), session.viewerName, session.targetUuid,
							session.targetName, detail);
					runFor(session.viewer, () -> {
						if (session.active && !session.aborted && !closed) {
							session.lastSyncedSlots = cloneSlots(applied);
							applySlotsToGui(session.type, session.gui, applied, session.held);
						}
					});
				} finally {
					releaseGuard.run();
				}
			}, () -> {
				releaseGuard.run();
				abortSession(session, "target-unavailable", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
			}, 0L);
			return;
		}
		// Non-Folia path, with the target on this thread. Deltas are applied straight away and the
		// GUI snapshot becomes the new baseline.
		session.guardActive = false;
		recomputeTargetGuard(session.targetUuid);
		Messages difference = liveTargetUnavailable(session, target);
		if (difference != null) {
			abortSession(session, "target-unavailable", difference, session.targetName);
			return;
		}
		ItemStack[] gui = captureGuiSlots(session.type, session.gui, session.held);
		List<SlotDelta> deltas = computeDeltas(session.lastSyncedSlots, gui);
		if (!deltas.isEmpty()) {
			applySlotsToLiveTarget(target, session.type, session.lastSyncedSlots, gui, deltas);
			session.lastSyncedSlots = cloneSlots(gui);
			// Slots the edit emptied get their placeholder icons back.
			paintEquipmentIcons(session.type, session.gui, session.held);
			String detail = InspectionLayout.formatAuditDetail(session.type, InspectionMode.ONLINE, true, null, deltas);
			logInspection(editAction(session.type), session.viewerName, session.targetUuid, session.targetName, detail);
		}
	}

	/**
	 * Saves GUI deltas to the playerdata file through a compare-and-swap on the file hash.
	 * lastSyncedSlots moves to the GUI state before the write, so edits made during the write diff
	 * against it, and every failure restores the previous baseline. Every exit completes the login
	 * waiter.
	 */
	private void flushOfflineSession(InspectionSession session) {
		session.flushScheduled = false;
		if (session.aborted) {
			completeLoginFlush(session);
			return;
		}
		if (!offlineEditingEnabled || offlineStore == null) {
			completeLoginFlush(session);
			abortSession(session, "offline-edit-disabled", Messages.INSPECT_OFFLINE_EDIT_DISABLED, null);
			return;
		}
		// Only one offline write per session at a time.
		if (session.writeInFlight) {
			return;
		}
		ItemStack[] gui = captureGuiSlots(session.type, session.gui, session.held);
		List<SlotDelta> deltas = computeDeltas(session.lastSyncedSlots, gui);
		if (deltas.isEmpty()) {
			completeLoginFlush(session);
			return;
		}
		// Read once, so the io task writes against one consistent snapshot even if the fields
		// change meanwhile.
		byte[] preHash = session.currentHash;
		byte[] rawBytes = session.currentRawBytes;
		Map<String, String> bukkitValues = session.bukkitValues;
		// Without a complete loaded snapshot there is no precondition to check against, so nothing
		// is written.
		if (preHash == null || rawBytes == null || bukkitValues == null) {
			completeLoginFlush(session);
			return;
		}
		session.writeInFlight = true;
		final ItemStack[] previousSynced = cloneSlots(session.lastSyncedSlots);
		session.lastSyncedSlots = cloneSlots(gui);
		paintEquipmentIcons(session.type, session.gui, session.held);
		try {
			// Rolls back the optimistic sync state when the write does not happen.
			Runnable restore = () -> {
				session.writeInFlight = false;
				session.lastSyncedSlots = previousSynced;
				completeLoginFlush(session);
			};
			io.execute(() -> {
				try {
					// Re-check the hold gate right before writing; a hold may have been placed after opening.
					if (offlineHoldPolicy.test(session.targetUuid)) {
						runFor(session.viewer, () -> {
							session.writeInFlight = false;
							session.lastSyncedSlots = previousSynced;
							completeLoginFlush(session);
							abortSession(session, "pending-hold", Messages.INSPECT_OFFLINE_HOLD, session.targetName);
						}, restore);
						return;
					}
					// The save is given the hash and raw bytes the session last saw. A file
					// changed by anything else raises a conflict instead of being overwritten.
					OfflinePlayerDataStore.SavedSnapshot saved = offlineStore.save(
							session.targetUuid, session.type, preHash, rawBytes, bukkitValues, gui);
					String detail = InspectionLayout.formatAuditDetail(session.type, InspectionMode.OFFLINE,
							true, null, deltas);
					logInspection(editAction(session.type), session.viewerName, session.targetUuid, session.targetName, detail);
					// Also passed as the drain, so a retired viewer task still clears
					// writeInFlight and releases the login waiter.
					Runnable finish = () -> {
						session.writeInFlight = false;
						// The just-written file is the precondition for the next save.
						session.currentRawBytes = saved.rawBytes();
						session.currentHash = saved.sha256();
						session.savedChanges += deltas.size();
						completeLoginFlush(session);
					};
					runFor(session.viewer, () -> {
						finish.run();
						// Edits made during the write were scheduled meanwhile; flush them now.
						if (!session.aborted && !closed && session.flushScheduled) {
							flushOfflineSession(session);
						}
						if (session.summaryPending && !session.writeInFlight) {
							sendOfflineSummary(session);
						}
					}, finish);
				} catch (OfflinePlayerDataStore.DataVersionRewriteException failure) {
					plugin.logger().warning("Refused offline " + session.type + " edit for " + session.targetName + ": " + failure.getMessage());
					runFor(session.viewer, () -> {
						session.writeInFlight = false;
						session.lastSyncedSlots = previousSynced;
						completeLoginFlush(session);
						abortSession(session, "dataversion-rewrite", Messages.INSPECT_OFFLINE_VERSION_REWRITE, session.targetName);
					}, restore);
				} catch (OfflinePlayerDataStore.CasConflictException failure) {
					plugin.logger().warning("Offline " + session.type + " CAS conflict for " + session.targetName + ": " + failure.getMessage());
					runFor(session.viewer, () -> {
						session.writeInFlight = false;
						session.lastSyncedSlots = previousSynced;
						completeLoginFlush(session);
						abortSession(session, "cas-conflict", Messages.INSPECT_CONFLICT, session.targetName);
					}, restore);
				} catch (OfflinePlayerDataStore.LoginFencedException failure) {
					runFor(session.viewer, () -> {
						session.writeInFlight = false;
						session.lastSyncedSlots = previousSynced;
						completeLoginFlush(session);
						abortSession(session, "login-fenced", Messages.INSPECT_TARGET_ONLINE, session.targetName);
					}, restore);
				} catch (IOException | RuntimeException failure) {
					plugin.logger().warning("Offline " + session.type + " save failed for " + session.targetName + ": " + failure.getMessage());
					runFor(session.viewer, () -> {
						session.writeInFlight = false;
						session.lastSyncedSlots = previousSynced;
						completeLoginFlush(session);
						abortSession(session, "io-error", Messages.INSPECT_OFFLINE_CORRUPT, session.targetName);
					}, restore);
				}
			});
		} catch (RejectedExecutionException ineligibility) {
			session.writeInFlight = false;
			session.lastSyncedSlots = previousSynced;
			completeLoginFlush(session);
			abortSession(session, "pool-full", Messages.INSPECT_UNAVAILABLE, null);
		}
	}

	/**
	 * Null unless a login is waiting. A second complete call has no effect, so the multiple exits
	 * that call this do no harm.
	 */
	private void completeLoginFlush(InspectionSession session) {
		CompletableFuture<Void> future = session.loginFlushFuture;
		if (future != null) {
			future.complete(null);
		}
	}

	/**
	 * Periodic validation of online sessions: viewer still looking, permissions and moderation policy, target
	 * presence and liveness, and resync of the GUI with the live inventory.
	 */
	private void refreshOnlineSessions() {
		for (InspectionSession session : List.copyOf(sessionsById.values())) {
			if (!session.active || session.aborted || session.mode != InspectionMode.ONLINE
					|| session.flushScheduled || session.guardActive) {
				continue;
			}
			if (BukkitServerThread.isFolia()) {
				refreshOnlineSessionRegional(session);
				continue;
			}
			// A viewer whose open top inventory is no longer this GUI, for example after switching
			// to another one, loses the session without a forced close.
			if (!session.viewer.isOnline()
					|| !Objects.equals(session.viewer.getOpenInventory().getTopInventory(), session.gui)) {
				closeAndUnregisterSession(session, false, "viewer-closed");
				continue;
			}
			if (session.editable && !hasSessionEditPermission(session)) {
				abortSession(session, "permission-revoked", Messages.NO_PERMISSION, null);
				continue;
			}
			Player target = plugin.getServer().getPlayer(session.targetUuid);
			Messages measured = liveTargetUnavailable(session, target);
			if (measured != null) {
				abortSession(session, measured == Messages.INSPECT_TARGET_DEAD ? "target-dead" : "target-offline",
						measured, session.targetName);
				continue;
			}
			// target is non-null here because liveTargetUnavailable returned null. A changed
			// hotbar selection moves the main-hand layout, so the GUI is repainted from the
			// baseline.
			if (session.type == InspectionType.INVSEE
					&& session.held != target.getInventory().getHeldItemSlot()) {
				session.held = target.getInventory().getHeldItemSlot();
				applySlotsToGui(session.type, session.gui, session.lastSyncedSlots, session.held);
			}
			if (!session.viewer.hasPermission(PERMISSION_BYPASS)
					&& !canModeratePolicy.test(session.viewer, session.targetUuid)) {
				abortSession(session, "policy-revoked", Messages.DISCIPLINE_EXEMPT, null);
				continue;
			}
			if (session.editable && busyPolicy.test(target)) {
				abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
				continue;
			}
			ItemStack[] live = readLiveTargetSlots(target, session.type);
			if (!slotsEqual(live, session.lastSyncedSlots)) {
				session.lastSyncedSlots = cloneSlots(live);
				applySlotsToGui(session.type, session.gui, live, session.held);
			}
		}
	}

	/**
	 * Folia variant of the refresh: reads the target on its region thread, then applies the result on the viewer's
	 * region thread.
	 */
	private void refreshOnlineSessionRegional(InspectionSession session) {
		if (!session.refreshInFlight.compareAndSet(false, true)) {
			return;
		}
		Player target = plugin.getServer().getPlayer(session.targetUuid);
		if (target == null || !target.isOnline()) {
			session.refreshInFlight.set(false);
			abortSession(session, "target-offline", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
			return;
		}
		Runnable onRetired = () -> {
			session.refreshInFlight.set(false);
			abortSession(session, "target-offline", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
		};
		BukkitServerThread.runFor(plugin, plugin.getScheduler(), target, () -> {
			if (closed || !session.active || session.aborted
					|| session.flushScheduled || session.guardActive) {
				session.refreshInFlight.set(false);
				return;
			}
			Messages difference = liveTargetUnavailable(session, target);
			if (difference != null) {
				session.refreshInFlight.set(false);
				abortSession(session, difference == Messages.INSPECT_TARGET_DEAD ? "target-dead" : "target-offline",
						difference, session.targetName);
				return;
			}
			if (session.editable && busyPolicy.test(target)) {
				session.refreshInFlight.set(false);
				abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
				return;
			}
			// The held slot and contents are read together on the target's thread so the viewer's
			// leg applies a consistent pair.
			int live = session.type == InspectionType.INVSEE ? target.getInventory().getHeldItemSlot() : -1;
			ItemStack[] freshLive = readLiveTargetSlots(target, session.type);
			BukkitServerThread.runFor(plugin, plugin.getScheduler(), session.viewer, () -> {
				try {
					if (closed || !session.active || session.aborted || session.flushScheduled
							|| session.guardActive) {
						return;
					}
					if (!session.viewer.isOnline()
							|| !Objects.equals(session.viewer.getOpenInventory().getTopInventory(), session.gui)) {
						closeAndUnregisterSession(session, false, "viewer-closed");
						return;
					}
					if (session.editable && !hasSessionEditPermission(session)) {
						abortSession(session, "permission-revoked", Messages.NO_PERMISSION, null);
						return;
					}
					if (!session.viewer.hasPermission(PERMISSION_BYPASS)
							&& !canModeratePolicy.test(session.viewer, session.targetUuid)) {
						abortSession(session, "policy-revoked", Messages.DISCIPLINE_EXEMPT, null);
						return;
					}
					boolean heldChanged = session.type == InspectionType.INVSEE && session.held != live;
					boolean contentsChanged = !slotsEqual(freshLive, session.lastSyncedSlots);
					if (heldChanged || contentsChanged) {
						if (heldChanged) {
							session.held = live;
						}
						session.lastSyncedSlots = cloneSlots(freshLive);
						applySlotsToGui(session.type, session.gui, freshLive, session.held);
					}
				} finally {
					session.refreshInFlight.set(false);
				}
			}, () -> {
				session.refreshInFlight.set(false);
				closeAndUnregisterSession(session, false, "viewer-retired");
			}, 0L);
		}, onRetired, 0L);
	}

	/**
	 * Before a login is allowed, aborts open offline sessions for that player and waits for their pending writes,
	 * then takes the login fence. Both waits are bounded by {@link #LOGIN_FENCE_TIMEOUT_MILLIS}; a timeout refuses
	 * the login.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPreLogin(AsyncPlayerPreLoginEvent event) {
		if (closed || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED || offlineStore == null) {
			return;
		}
		UUID uuid = event.getUniqueId();
		CompletableFuture<Void> flushDone = scheduleOfflineLoginAbortIfNeeded(uuid);
		try {
			if (flushDone != null) {
				flushDone.get(LOGIN_FENCE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			}
			// The fence is taken only after pending offline writes for this player have settled.
			offlineStore.beginLoginFence(uuid, LOGIN_FENCE_TIMEOUT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			offlineStore.clearLoginFence(uuid);
			event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Please try again shortly.");
		} catch (TimeoutException | ExecutionException e) {
			plugin.logger().warning("Login fence timed out for " + uuid + ": " + e.getMessage());
			offlineStore.clearLoginFence(uuid);
			event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
					"Player data is finishing a save; please try again shortly.");
		}
	}

	/** Releases the login fence when the login was refused by a later listener. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPreLoginMonitor(AsyncPlayerPreLoginEvent event) {
		if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED && offlineStore != null) {
			offlineStore.clearLoginFence(event.getUniqueId());
		}
	}

	/**
	 * Aborts every active offline session for the given target, flushing pending edits first. The returned future
	 * completes once pending writes are done; {@code null} when there is nothing to wait for.
	 */
	private @Nullable CompletableFuture<Void> scheduleOfflineLoginAbortIfNeeded(UUID uuid) {
		CopyOnWriteArrayList<InspectionSession> list = sessionsByTarget.get(uuid);
		if (list == null || list.isEmpty()) {
			return null;
		}
		List<InspectionSession> sessions = new ArrayList<>();
		// Only active offline sessions matter here; online sessions for this UUID are handled when
		// the player quits.
		for (InspectionSession session : list) {
			if (session.active && session.mode == InspectionMode.OFFLINE) {
				sessions.add(session);
			}
		}
		if (sessions.isEmpty()) {
			return null;
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		if (BukkitServerThread.isFolia()) {
			// Each abort runs on its viewer's region; the result completes when all of them have finished.
			List<CompletableFuture<Void>> viewerRetired = new ArrayList<>();
			for (InspectionSession session : sessions) {
				CompletableFuture<Void> retired = new CompletableFuture<>();
				viewerRetired.add(retired);
				runFor(session.viewer, () -> {
					if (!session.active || session.aborted) {
						retired.complete(null);
					} else if (session.editable && (session.flushScheduled || session.writeInFlight)) {
						// Installed before the flush so the write's completion resolves it.
						CompletableFuture<Void> flushDone = new CompletableFuture<>();
						session.loginFlushFuture = flushDone;
						flushDone.whenComplete((ignored, ignoredFailure) -> retired.complete(null));
						if (session.flushScheduled && !session.writeInFlight) {
							flushOfflineSession(session);
						}
						abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
					} else {
						abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
						retired.complete(null);
					}
				}, () -> {
					closeAndUnregisterSession(session, false, "viewer-retired");
					retired.complete(null);
				});
			}
			CompletableFuture.allOf(
					viewerRetired.toArray(new CompletableFuture[0]))
					.whenComplete((ignored, ignoredFailure) -> done.complete(null));
			return done;
		}
		// On non-Folia a single server task handles every session, and done completes once all
		// collected flush futures complete, or at once when there are none.
		scheduleOnServer(() -> {
			List<CompletableFuture<Void>> contract = new ArrayList<>();
			for (InspectionSession session : sessions) {
				if (!session.active || session.aborted) {
					continue;
				}
				if (session.editable && (session.flushScheduled || session.writeInFlight)) {
					CompletableFuture<Void> flushDone =
							new CompletableFuture<>();
					session.loginFlushFuture = flushDone;
					contract.add(flushDone);
					if (session.flushScheduled && !session.writeInFlight) {
						flushOfflineSession(session);
					}
					abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
				} else {
					abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
				}
			}
			if (contract.isEmpty()) {
				done.complete(null);
			} else {
				CompletableFuture
						.allOf(contract.toArray(new CompletableFuture[0]))
						.whenComplete((ignored, ignoredFailure) -> done.complete(null));
			}
		});
		return done;
	}

	/** Marks the player online and aborts any offline inspection still open on that UUID. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerJoin(PlayerJoinEvent event) {
		UUID uuid = event.getPlayer().getUniqueId();
		if (offlineStore != null) {
			offlineStore.markOnline(uuid);
		}
		CopyOnWriteArrayList<InspectionSession> list = sessionsByTarget.get(uuid);
		if (list == null) {
			return;
		}
		for (InspectionSession session : List.copyOf(list)) {
			if (session.active && session.mode == InspectionMode.OFFLINE) {
				abortSession(session, "target-join", Messages.INSPECT_TARGET_ONLINE, session.targetName);
			}
		}
	}

	/** A quitting target aborts its online sessions; a quitting viewer flushes and closes theirs. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerQuit(PlayerQuitEvent event) {
		UUID quitting = event.getPlayer().getUniqueId();
		CopyOnWriteArrayList<InspectionSession> asTarget = sessionsByTarget.get(quitting);
		if (asTarget != null) {
			for (InspectionSession session : List.copyOf(asTarget)) {
				if (session.mode == InspectionMode.ONLINE) {
					if (session.editable && session.flushScheduled
							&& (!BukkitServerThread.isFolia()
								|| BukkitServerThread.entity(plugin, session.viewer).isServerThread())) {
						flushOnlineSession(session);
					}
					abortSession(session, "target-quit", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
				}
			}
		}
		CopyOnWriteArrayList<InspectionSession> asViewer = sessionsByViewer.get(quitting);
		if (asViewer != null) {
			for (InspectionSession session : List.copyOf(asViewer)) {
				if (session.editable && session.flushScheduled) {
					if (session.mode == InspectionMode.ONLINE) {
						flushOnlineSession(session);
					} else if (session.mode == InspectionMode.OFFLINE && !session.writeInFlight) {
						flushOfflineSession(session);
					}
				}
				closeAndUnregisterSession(session, false, "viewer-quit");
			}
		}
	}

	/** Marks the player offline after all quit handling is done. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerQuitComplete(PlayerQuitEvent event) {
		if (offlineStore != null) {
			offlineStore.markOffline(event.getPlayer().getUniqueId());
		}
	}

	/**
	 * Aborts INVSEE sessions on a dying target. Items that an unflushed edit already took out of the GUI are
	 * removed from the drop list so they are not duplicated.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onPlayerDeath(PlayerDeathEvent event) {
		UUID dying = event.getEntity().getUniqueId();
		CopyOnWriteArrayList<InspectionSession> list = sessionsByTarget.get(dying);
		if (list == null || list.isEmpty()) {
			return;
		}
		for (InspectionSession session : List.copyOf(list)) {
			if (!session.active || session.mode != InspectionMode.ONLINE
					|| session.type != InspectionType.INVSEE) {
				continue;
			}
			if (session.editable && session.flushScheduled) {
				if (!BukkitServerThread.isFolia()
						|| BukkitServerThread.entity(plugin, session.viewer).isServerThread()) {
					reconcileUnflushedInvseeDrops(session, event.getDrops());
				}
				session.flushScheduled = false;
			}
			abortSession(session, "target-died", Messages.INSPECT_TARGET_DIED, session.targetName);
		}
	}

	/**
	 * For every slot where the GUI holds fewer items than the last synced state, removes the difference from the
	 * death drops.
	 */
	private void reconcileUnflushedInvseeDrops(InspectionSession session, List<ItemStack> drops) {
		if (session.gui == null || session.lastSyncedSlots == null || drops == null || drops.isEmpty()) {
			return;
		}
		ItemStack[] gui = captureGuiSlots(InspectionType.INVSEE, session.gui, session.held);
		for (SlotDelta delta : computeDeltas(session.lastSyncedSlots, gui)) {
			int playerSlot = delta.playerSlot();
			ItemStack phantom = session.lastSyncedSlots[playerSlot];
			if (phantom == null || phantom.getType().isAir()) {
				continue;
			}
			int dropped;
			ItemStack rendered = gui[playerSlot];
			if (rendered == null || rendered.getType().isAir()) {
				dropped = phantom.getAmount();
			} else if (phantom.isSimilar(rendered)) {
				dropped = phantom.getAmount() > rendered.getAmount()
						? phantom.getAmount() - rendered.getAmount() : 0;
			} else {
				dropped = phantom.getAmount();
			}
			if (dropped > 0) {
				removeFromDropList(drops, phantom, dropped);
			}
		}
	}

	/** Removes up to {@code count} items similar to {@code item} from the drop list. */
	private static void removeFromDropList(List<ItemStack> drops, ItemStack item, int count) {
		int remaining = count;
		for (int i = 0; i < drops.size() && remaining > 0; i++) {
			ItemStack candidate = drops.get(i);
			if (candidate == null || candidate.getType().isAir()
					|| !item.isSimilar(candidate)) {
				continue;
			}
			int consume = Math.min(remaining, candidate.getAmount());
			remaining -= consume;
			int left = candidate.getAmount() - consume;
			if (left <= 0) {
				drops.remove(i--);
			} else {
				candidate.setAmount(left);
			}
		}
	}

	/**
	 * A guarded target's clicks in any non-inspection inventory, including their own, are
	 * cancelled until the pending flush releases the guard.
	 */
	private void guardTargetInventoryClick(InventoryClickEvent event) {
		if (event.getWhoClicked() instanceof Player player
				&& activeTargetGuards.contains(player.getUniqueId())) {
			event.setCancelled(true);
		}
	}

	private void guardTargetInventoryDrag(InventoryDragEvent event) {
		if (event.getWhoClicked() instanceof Player player
				&& activeTargetGuards.contains(player.getUniqueId())) {
			event.setCancelled(true);
		}
	}

	/** While a target is guarded, its own drop, swap, pickup, consume and held-slot changes are cancelled. */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onTargetDrop(PlayerDropItemEvent event) {
		if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onTargetSwap(PlayerSwapHandItemsEvent event) {
		if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onTargetPickup(EntityPickupItemEvent event) {
		// Only players can be guarded, so other entities picking up items are never affected.
		if (event.getEntity() instanceof Player pickup && activeTargetGuards.contains(pickup.getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onTargetConsume(PlayerItemConsumeEvent event) {
		if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onTargetHeld(PlayerItemHeldEvent event) {
		if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}


	/**
	 * Called only after gui is assigned and active is set. The mutable claim was taken earlier, at
	 * open time.
	 */
	private void registerSession(InspectionSession session) {
		sessionsById.put(session.sessionId, session);
		sessionsByTarget.computeIfAbsent(session.targetUuid, uuid -> new CopyOnWriteArrayList<>()).add(session);
		sessionsByViewer.computeIfAbsent(session.viewerUuid, uuid -> new CopyOnWriteArrayList<>()).add(session);
	}

	/**
	 * Can be called more than once: the value-checked removals only remove this session's own
	 * entries, and the guard is recomputed from the sessions that remain.
	 */
	private void unregisterSession(InspectionSession session) {
		session.active = false;
		session.guardActive = false;
		sessionsById.remove(session.sessionId, session);
		activeMutableSessions.remove(session.key(), session);
		CopyOnWriteArrayList<InspectionSession> targetSessions = sessionsByTarget.get(session.targetUuid);
		if (targetSessions != null) {
			targetSessions.remove(session);
			if (targetSessions.isEmpty()) {
				// Removes the index entry only while it still maps to this list, so a list another
				// session just created is not dropped.
				sessionsByTarget.remove(session.targetUuid, targetSessions);
			}
		}
		CopyOnWriteArrayList<InspectionSession> viewerSessions = sessionsByViewer.get(session.viewerUuid);
		if (viewerSessions != null) {
			viewerSessions.remove(session);
			if (viewerSessions.isEmpty()) {
				sessionsByViewer.remove(session.viewerUuid, viewerSessions);
			}
		}
		recomputeTargetGuard(session.targetUuid);
	}

	/** Guards the target while any of its active sessions has {@code guardActive} set. */
	private void recomputeTargetGuard(UUID uuid) {
		CopyOnWriteArrayList<InspectionSession> targetSessions = sessionsByTarget.get(uuid);
		// With no sessions left for this target, it is released at once.
		if (targetSessions == null || targetSessions.isEmpty()) {
			activeTargetGuards.remove(uuid);
			return;
		}
		for (InspectionSession session : targetSessions) {
			if (session.active && session.guardActive) {
				activeTargetGuards.add(uuid);
				return;
			}
		}
		activeTargetGuards.remove(uuid);
	}
	/**
	 * Runs at most once per session. The GUI close and unregistration happen before the message,
	 * and the audit entry records the reason string.
	 */
	private void abortSession(InspectionSession session, String reason, Messages message,
			@Nullable String label) {
		if (session.aborted) {
			return;
		}
		session.aborted = true;
		// Close the GUI and unregister first, then tell the viewer why.
		closeAndUnregisterSession(session, true, reason);
		if (session.viewer.isOnline() && message != null) {
			if (label == null) {
				send(session.viewer, message);
			} else {
				send(session.viewer, message, "{player}", label);
			}
		}
		String detail = InspectionLayout.formatAuditDetail(session.type, session.mode, session.editable,
				reason, List.of());
		logInspection(abortAction(session.type), session.viewerName, session.targetUuid, session.targetName, detail);
	}

	/**
	 * Being offline is checked before death. Death counts only for INVSEE sessions, so ender chest
	 * sessions survive the target dying.
	 */
	private static @Nullable Messages liveTargetUnavailable(InspectionSession session, @Nullable Player target) {
		if (target == null || !target.isOnline()) return Messages.INSPECT_TARGET_OFFLINE;
		if (target.isDead() && session.type == InspectionType.INVSEE) return Messages.INSPECT_TARGET_DEAD;
		return null;
	}

	private static String inventoryLabel(InspectionType type) { return type == InspectionType.ENDERCHEST ? "ender chest" : "inventory"; }

	/**
	 * Clears the pending flag first so it cannot fire twice. Nothing is sent when no change was
	 * saved or the viewer is gone.
	 */
	private void sendOfflineSummary(InspectionSession session) {
		session.summaryPending = false;
		if (session.savedChanges <= 0 || !session.viewer.isOnline()) {
			return;
		}
		send(session.viewer, Messages.INSPECT_OFFLINE_SAVED,
				"{changes}", Integer.toString(session.savedChanges),
				"{player}", session.targetName,
				"{inventory}", inventoryLabel(session.type));
	}

	/**
	 * True while any editable session of either type exists for the target.
	 */
	public boolean editing(UUID targetUuid) {
		return activeMutableSessions.keySet().stream().anyMatch(key -> key.targetUuid().equals(targetUuid));
	}

	/**
	 * Unregistration takes effect at once. The GUI close is deferred to the viewer's owning thread
	 * and skipped when the viewer has since opened another inventory.
	 */
	private void closeAndUnregisterSession(InspectionSession session, boolean closeViewer,
			String reason) {
		unregisterSession(session);
		if (closeViewer && session.gui != null) {
			// Close on the viewer's own thread, only if this GUI is still the one open.
			UtilitySupport.onOwner(plugin, session.viewer, () -> {
				if (session.viewer.isOnline()
						&& Objects.equals(session.viewer.getOpenInventory().getTopInventory(), session.gui)) {
					session.viewer.closeInventory();
				}
			});
		}
	}

	/**
	 * Uses one fixed layout: 0..35 main storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet,
	 * 40 offhand, and 27 slots for ender chests. Each item is cloned so later changes to live
	 * items do not alter the snapshot, and air becomes null.
	 */
	private static ItemStack[] readLiveTargetSlots(Player target, InspectionType type) {
		if (type == InspectionType.ENDERCHEST) {
			Inventory inventory = target.getEnderChest();
			ItemStack[] slots = new ItemStack[27];
			for (int index = 0; index < slots.length; index++) {
				slots[index] = cloneOrNull(inventory.getItem(index));
			}
			return slots;
		}
		PlayerInventory inventory = target.getInventory();
		ItemStack[] slots = new ItemStack[41];
		for (int index = 0; index <= 35; index++) {
			slots[index] = cloneOrNull(inventory.getItem(index));
		}
		slots[36] = cloneOrNull(inventory.getBoots());
		slots[37] = cloneOrNull(inventory.getLeggings());
		slots[38] = cloneOrNull(inventory.getChestplate());
		slots[39] = cloneOrNull(inventory.getHelmet());
		slots[40] = cloneOrNull(inventory.getItemInOffHand());
		return slots;
	}

	/**
	 * Writes only the slots named in the deltas, each as a clone, so the GUI item and the live
	 * item are never the same object.
	 */
	private static void applySlotsToLiveTarget(Player target, InspectionType type,
			ItemStack[] slots, ItemStack[] gui, List<SlotDelta> deltas) {
		if (type == InspectionType.ENDERCHEST) {
			Inventory inventory = target.getEnderChest();
			for (SlotDelta delta : deltas) {
				int slot = delta.playerSlot();
				inventory.setItem(slot, cloneOrNull(gui[slot]));
			}
			return;
		}
		PlayerInventory inventory = target.getInventory();
		for (SlotDelta delta : deltas) {
			int slot = delta.playerSlot();
			ItemStack item = cloneOrNull(gui[slot]);
			if (slot <= 35) {
				inventory.setItem(slot, item);
			} else if (slot == 36) {
				inventory.setBoots(item);
			} else if (slot == 37) {
				inventory.setLeggings(item);
			} else if (slot == 38) {
				inventory.setChestplate(item);
			} else if (slot == 39) {
				inventory.setHelmet(item);
			} else if (slot == 40) {
				inventory.setItemInOffHand(item);
			}
		}
	}
	/**
	 * Slot 41 is cleared first because the held slot decides which item appears there. Each player
	 * slot is drawn at its GUI position for this held value, and a negative position means not
	 * shown. The marker slot is cleared, then placeholders fill any empty equipment slots.
	 */
	private static void applySlotsToGui(InspectionType type, Inventory gui, ItemStack[] slots, int held) {
		int slotCount = InspectionLayout.slotCount(type);
		if (type == InspectionType.INVSEE) gui.setItem(41, null);
		for (int playerSlot = 0; playerSlot < slotCount; playerSlot++) {
			int guiSlot = InspectionLayout.toGuiSlot(type, playerSlot, held);
			if (guiSlot >= 0) {
				gui.setItem(guiSlot, slots != null && playerSlot < slots.length ? cloneOrNull(slots[playerSlot]) : null);
			}
		}
		int markerSlot = InspectionLayout.heldMarkerGuiSlot(type, held);
		if (markerSlot >= 0) gui.setItem(markerSlot, null);
		paintEquipmentIcons(type, gui, held);
	}

	/** Paints placeholder icons into the empty main-hand and equipment slots of an INVSEE GUI. */
	private static void paintEquipmentIcons(InspectionType type, Inventory gui, int held) {
		if (type != InspectionType.INVSEE) {
			return;
		}
		ItemStack hand = gui.getItem(41);
		if (hand == null || hand.getType().isAir() || !InspectionLayout.validHeld(held)) {
			gui.setItem(41, mainHandIcon(held));
		}
		for (int playerSlot = 36; playerSlot <= 40; playerSlot++) {
			int guiSlot = InspectionLayout.toGuiSlot(type, playerSlot);
			ItemStack existing = gui.getItem(guiSlot);
			if (existing != null && !existing.getType().isAir()) {
				continue;
			}
			GuiIcons.Icon icon = GuiIcons.equipmentIcon(playerSlot);
			String label = "§7Empty " + InspectionLayout.slotLabel(type, playerSlot)
					.replace("armor[", "").replace("]", "");
			gui.setItem(guiSlot, GuiIcons.icon(icon, label,
					List.of("§8Place an item here to equip it")));
		}
	}

	/** True when the top slot holds a GUI icon. */
	private static boolean isIconSlot(Inventory gui, int slot) {
		return slot >= 0 && slot < gui.getSize() && GuiIcons.isIcon(gui.getItem(slot));
	}

	/**
	 * Reverses applySlotsToGui with the same held value, reading each player slot from its GUI
	 * position. Icons read as empty, so placeholders never reach the target's inventory.
	 */
	private static ItemStack[] captureGuiSlots(InspectionType type, Inventory gui, int held) {
		int slotCount = InspectionLayout.slotCount(type);
		ItemStack[] slots = new ItemStack[slotCount];
		for (int playerSlot = 0; playerSlot < slotCount; playerSlot++) {
			int guiSlot = InspectionLayout.toGuiSlot(type, playerSlot, held);
			ItemStack item = guiSlot >= 0 ? gui.getItem(guiSlot) : null;
			// GUI icons are placeholders and count as empty.
			slots[playerSlot] = GuiIcons.isIcon(item) ? null : cloneOrNull(item);
		}
		return slots;
	}

	/**
	 * Compares up to the shorter array. For example, a baseline of 10 stone in slot 3 and a GUI of
	 * 4 stone there give one delta for slot 3, whose summaries feed the audit detail.
	 */
	private static List<SlotDelta> computeDeltas(ItemStack[] lastSynced, ItemStack[] gui) {
		List<SlotDelta> deltas = new ArrayList<>();
		int total = Math.min(lastSynced.length, gui.length);
		for (int playerSlot = 0; playerSlot < total; playerSlot++) {
			if (!stackEquals(lastSynced[playerSlot], gui[playerSlot])) {
				deltas.add(new SlotDelta(playerSlot, summarize(lastSynced[playerSlot]), summarize(gui[playerSlot])));
			}
		}
		return deltas;
	}

	/**
	 * A failure in hasItemMeta is reported as no meta, so a bad item cannot break the audit.
	 */
	private static ItemSummary summarize(@Nullable ItemStack item) {
		if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
			return ItemSummary.EMPTY;
		}
		boolean meta = false;
		try {
			meta = item.hasItemMeta();
		} catch (RuntimeException ignored) {
		}
		return new ItemSummary(item.getType().name(), item.getAmount(), meta);
	}

	/**
	 * Arrays of different lengths are unequal; otherwise each slot is compared with stackEquals.
	 */
	private static boolean slotsEqual(ItemStack[] left, ItemStack[] right) {
		if (left == right) return true;
		if (left == null || right == null || left.length != right.length) return false;
		for (int i = 0; i < left.length; i++) if (!stackEquals(left[i], right[i])) return false;
		return true;
	}

	/**
	 * Null, air and a zero amount all count as empty and equal each other. For example, 5 stone
	 * and 6 stone differ, while null and air match.
	 */
	private static boolean stackEquals(@Nullable ItemStack a, @Nullable ItemStack b) {
		boolean aAir = a == null || a.getType().isAir() || a.getAmount() <= 0;
		boolean bAir = b == null || b.getType().isAir() || b.getAmount() <= 0;
		if (aAir && bAir) {
			return true;
		}
		if (aAir != bAir) {
			return false;
		}
		// isSimilar ignores the amount, so it is compared separately.
		return a.getAmount() == b.getAmount() && a.isSimilar(b);
	}

	/**
	 * Air and empty stacks become null in the copy.
	 */
	private static ItemStack[] cloneSlots(ItemStack[] slots) {
		ItemStack[] copy = new ItemStack[slots.length];
		for (int i = 0; i < slots.length; i++) copy[i] = cloneOrNull(slots[i]);
		return copy;
	}

	private static @Nullable ItemStack cloneOrNull(@Nullable ItemStack item) {
		return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
	}

	/**
	 * With targetOthers set, ender chest access also needs the others node. INVSEE needs only its
	 * base node.
	 */
	private boolean hasOpenCommandPermission(Player viewer, InspectionType type, boolean targetOthers) {
		if (type == InspectionType.INVSEE) return viewer.hasPermission(PERMISSION_INVSEE);
		return viewer.hasPermission(PERMISSION_ENDERCHEST) && (!targetOthers || viewer.hasPermission(PERMISSION_ENDERCHEST_OTHERS));
	}

	/**
	 * Needs the base command node and the type's offline node, plus the edit node when editing.
	 */
	private boolean hasOfflineOpenPermission(Player viewer, InspectionType type, boolean editable) {
		if (!hasOpenCommandPermission(viewer, type, true) || !viewer.hasPermission(offlinePermission(type))) return false;
		return !editable || viewer.hasPermission(editPermission(type));
	}

	/** Re-derives edit authority from the viewer's current permissions. */
	private boolean hasSessionEditPermission(InspectionSession session) {
		if (session.mode == InspectionMode.OFFLINE) {
			return hasOfflineOpenPermission(session.viewer, session.type, true);
		}
		return hasOpenCommandPermission(session.viewer, session.type, true)
				&& session.viewer.hasPermission(editPermission(session.type));
	}

	private static String editPermission(InspectionType type) {
		return type == InspectionType.INVSEE ? PERMISSION_INVSEE_EDIT : PERMISSION_ENDERCHEST_EDIT;
	}

	private static String offlinePermission(InspectionType type) {
		return type == InspectionType.INVSEE ? PERMISSION_INVSEE_OFFLINE : PERMISSION_ENDERCHEST_OFFLINE;
	}

	private static String openAction(InspectionType type) {
		return type == InspectionType.INVSEE ? "INVSEE_OPEN" : "ENDERCHEST_OPEN";
	}

	private static String editAction(InspectionType type) {
		return type == InspectionType.INVSEE ? "INVSEE_EDIT" : "ENDERCHEST_EDIT";
	}

	private static String abortAction(InspectionType type) {
		return type == InspectionType.INVSEE ? "INVSEE_ABORT" : "ENDERCHEST_ABORT";
	}

	/**
	 * The log line is always written at once. The SQL row is written on io, and a refused task is
	 * logged instead of thrown, so auditing never breaks the caller, including callers already
	 * running on io.
	 */
	private void logInspection(String action, String actor, UUID target, String targetName, String detail) {
		plugin.logger().info("[Inspect/" + action + "] actor=" + actor + " target=" + targetName + " (" + target + ") " + detail);
		try {
			io.execute(() -> {
				try {
					repository.recordAudit(action, actor, target, targetName, detail);
				} catch (SQLException e) {
					plugin.logger().warning("Failed to record inspection audit (" + action + "): " + e.getMessage());
				}
			});
		} catch (RejectedExecutionException e) {
			plugin.logger().warning("Inspection audit pool busy; skipped SQL audit for " + action + " (" + target + ")");
		}
	}

	/**
	 * The set keeps at most one pending resync per viewer. The entry is removed before the update
	 * runs, so a click during the update queues a fresh one, and the drain removes it too, so a
	 * retired task cannot leave the viewer stuck.
	 */
	private void scheduleResync(Player viewer) {
		UUID viewerUuid = viewer.getUniqueId();
		if (!resyncQueued.add(viewerUuid)) {
			return; // already queued for this viewer
		}
		runFor(viewer, () -> {
			resyncQueued.remove(viewerUuid);
			if (viewer.isOnline()) {
				viewer.updateInventory();
			}
		}, () -> resyncQueued.remove(viewerUuid));
	}

	/**
	 * Same as the three-argument form with a drain that does nothing.
	 */
	private void runFor(CommandSender sender, Runnable task) {
		runFor(sender, task, () -> {});
	}

	/**
	 * Runs the task on the sender's thread (Folia) or the server thread. {@code onDrain} runs on Folia when the task
	 * is retired without running. Nothing runs once the service is closed.
	 */
	private void runFor(CommandSender sender, Runnable task, Runnable onDrain) {
		if (closed) {
			return;
		}
		if (plugin.getScheduler() != null) {
			Runnable body = () -> { if (!closed) task.run(); };
			if (BukkitServerThread.isFolia()) {
				BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, body, onDrain, 0L);
			} else {
				plugin.getScheduler().runOnServer(body);
			}
		}
	}

	/**
	 * Checks closed both when scheduling and when running.
	 */
	private void scheduleOnServer(Runnable task) {
		if (closed) {
			return;
		}
		if (plugin.getScheduler() != null) {
			plugin.getScheduler().runOnServer(() -> {
				if (!closed) {
					task.run();
				}
			});
		}
	}

	private void runOnServer(Runnable task) {
		scheduleOnServer(task);
	}

	/** Sends a message unless the sender is null or an offline player. */
	private void send(CommandSender sender, Messages message, String... replacements) {
		if (sender == null || (sender instanceof Player onlinePlayer && !onlinePlayer.isOnline())) {
			return;
		}
		UtilitySupport.send(plugin, sender, message, replacements);
	}

	/**
	 * Checks one exact target and inventory type.
	 */
	public boolean hasActiveMutableSession(UUID targetUuid, InspectionType type) {
		return activeMutableSessions.containsKey(new SessionKey(targetUuid, type));
	}

	/**
	 * Only one batch runs at a time; a second request is refused until the first finishes. The
	 * batch runs on io, and the claim is released when the batch ends or the executor refuses it.
	 */
	public void clearOfflineInventories(CommandSender sender, Set<UUID> skipList, ToIntFunction<ItemStack[]> removeMatching) {
		if (!offlineClearRunning.compareAndSet(false, true)) {
			send(sender, Messages.INSPECT_UNAVAILABLE);
			return;
		}
		String actor = sender.getName();
		try {
			io.execute(() -> {
				try {
					clearOfflineBatch(sender, actor, skipList, removeMatching);
				} finally {
					offlineClearRunning.set(false);
				}
			});
		} catch (RejectedExecutionException e) {
			offlineClearRunning.set(false);
			send(sender, Messages.INSPECT_UNAVAILABLE);
		}
	}

	/**
	 * Walks every playerdata file. Files of online or fenced players and entries in skipList are
	 * passed over without counting. Editor sessions, holds, DataVersion mismatches, timeouts and
	 * failures count as skipped. Each removal runs on the sender's thread and each save on io.
	 */
	private void clearOfflineBatch(CommandSender sender, String actor, Set<UUID> skipList, ToIntFunction<ItemStack[]> removeMatching) {
		long removed = 0;
		int modified = 0;
		int skipped = 0;
		InspectionType type = InspectionType.INVSEE;
		try (DirectoryStream<Path> players = Files.newDirectoryStream(offlineStore.playerDataDir(), "*.dat")) {
			for (Path path : players) {
				if (closed || !offlineEditingEnabled) {
					break;
				}
				String name = path.getFileName().toString();
				UUID uuid;
				try {
					// Removes the four-character extension; files whose name is not a UUID are
					// ignored without counting.
					uuid = UUID.fromString(name.substring(0, name.length() - 4));
				} catch (IllegalArgumentException ignored) {
					continue;
				}
				if (skipList.contains(uuid) || offlineStore.isOnlineOrFenced(uuid)) {
					continue;
				}
				if (hasActiveMutableSession(uuid, type) || offlineHoldPolicy.test(uuid)) {
					skipped++;
					continue;
				}
				try {
					OfflinePlayerDataStore.LoadedSnapshot loaded = offlineStore.load(uuid, type);
					// Rewriting data from another DataVersion is refused.
					if (loaded.dataVersion() != offlineStore.currentDataVersion()) {
						skipped++;
						continue;
					}
					CompletableFuture<Integer> awarded = new CompletableFuture<>();
					// The removal itself runs on the sender's thread after re-checking permissions and presence;
					// -1 means the target was skipped.
					runFor(sender, () -> {
						try {
							if (closed || !sender.hasPermission("allium.clearinventory")
									|| !sender.hasPermission("allium.clearinventory.all")
									|| (sender instanceof Player consented && !consented.isOnline())
									|| hasActiveMutableSession(uuid, type) || offlineStore.isOnlineOrFenced(uuid)) {
								awarded.complete(-1);
								return;
							}
							// The function receives loaded.slots() and returns how many items it
							// removed; the save below writes loaded.slots().
							awarded.complete(removeMatching.applyAsInt(loaded.slots()));
						} catch (RuntimeException failure) {
							awarded.completeExceptionally(failure);
						}
					}, () -> awarded.complete(-1));
					// Waits at most 3 seconds. A timeout or an exception in the removal lands in
					// the catch below and counts as skipped.
					int changed = awarded.get(3, TimeUnit.SECONDS);
					if (changed < 0) {
						skipped++;
						continue;
					}
					// Nothing matched, so the file is not rewritten.
					if (changed == 0) {
						continue;
					}
					// Re-check the gates after waiting for the removal.
					if (closed || !offlineEditingEnabled || hasActiveMutableSession(uuid, type)
							|| offlineHoldPolicy.test(uuid)) {
						skipped++;
						continue;
					}
					// The hash from the load is the save's precondition. Any save failure lands in
					// the catch below and counts the file as skipped.
					offlineStore.save(uuid, type, loaded.sha256(), loaded.rawBytes(), loaded.bukkitValues(), loaded.slots());
					removed += changed;
					modified++;
					String detail = "offline=true removed=" + changed;
					plugin.logger().info("[Inspect/clearinventory] actor=" + actor + " target=" + uuid + " " + detail);
					try {
						repository.recordAudit("clearinventory", actor, uuid, uuid.toString(), detail);
					} catch (SQLException e) {
						plugin.logger().warning("Could not audit offline clear for " + uuid + ": " + e.getMessage());
					}
				} catch (InterruptedException interruption) {
					// An interrupt stops the whole batch, but the summary below is still sent with
					// the counts so far.
					Thread.currentThread().interrupt();
					break;
				} catch (IOException | TimeoutException
						| ExecutionException | RuntimeException failure) {
					skipped++;
					plugin.logger().warning("Offline clear skipped " + uuid + ": " + failure.getMessage());
				}
			}
		} catch (IOException | DirectoryIteratorException failure) {
			plugin.logger().warning("Offline clear could not enumerate player data: " + failure.getMessage());
			runFor(sender, () -> send(sender, Messages.INSPECT_UNAVAILABLE));
		}
		String removedText = Long.toString(removed), modifiedText = Integer.toString(modified),
				skippedText = Integer.toString(skipped);
		runFor(sender, () -> send(sender, Messages.UTILITY_CLEAR_OFFLINE,
				"{count}", removedText, "{players}", modifiedText, "{skipped}", skippedText));
	}

	/**
	 * Returns null when the offline codec could not be created.
	 */
	public OfflinePlayerDataStore offlineStore() { return offlineStore; }
}
