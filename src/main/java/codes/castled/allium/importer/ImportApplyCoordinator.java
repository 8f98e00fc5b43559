/*
 * Keeps import applies exclusive and keeps the server empty while one runs. tryAcquireApply grants
 * a single Lease only when no lease is active, no player is online and no tracked login is
 * pending; closing the Lease frees the slot. HIGHEST login handlers refuse connections while a
 * lease is active and otherwise record allowed logins with a timestamp. MONITOR, join, quit and
 * kick handlers drop those records, and records older than the TTL are pruned when acquiring or
 * querying. All shared state is guarded by gate, because pre-login events arrive off the main
 * thread.
 */
package codes.castled.allium.importer;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Coordinates live imported-player application: one apply at a time, a connectionless server. */
public final class ImportApplyCoordinator implements Listener
{
	/** How long an in-flight login stays tracked before it is pruned. */
	public static final long DEFAULT_IN_FLIGHT_TTL_MILLIS = 60_000L;

	private final PluginStart plugin;
	private final LongSupplier clock;
	private final long inFlightTtlMillis;
	private final Object gate = new Object();
	/**
	 * Maps a player to the clock time at which the login was last tracked.
	 */
	private final Map<UUID, Long> inFlightLogins = new HashMap<>();
	/**
	 * The owning lease, or null when the slot is free; read and written only under gate.
	 */
	private Lease active;

	public sealed interface Acquisition permits Acquired, Refused {}

	public record Acquired(Lease lease) implements Acquisition
	{
	}

	public record Refused(String reason) implements Acquisition
	{
	}

	/** An acquired apply slot. Closing it frees the slot exactly once. */
	public final class Lease implements AutoCloseable
	{
		private final String source;
		private final String runId;
		private final AtomicBoolean released = new AtomicBoolean();

		private Lease(String source, String runId)
		{
			this.source = source;
			this.runId = runId;
		}

		public String source()
		{
			return source;
		}

		public String runId()
		{
			return runId;
		}

		public boolean isReleased()
		{
			return released.get();
		}

		@Override
		public void close()
		{
			// compareAndSet turns every close after the first into a no-op, including concurrent
			// ones.
			if (!released.compareAndSet(false, true))
			{
				return;
			}
			synchronized (gate)
			{
				// The slot is cleared only while this lease still owns it.
				if (active == this)
				{
					active = null;
				}
			}
		}
	}

	public ImportApplyCoordinator(PluginStart plugin)
	{
		this(plugin, System::currentTimeMillis, DEFAULT_IN_FLIGHT_TTL_MILLIS);
	}

	public ImportApplyCoordinator(PluginStart plugin, LongSupplier clock, long inFlightTtlMillis)
	{
		this.plugin = Objects.requireNonNull(plugin, "plugin");
		this.clock = Objects.requireNonNull(clock, "clock");
		// A TTL of 0 would prune every entry at once, since now - loginTime >= 0 always holds, so
		// the TTL is raised to 1.
		this.inFlightTtlMillis = Math.max(1L, inFlightTtlMillis);
	}

	/**
	 * Claims the apply slot when no other apply owns it and the server is connectionless: no
	 * online players and no login in flight.
	 */
	public Acquisition tryAcquireApply(String source, String runId)
	{
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(runId, "runId");
		synchronized (gate)
		{
			// Pruning first means a login whose later events never arrive blocks applies for at
			// most the TTL.
			pruneExpiredLocked();
			if (active != null)
			{
				// Checks run in order (active lease, online players, pending logins), and the
				// first failure gives the refusal reason.
				return new Refused("another import apply (" + active.source() + " " + active.runId() + ") is already running");
			}
			if (!plugin.getServer().getOnlinePlayers().isEmpty())
			{
				return new Refused("players are online; apply runs on an empty server (logins are refused while it runs)");
			}
			if (!inFlightLogins.isEmpty())
			{
				return new Refused("a player login is in progress; wait a moment and retry on an empty server");
			}
			active = new Lease(source, runId);
			return new Acquired(active);
		}
	}

	/** Whether an apply currently owns the slot. */
	public boolean isApplying()
	{
		synchronized (gate)
		{
			return active != null;
		}
	}

	public String activeDescription()
	{
		synchronized (gate)
		{
			return active == null ? null : active.source() + " " + active.runId();
		}
	}

	public boolean hasInFlightLogins()
	{
		synchronized (gate)
		{
			pruneExpiredLocked();
			return !inFlightLogins.isEmpty();
		}
	}

	private void pruneExpiredLocked()
	{
		long now = clock.getAsLong();
		// With the default TTL of 60000, a login stamped at 1000 is removed once the clock reads
		// 61000.
		inFlightLogins.values().removeIf(loginTime -> now - loginTime >= inFlightTtlMillis);
	}

	private String fenceMessage()
	{
		return ChatColor.translateAlternateColorCodes('&', plugin.getMessageManager().resolve(Messages.IMPORT_LEGACY_FENCE));
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event)
	{
		synchronized (gate)
		{
			// Refuse logins while an apply runs.
			if (active != null)
			{
				event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, fenceMessage());
				return;
			}
			// Track an allowed login; the MONITOR handler drops it if a later handler disallows it.
			if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED)
			{
				// A repeated login for the same UUID restamps its entry.
				inFlightLogins.put(event.getUniqueId(), clock.getAsLong());
			}
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onAsyncPreLoginMonitor(AsyncPlayerPreLoginEvent event)
	{
		// MONITOR runs after the other handlers, so this sees the final result and untracks logins
		// that a later handler refused.
		if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED)
		{
			synchronized (gate)
			{
				inFlightLogins.remove(event.getUniqueId());
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onLogin(PlayerLoginEvent event)
	{
		UUID player = event.getPlayer().getUniqueId();
		synchronized (gate)
		{
			if (active != null)
			{
				// The login will not proceed, so its entry from pre-login is dropped.
				inFlightLogins.remove(player);
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, fenceMessage());
				return;
			}
			if (event.getResult() == PlayerLoginEvent.Result.ALLOWED)
			{
				// Restamping restarts the TTL from this later phase of the login.
				inFlightLogins.put(player, clock.getAsLong());
			}
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onLoginMonitor(PlayerLoginEvent event)
	{
		if (event.getResult() != PlayerLoginEvent.Result.ALLOWED)
		{
			synchronized (gate)
			{
				inFlightLogins.remove(event.getPlayer().getUniqueId());
			}
		}
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onJoin(PlayerJoinEvent event)
	{
		boolean applyStarted;
		synchronized (gate)
		{
			// Joining ends the in-flight phase; from here on, the online-player check in
			// tryAcquireApply covers this player.
			inFlightLogins.remove(event.getPlayer().getUniqueId());
			// The decision is captured under the lock, and the kick happens after the lock is
			// released.
			applyStarted = active != null;
		}
		if (applyStarted)
		{
			event.getPlayer().kickPlayer(fenceMessage());
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event)
	{
		synchronized (gate)
		{
			// Quit and kick both untrack the player, so an abandoned entry does not stay until the
			// TTL expires.
			inFlightLogins.remove(event.getPlayer().getUniqueId());
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onKick(PlayerKickEvent event)
	{
		synchronized (gate)
		{
			inFlightLogins.remove(event.getPlayer().getUniqueId());
		}
	}
}
