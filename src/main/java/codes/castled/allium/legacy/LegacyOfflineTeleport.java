/*
 * Records where each player logs out and lets a permitted player teleport either to an online
 * target or, when the target is offline, to that target's most recent saved logout position.
 * reload must succeed before onQuit will write anything: it swaps in the YAML loaded from disk and
 * sets writable. onQuit rewrites one section per player UUID and saves the whole file atomically,
 * rolling the in-memory entry back if the save fails. execute and complete read the same in-memory
 * positions and apply visibility and vanish rules. Every teleport goes through move, which checks
 * world bounds and, unless the mover may bypass it, block safety.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Offline-aware teleport for legacy servers.
 *
 * <p>Each player's world and position are saved on quit to {@code
 * logout-locations-legacy.yml}, so a teleport can target the last saved logout location
 * of a player who is no longer online.
 */
final class LegacyOfflineTeleport implements Listener {
    private static final String PERMISSION = "allium.tp.offline";
    private static final String SEE_VANISHED = "allium.vanish.see";
    /**
     * Compared against Material#name(), so a name that the running server's Material enum lacks
     * simply never matches. A destination with one of these at feet, head or floor level fails the
     * safety check.
     */
    private static final Set<String> HAZARDS = new HashSet<>(Arrays.asList(
            "LAVA", "STATIONARY_LAVA", "FIRE", "SOUL_FIRE", "CACTUS",
            "MAGMA", "MAGMA_BLOCK", "POWDER_SNOW", "SWEET_BERRY_BUSH",
            "CAMPFIRE", "SOUL_CAMPFIRE", "WATER", "STATIONARY_WATER"));

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyModerationModule moderation;
    private final LegacyMessageManager messages;
    /**
     * Decides whether the first player may see the second; used for online targets in execute and
     * for tab completion.
     */
    private final BiPredicate<Player, Player> visible;
    private final File file;
    /**
     * Keyed by player UUID string; each section holds name, hidden, world UID, quit-at millis and
     * x, y, z, yaw and pitch as written by onQuit.
     */
    private YamlConfiguration positions = new YamlConfiguration();
    /**
     * False until reload succeeds, and reset to false when a load fails, so onQuit never
     * overwrites a file it could not read.
     */
    private boolean writable;

    LegacyOfflineTeleport(JavaPlugin plugin, LegacyConfigManager config,
            LegacyModerationModule moderation, LegacyMessageManager messages,
            BiPredicate<Player, Player> visible) {
        this.plugin = plugin;
        this.config = config;
        this.moderation = moderation;
        this.messages = messages;
        this.visible = visible;
        this.file = new File(plugin.getDataFolder(), "logout-locations-legacy.yml");
    }

