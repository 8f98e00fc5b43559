/*
 * Turns corners that players pick into saved portal boxes, and teleports players who walk into
 * those boxes. Commands build a per-player `Selection` in memory. `create` and `remove` write the
 * portals section through `rtp.edit`, while the boxes themselves are read from `rtp.settings()`.
 * Movement funnels through `onMove` into `enter`, which checks permission and a per-player
 * cooldown kept in `lastUse` before calling `rtp.portal`. Both maps are emptied per player on quit
 * and wholly by `clear`, and every message goes through `send`.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

/// Portal areas and the selection behind them.
///
/// `/rtp portal pos1` and `pos2` mark the block being looked at — falling back to the
/// block the player stands in when looking at nothing within reach — and show it to
/// the player as glowstone. Stepping into the created box teleports the player,
/// within a cooldown, to the random-teleport location the portal names or to the
/// default.
public final class RtpPortals implements Listener {

	/// The block-reach of `/rtp portal pos1|pos2` when aiming at a block.
	static final int REACH = 10;

	/// The portal subcommands.
	static final List<String> SUBCOMMANDS = List.of("pos1", "pos2", "create",
			"remove", "list");

	private final PluginStart plugin;
	private final RtpService rtp;
	/**
	 * Corners keyed by player UUID. An entry is removed after a successful `create`, on quit, or
	 * by `clear`.
	 */
	private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
	/**
	 * Wall-clock milliseconds of each player's last portal entry, used as the base of the cooldown
	 * in `enter`.
	 */
	private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

	/// A player's two picked corners. Only a complete selection within one world
	/// can be turned into a portal.
	static final class Selection {

		/**
		 * Both hold block locations with whole-number coordinates. Either may be null until that
		 * corner is marked.
		 */
		@Nullable Location first;
		@Nullable Location second;
	}

	RtpPortals(final PluginStart plugin, final RtpService rtp) {
		this.plugin = plugin;
		this.rtp = rtp;
	}

	/// Forgets every selection and cooldown.
	void clear() {
		selections.clear();
		lastUse.clear();
	}

	/**
	 * With MONITOR and `ignoreCancelled`, the portal reacts only to moves that no other listener
	 * cancelled.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onMove(final PlayerMoveEvent event) {
		final var to = event.getTo();
		final var from = event.getFrom();
		// Moves that stay inside one block return early, before any settings lookup, which drops
		// head turns and small steps.
		if (to == null || to.getWorld() == null || sameBlock(from, to)) {
			return;
		}
		final var settings = rtp.settings();
		if (settings.portals().isEmpty()) {
			return;
		}
		// Portal lookup uses block coordinates of the destination, so a box is entered as soon as
		// the player's block position is inside it.
		final var hit = settings.portalAt(to.getWorld().getName(),
					to.getBlockX(), to.getBlockY(), to.getBlockZ());
		if (hit.isEmpty()) {
			return; // the common case: free movement outside every portal
		}
		final var portal = hit.get();
		// Stepping within the same portal is not another entry.
		if (from.getWorld() != null && portal.contains(from.getWorld().getName(),
				from.getBlockX(), from.getBlockY(), from.getBlockZ())) {
			return;
		}
		// `enter` receives the current time as an argument rather than reading the clock itself.
		enter(event.getPlayer(), portal, settings.portalCooldownSeconds(),
				System.currentTimeMillis());
	}

	/// Applies a portal entry: permission, cooldown, then the portal teleport.
	void enter(final Player player, final RtpSettings.Portal portal,
				final long cooldownSeconds, final long now) {
		// Permission is checked before the cooldown, so a player without it never starts a
		// cooldown.
		if (!player.hasPermission("allium.rtp.portal.use")) {
			return;
		}
		final var last = lastUse.get(player.getUniqueId());
		// `remaining` is the milliseconds still to wait. A player with no earlier entry counts as
		// 0, and zero or a negative value means the cooldown has passed.
		final var remaining = last == null ? 0L : last + cooldownSeconds * 1000L - now;
		if (remaining > 0L) {
			send(player, Messages.RTP_PORTAL_WAIT, "{time}",
						((remaining + 999L) / 1000L) + "s");
			return;
		}
		// The time is stored before `rtp.portal` is called, so the cooldown counts from the entry
		// itself.
		lastUse.put(player.getUniqueId(), now);
		rtp.portal(player, portal);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(final PlayerQuitEvent event) {
		selections.remove(event.getPlayer().getUniqueId());
		lastUse.remove(event.getPlayer().getUniqueId());
	}

	private static boolean sameBlock(final Location from, final Location to) {
		// All three block coordinates must match, and the worlds are compared by reference.
		return from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
					&& from.getBlockZ() == to.getBlockZ() && from.getWorld() == to.getWorld();
	}

	/// `/rtp portal …`.
	public void command(final CommandSender sender, final String[] args,
				final Consumer<String> usage) {
		if (!sender.hasPermission("allium.rtp.portal")) {
			send(sender, Messages.NO_PERMISSION);
			return;
		}
		// With no arguments the subcommand is empty, which falls to the default usage line.
		final var sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		switch (sub) {
			case "pos1", "pos2" -> {
				if (args.length != 1) {
					usage.accept("/rtp portal " + sub);
					return;
				}
				if (!(sender instanceof Player player)) {
					send(sender, Messages.PLAYER_ONLY);
					return;
				}
				mark(player, sub.equals("pos1"));
			}
			case "create" -> {
				if (args.length < 2 || args.length > 3) {
					usage.accept("/rtp portal create <name> [location]");
					return;
				}
				if (!(sender instanceof Player player)) {
					send(sender, Messages.PLAYER_ONLY);
					return;
				}
				create(player, args[1], args.length == 3 ? args[2] : null);
			}
			// `delete` is accepted as an alias of `remove` and is completed the same way, though
			// `SUBCOMMANDS` lists only `remove`.
			case "remove", "delete" -> {
				if (args.length != 2) {
					usage.accept("/rtp portal remove <name>");
					return;
				}
				remove(sender, args[1]);
			}
			case "list" -> {
				if (args.length != 1) {
					usage.accept("/rtp portal list");
					return;
				}
				list(sender);
			}
			default -> usage.accept("/rtp portal");
		}
	}

	/// Records one corner from the player's aim and shows the block to the player
	/// as glowstone.
	private void mark(final Player player, final boolean first) {
		Block block;
		try {
			// `getTargetBlockExact` may be missing or may throw on some servers. `LinkageError`
			// covers a missing method, and either failure counts as having no target.
			block = player.getTargetBlockExact(REACH);
		} catch (final RuntimeException | LinkageError exception) {
			block = null;
		}
		// No block in reach, or air, falls back to the block the player stands in.
		if (block == null || block.getType().isAir()) {
			block = player.getLocation().getBlock();
		}
		final var location = block.getLocation();
		final var selection = selections.computeIfAbsent(player.getUniqueId(),
					uuid -> new Selection());
		// Captured before the update, so `RTP_PORTAL_READY` is sent only when a marking first
		// completes the pair, not on every later re-mark.
		final var wasComplete = selection.first != null && selection.second != null;
		if (first) {
			selection.first = location;
		} else {
			selection.second = location;
		}
		try {
			// `sendBlockChange` changes only what this player's client shows; the real block is
			// left as it was.
			player.sendBlockChange(location, Material.GLOWSTONE.createBlockData());
		} catch (final RuntimeException | LinkageError exception) {
			// Best-effort: the selection matters, the marker does not.
		}
		send(player, Messages.RTP_PORTAL_CORNER, "{corner}", first ? "1" : "2",
					"{x}", Integer.toString(location.getBlockX()),
					"{y}", Integer.toString(location.getBlockY()),
					"{z}", Integer.toString(location.getBlockZ()));
		if (!wasComplete && selection.first != null && selection.second != null) {
			send(player, Messages.RTP_PORTAL_READY);
		}
	}

	/// Creates `name` from the two selected corners and the optional destination.
	private void create(final Player player, final String rawName,
				final @Nullable String rawLocation) {
		// Names are lower-cased, so `create`, `remove` and completion all treat portal names
		// case-insensitively.
		final var name = rawName.toLowerCase(Locale.ROOT);
		final var selection = selections.get(player.getUniqueId());
		// Both corners must exist and lie in the same non-null world, compared by reference.
		if (selection == null || selection.first == null || selection.second == null
					|| selection.first.getWorld() == null
					|| selection.first.getWorld() != selection.second.getWorld()) {
			send(player, Messages.RTP_PORTAL_NO_SELECTION);
			return;
		}
		if (!RtpSettings.validName(name)
					|| rawLocation != null && !RtpSettings.validName(rawLocation)) {
			send(player, Messages.RTP_INVALID_VALUE, "{reason}",
						"names use letters, digits, '.', '_' and '-'");
			return;
		}
		final var world = selection.first.getWorld().getName();
		// The destination is resolved with the selection's world as context and a check that a
		// candidate world is loaded. An empty result rejects the name before anything is written.
		if (rawLocation != null && rtp.settings().resolve(rawLocation, world,
					candidate -> plugin.getServer().getWorld(candidate) != null).isEmpty()) {
			send(player, Messages.RTP_UNKNOWN_LOCATION, "{location}", rawLocation);
			return;
		}
		// This checks the loaded settings. The edit below checks the configuration itself again
		// and reports the same message if the entry appears there.
		if (rtp.settings().portals().containsKey(name)) {
			send(player, Messages.RTP_PORTAL_EXISTS, "{portal}", name);
			return;
		}
		final var first = selection.first;
		final var second = selection.second;
		final RtpSettings.Portal portal;
		try {
			// The constructor's `IllegalArgumentException` message is passed to the player as the
			// reason. The box is then written using the portal's min and max accessors.
			portal = new RtpSettings.Portal(name, world,
						first.getBlockX(), first.getBlockY(), first.getBlockZ(),
						second.getBlockX(), second.getBlockY(), second.getBlockZ(),
						rawLocation);
		} catch (final IllegalArgumentException exception) {
			send(player, Messages.RTP_INVALID_VALUE, "{reason}", String.valueOf(exception.getMessage()));
			return;
		}
		try {
			// The function returns false without writing when the entry already exists, and true
			// after setting every key of the new portal.
			final var created = rtp.edit(configuration -> {
				final var entry = "portals." + name;
				if (configuration.contains(entry)) {
					return false;
				}
				// Layout per portal: `world`, `from` x/y/z holding the minimum corner, `to` x/y/z
				// holding the maximum corner, and `location` only when a destination was given.
				configuration.set(entry + ".world", portal.world());
				configuration.set(entry + ".from.x", portal.minX());
				configuration.set(entry + ".from.y", portal.minY());
				configuration.set(entry + ".from.z", portal.minZ());
				configuration.set(entry + ".to.x", portal.maxX());
				configuration.set(entry + ".to.y", portal.maxY());
				configuration.set(entry + ".to.z", portal.maxZ());
				if (portal.location() != null) {
					configuration.set(entry + ".location", portal.location());
				}
				return true;
			});
			if (!created) {
				send(player, Messages.RTP_PORTAL_EXISTS, "{portal}", name);
				return;
			}
		} catch (final IllegalArgumentException exception) {
			send(player, Messages.RTP_INVALID_VALUE, "{reason}", String.valueOf(exception.getMessage()));
			return;
		} catch (final IOException | InvalidConfigurationException exception) {
			send(player, Messages.RTP_SAVE_FAILED, "{reason}", String.valueOf(exception.getMessage()));
			return;
		}
		// The selection is dropped only after a successful write, so a failed create can be
		// retried with the same corners.
		selections.remove(player.getUniqueId());
		plugin.logger().info("Random teleport portal " + name + " created by "
					+ player.getName() + " in " + world + " from " + portal.minX() + ','
					+ portal.minY() + ',' + portal.minZ() + " to " + portal.maxX() + ','
					+ portal.maxY() + ',' + portal.maxZ() + ".");
		send(player, Messages.RTP_PORTAL_CREATED, "{portal}", name,
					"{size}", Long.toString(portal.volume()), "{location}", destination(portal));
	}

	/// Removes one portal.
	private void remove(final CommandSender sender, final String rawName) {
		final var name = rawName.toLowerCase(Locale.ROOT);
		try {
			final var removed = rtp.edit(configuration -> {
				final var entry = "portals." + name;
				if (!configuration.contains(entry)) {
					return false;
				}
				// Setting the entry to null removes the whole portal section, coordinates and
				// destination included.
				configuration.set(entry, null);
				return true;
			});
			if (!removed) {
				send(sender, Messages.RTP_PORTAL_UNKNOWN, "{portal}", name);
				return;
			}
		} catch (final IllegalArgumentException exception) {
			send(sender, Messages.RTP_INVALID_VALUE, "{reason}", String.valueOf(exception.getMessage()));
			return;
		} catch (final IOException | InvalidConfigurationException exception) {
			send(sender, Messages.RTP_SAVE_FAILED, "{reason}", String.valueOf(exception.getMessage()));
			return;
		}
		plugin.logger().info("Random teleport portal " + name + " removed by " + sender.getName() + ".");
		send(sender, Messages.RTP_PORTAL_REMOVED, "{portal}", name);
	}

	/// Lists every portal.
	private void list(final CommandSender sender) {
		final var portals = rtp.settings().portals();
		if (portals.isEmpty()) {
			send(sender, Messages.RTP_PORTAL_NONE);
			return;
		}
		send(sender, Messages.RTP_PORTAL_LIST, "{count}", Integer.toString(portals.size()));
		// Copied into a `TreeMap`, so entries are listed in key order.
		for (final var portal : new TreeMap<>(portals).values()) {
			send(sender, Messages.RTP_PORTAL_LIST_ENTRY, "{portal}", portal.name(),
						"{world}", portal.world(),
						"{from}", portal.minX() + ", " + portal.minY() + ", " + portal.minZ(),
						"{to}", portal.maxX() + ", " + portal.maxY() + ", " + portal.maxZ(),
						"{location}", destination(portal));
		}
	}

	private String destination(final RtpSettings.Portal portal) {
		// A portal without its own location falls back to the default location, with `{world}`
		// replaced by the portal's world.
		return portal.location() != null ? portal.location()
						: rtp.settings().defaultLocation().replace("{world}", portal.world());
	}

	/// Tab completions for `/rtp portal`.
	public List<String> complete(final CommandSender sender, final String[] args) {
		if (!sender.hasPermission("allium.rtp.portal") || args.length == 0) {
			return List.of();
		}
		// Only the last argument is matched, case-insensitively, as a prefix, and at most 64
		// suggestions are returned.
		final var prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
		final List<String> suggestions = new ArrayList<>();
		if (args.length == 1) {
			suggestions.addAll(SUBCOMMANDS);
		} else if (args.length == 2 && (args[0].equalsIgnoreCase("remove")
					|| args[0].equalsIgnoreCase("delete"))) {
			// A `TreeSet` sorts the portal names before filtering.
			suggestions.addAll(new TreeSet<>(rtp.settings().portals().keySet()));
		} else if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
			// `rtp.names()` supplies destination names for `create`'s optional third argument.
			suggestions.addAll(rtp.names());
		}
		return suggestions.stream().filter(value -> value.toLowerCase(Locale.ROOT)
					.startsWith(prefix)).limit(64L).toList();
	}

	/// When the player's portal entry last fired.
	@Nullable Long lastUse(final UUID player) {
		// Returns the stored timestamp, or null when the player has no entry since joining or the
		// last `clear`.
		return lastUse.get(player);
	}

	/// The player's current selection.
	@Nullable Selection selection(final UUID player) {
		// Returns the live `Selection` held in the map, so changes to it change the stored
		// corners.
		return selections.get(player);
	}

	private void send(final CommandSender sender, final Messages messages, final String... args) {
		// Every message in this class is sent through `BukkitServerThread.onOwner` for its
		// recipient rather than directly.
		BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender,
					() -> plugin.getMessageManager().send(sender, messages, args));
	}
}