    /**
     * Loads into a fresh configuration and swaps it in only on success, so a failed load leaves
     * the previous positions in memory for execute and complete. A missing file counts as success
     * and yields an empty set.
     */
    void reload() {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (file.exists()) {
                loaded.load(file);
            }
            positions = loaded;
            writable = true;
        } catch (IOException | InvalidConfigurationException error) {
            writable = false;
            plugin.getLogger().warning("Could not load " + file.getName()
                    + ": " + error.getMessage());
        }
    }

    /**
     * LOWEST priority runs this before quit listeners registered at higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        if (!writable || !config.isModuleEnabled("teleport")) {
            return;
        }
        Player player = event.getPlayer();
        // Names that fail validName are never recorded; execute and complete reject the same
        // names.
        if (!validName(player.getName())) {
            return;
        }
        Location position = player.getLocation();
        if (position == null || position.getWorld() == null) {
            return;
        }
        String key = player.getUniqueId().toString();
        // The old section's values are snapshotted here so they can be restored if the save below
        // fails.
        ConfigurationSection previous = positions.getConfigurationSection(key);
        Map<String, Object> before = previous == null
                ? Collections.emptyMap() : previous.getValues(false);
        // createSection replaces any existing section, so keys left from an earlier quit do not
        // linger.
        positions.createSection(key);
        positions.set(key + ".name", player.getName());
        // The vanish state is stored so that, after the player leaves, execute and complete can
        // hide this entry from players without SEE_VANISHED.
        positions.set(key + ".hidden", vanished(player));
        positions.set(key + ".world", position.getWorld().getUID().toString());
        positions.set(key + ".quit-at", System.currentTimeMillis());
        positions.set(key + ".x", position.getX());
        positions.set(key + ".y", position.getY());
        positions.set(key + ".z", position.getZ());
        // Yaw and pitch are stored as doubles; execute reads them back with getDouble and casts
        // them to float.
        positions.set(key + ".yaw", (double) position.getYaw());
        positions.set(key + ".pitch", (double) position.getPitch());
        try {
            LegacyCompat.saveYamlAtomically(positions, file);
        } catch (IOException error) {
            // Restore the previous entry so memory matches what is on disk.
            if (before.isEmpty()) {
                // An empty snapshot means there was no earlier entry, so the key is removed
                // entirely rather than left as an empty section.
                positions.set(key, null);
            } else {
                positions.createSection(key, before);
            }
            plugin.getLogger().warning("Could not save logout location for "
                    + key + ": " + error.getMessage());
        }
    }

    /**
     * Returns false only for a wrong argument count, so the caller can show usage; every other
     * outcome messages the sender and returns true. An exact-name online match wins; otherwise the
     * saved entries are searched.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return false;
        }
        if (!(sender instanceof Player) || !sender.hasPermission(PERMISSION)) {
            messages.sendPrefixed(sender, ChatColor.RED
                    + "Only players with permission can use offline teleport.");
            return true;
        }
        Player mover = (Player) sender;
        String name = args[0];
        // An invalid name gets the same unavailable reply as every other miss.
        if (!validName(name)) {
            return unavailable(mover);
        }
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) {
            // A target the mover cannot see is reported as unavailable, exactly like an unknown
            // player.
            if (!visible.test(mover, online)) {
                return unavailable(mover);
            }
            Location destination = online.getLocation();
            if (move(mover, destination)) {
                messages.sendPrefixed(mover, ChatColor.GREEN + "Teleported to "
                        + online.getName() + ".");
            }
            return true;
        }
        // Several UUID sections can carry the same name, compared case-insensitively. The one with
        // the largest quit-at wins: an entry at 1000 loses to one at 2000 whatever the iteration
        // order, and a missing quit-at reads as 0.
        ConfigurationSection newest = null;
        for (String key : positions.getKeys(false)) {
            ConfigurationSection candidate = positions.getConfigurationSection(key);
            if (candidate == null || !name.equalsIgnoreCase(candidate.getString("name"))) {
                continue;
            }
            if (newest == null || candidate.getLong("quit-at") > newest.getLong("quit-at")) {
                newest = candidate;
            }
        }
        // Hidden entries are offered only to holders of SEE_VANISHED; for anyone else they look
        // like a missing entry.
        if (newest == null || (newest.getBoolean("hidden") && !mover.hasPermission(SEE_VANISHED))) {
            return unavailable(mover);
        }
        UUID target = parseUuid(newest.getName());
        UUID worldId = parseUuid(newest.getString("world"));
        // If the target's UUID is online now under a name other than the one typed, the exact-name
        // lookup above missed it, so the saved location is refused here.
        if (target == null || worldId == null || plugin.getServer().getPlayer(target) != null) {
            return unavailable(mover);
        }
        World world = plugin.getServer().getWorld(worldId);
        if (world == null) {
            return unavailable(mover);
        }
        // Missing coordinates default to NaN, which fails every comparison in inBounds, so move
        // rejects a malformed entry instead of sending the mover to zero. Missing yaw and pitch
        // fall back to 0.
        Location destination = new Location(world,
                newest.getDouble("x", Double.NaN),
                newest.getDouble("y", Double.NaN),
                newest.getDouble("z", Double.NaN),
                (float) newest.getDouble("yaw"),
                (float) newest.getDouble("pitch"));
        if (move(mover, destination)) {
            // An audit line is logged only after a successful teleport to an offline target.
            plugin.getLogger().info("Offline teleport audit actor=" + mover.getUniqueId()
                    + " target=" + target + " world=" + worldId);
            // The stored name fills {target} so its saved capitalization shows; the typed name is
            // only a fallback.
            messages.send(mover, "teleport.offline-success", "{prefix} &aTeleported to {target}'s last saved logout location.",
                    "{target}", newest.getString("name", name));
        }
        return true;
    }

    /**
     * Merges visible online players with saved offline names in a case-insensitive TreeSet, so
     * names differing only in case collapse to one entry. Offline entries are skipped when hidden
     * from the sender, or when that UUID or name is online now, since the online loop already
     * covers those. Each name is lowercased before the startsWith test, so prefix is expected in
     * lowercase; results are sorted and capped at 64.
     */
    List<String> complete(CommandSender sender, String prefix) {
        if (!sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Console senders with the permission get only offline names, since visibility needs a
        // viewing player.
        if (sender instanceof Player) {
            Player mover = (Player) sender;
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (visible.test(mover, online)) {
                    names.add(online.getName());
                }
            }
        }
        boolean seeVanished = sender.hasPermission(SEE_VANISHED);
        for (String key : positions.getKeys(false)) {
            ConfigurationSection position = positions.getConfigurationSection(key);
            if (position == null || (position.getBoolean("hidden") && !seeVanished)) {
                continue;
            }
            UUID player = parseUuid(key);
            String name = position.getString("name");
            if (player != null && validName(name)
                    && plugin.getServer().getPlayer(player) == null
                    && plugin.getServer().getPlayerExact(name) == null) {
                names.add(name);
            }
        }
        return names.stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .limit(64)
                .collect(Collectors.toList());
    }

    /**
     * Rejects a missing world, an out-of-bounds point, or, for players without
     * allium.teleport.unsafe, an unsafe one; the bypass skips only the block check, never the
     * bounds check. Returns true only when Player#teleport reports success, which is false when
     * the teleport is cancelled.
     */
    private boolean move(Player mover, Location destination) {
        if (destination == null || destination.getWorld() == null || !inBounds(destination)
                || (!mover.hasPermission("allium.teleport.unsafe") && !safe(destination))) {
            messages.send(mover, "teleport.unsafe", "{prefix} &cThat teleport destination is unsafe.");
            return false;
        }
        if (!mover.teleport(destination)) {
            messages.sendPrefixed(mover, ChatColor.RED + "The teleport was cancelled.");
            return false;
        }
        return true;
    }

    /**
     * The 30,000,000 limit on X and Z is the vanilla world limit, and Y must lie in
     * [minimumHeight, getMaxHeight). A NaN or infinite coordinate fails one of these comparisons,
     * as a non-finite yaw or pitch fails isFinite.
     */
    private static boolean inBounds(Location point) {
        World world = point.getWorld();
        return Math.abs(point.getX()) < 30_000_000
                && Math.abs(point.getZ()) < 30_000_000
                && point.getY() >= minimumHeight(world)
                && point.getY() < world.getMaxHeight()
                && Float.isFinite(point.getYaw())
                && Float.isFinite(point.getPitch());
    }

    /**
     * Requires non-solid blocks at feet and head, a solid floor below, and none of the three in
     * HAZARDS. Standing in air on stone passes; standing on a magma block fails even though it is
     * solid. clone() keeps the caller's location unchanged by add and subtract.
     */
    private static boolean safe(Location point) {
        Material feet = point.getBlock().getType();
        Material head = point.clone().add(0, 1, 0).getBlock().getType();
        Material floor = point.clone().subtract(0, 1, 0).getBlock().getType();
        return !feet.isSolid() && !head.isSolid() && floor.isSolid()
                && !HAZARDS.contains(feet.name()) && !HAZARDS.contains(head.name())
                && !HAZARDS.contains(floor.name());
    }

    // World#getMinHeight is looked up reflectively; older servers without it use 0.
    private static int minimumHeight(World world) {
        // The method is resolved again on every call, so each inBounds check makes a reflective
        // lookup and invoke.
        try {
            Method minimum = World.class.getMethod("getMinHeight");
            return (Integer) minimum.invoke(world);
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            return 0;
        }
    }

    /**
     * The moderation module is checked first, then any metadata under the key vanished; a single
     * value reading true counts as vanished.
     */
    private boolean vanished(Player player) {
        if (moderation.isVanished(player.getUniqueId())) {
            return true;
        }
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true so callers can return its result directly as the command's handled flag.
     */
    private boolean unavailable(Player mover) {
        messages.send(mover, "teleport.offline-unavailable", "{prefix} &cNo saved offline location is available for that player.");
        return true;
    }

    /**
     * Allows 1 to 32 letters, digits, underscores, dots or hyphens; null fails.
     */
    private static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]{1,32}");
    }

    /**
     * Returns null instead of throwing for null or malformed input, so callers treat a bad UUID as
     * not found.
     */
    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
