/*
 * Lets staff mark cuboid regions that randomly teleport players who walk into them, and stores
 * those regions in rtp.yml. Admin commands fill per-player corner selections, then create or
 * remove portals by rewriting the YAML file. The in-memory portal map and settings are swapped in
 * only after that save succeeds. Each block-changing move is checked against every portal;
 * entering one queues a main-thread task that rechecks the player, resolves a Destination from the
 * settings, and probes one random column per scheduled task until a safe landing is found or the
 * attempts run out. The per-player maps are keyed by UUID and cleared on quit and on disable.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyRtpPortals implements org.bukkit.event.Listener {
    static final String MANAGE = "allium.rtp.portal";
    static final String USE = "allium.rtp.portal.use";
    /**
     * Tab-completion choices for the action argument; "delete" is accepted by command as an alias
     * but is not offered here.
     */
    private static final java.util.List<String> ACTIONS =
            java.util.Arrays.asList("pos1", "pos2", "create", "remove", "list");
    /**
     * Portal and location names must match this after lowercasing; it allows '.', which is why
     * YAML paths in this class use '/' as the separator.
     */
    private static final java.util.regex.Pattern NAME =
            java.util.regex.Pattern.compile("[a-zA-Z0-9_.-]{1,64}");
    private final JavaPlugin plugin;
    private final LegacyBukkitRuntime runtime;
    private final Function<World, Location> savedCenter;
    private final File file;
    private final Random random = new Random();
    /**
     * Two corners per player, index 0 for pos1 and 1 for pos2; either may be null until marked.
     */
    private final Map<UUID, Location[]> selections = new HashMap<>();
    /**
     * Wall-clock milliseconds of each player's last portal use, read by queue to enforce
     * portal-cooldown.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();
    /**
     * At most one in-flight portal teleport per player; scheduled tasks compare the stored Player
     * by identity, so clearing this map cancels them.
     */
    private final Map<UUID, Player> pending = new HashMap<>();
    /**
     * Replaced as a whole on every load or edit and never mutated, so a Portal held by a scheduled
     * task can be checked for removal by identity.
     */
    private Map<String, Portal> portals = Collections.emptyMap();
    private YamlConfiguration settings = new YamlConfiguration();

    LegacyRtpPortals(JavaPlugin plugin, LegacyBukkitRuntime runtime,
            Function<World, Location> savedCenter) {
        this.plugin = plugin;
        this.runtime = runtime;
        this.savedCenter = savedCenter;
        file = new File(plugin.getDataFolder(), "rtp.yml");
    }

    /**
     * Loads before registering the listener, so the first move events already see the configured
     * portals.
     */
    void enable() {
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * On failure load assigns nothing, so the previously loaded portals and settings stay active
     * and only a warning is logged.
     */
    void reload() {
        try {
            load(readFile());
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException invalid) {
            plugin.getLogger().warning("Could not load RTP portals from rtp.yml: " + invalid.getMessage());
        }
    }

    /**
     * Any teleport task still scheduled will fail its stillEntering check once pending is cleared.
     */
    void disable() {
        HandlerList.unregisterAll(this);
        selections.clear();
        lastUse.clear();
        pending.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // PlayerTeleportEvent extends PlayerMoveEvent, so teleports, including the ones this class
        // performs, never trigger a portal.
        if (portals.isEmpty() || event instanceof PlayerTeleportEvent || event.getTo() == null) {
            return;
        }
        Location from = event.getFrom(), to = event.getTo();
        // Turning the head or moving within the same block is ignored; only a change of block or
        // world is tested.
        if (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission(USE) || !runtime.canUseRtpPortal(player)) {
            return;
        }
        // Only stepping from outside into a portal queues a teleport; moving inside one does
        // nothing. With overlapping portals the first by sorted name decides, and the loop stops
        // there.
        for (Portal portal : portals.values()) {
            if (portal.contains(to)) {
                if (!portal.contains(from)) {
                    queue(player, portal);
                }
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        selections.remove(id);
        lastUse.remove(id);
        pending.remove(id);
    }

    /**
     * Rejects players still on cooldown, then defers the work to a scheduled task. Example:
     * cooldown 5, last use at 10000 ms, now 12300 ms gives until 15000, and (2700 + 999) / 1000
     * rounds the message up to 3s.
     */
    private void queue(Player player, Portal portal) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        long until = lastUse.getOrDefault(id, 0L)
                + settings.getLong("portal-cooldown", 5L) * 1000L;
        if (until > now) {
            tell(player, ChatColor.RED, "Wait " + ((until - now + 999L) / 1000L)
                    + "s before using an RTP portal again.");
            return;
        }
        // A player who already has a teleport in flight is ignored rather than queued twice.
        if (pending.putIfAbsent(id, player) != null) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!stillEntering(player, portal)) {
                return;
            }
            // The cooldown starts when the search begins, so a search that finds no landing still
            // counts as a use.
            lastUse.put(id, System.currentTimeMillis());
            Destination target = resolve(settings, portal);
            if (target == null) {
                // Two-argument remove clears the entry only if it still belongs to this Player
                // instance.
                pending.remove(id, player);
                tell(player, ChatColor.RED, "RTP portal destination '"
                        + destination(settings, portal) + "' is unavailable.");
                return;
            }
            search(player, portal, target, target.attempts);
        });
    }

    /**
     * Revalidates everything that may have changed since the task was scheduled: the pending
     * entry, online state, permissions, whether this exact Portal is still loaded, and whether the
     * player still stands inside it. On any failure the pending slot is released.
     */
    private boolean stillEntering(Player player, Portal portal) {
        UUID id = player.getUniqueId();
        if (pending.get(id) == player && player.isOnline() && player.hasPermission(USE)
                && runtime.canUseRtpPortal(player) && portals.get(portal.name) == portal
                && portal.contains(player.getLocation())) {
            return true;
        }
        pending.remove(id, player);
        return false;
    }

    /**
     * args[1] is the action and args[2] onward its operands; args[0] is not read here.
     */
    void command(CommandSender sender, String[] args) {
        if (!sender.hasPermission(MANAGE)) {
            tell(sender, ChatColor.RED, "You do not have permission to manage RTP portals.");
            return;
        }
        String action = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "pos1": case "pos2":
                if (args.length != 2) {
                    LegacyUsageCards.invalid(sender, "/rtp portal " + action);
                } else if (sender instanceof Player) {
                    // Corner index 0 for pos1 and 1 for pos2, matching the slots of the selection
                    // array.
                    mark((Player) sender, action.equals("pos1") ? 0 : 1);
                } else {
                    tell(sender, ChatColor.RED, "Only players can mark portal corners.");
                }
                return;
            case "create":
                if (args.length < 3 || args.length > 4) {
                    LegacyUsageCards.invalid(sender, "/rtp portal create <name> [location]");
                } else if (sender instanceof Player) {
                    create((Player) sender, args[2], args.length == 4 ? args[3] : null);
                } else {
                    tell(sender, ChatColor.RED, "Only players can create RTP portals.");
                }
                return;
            case "delete": case "remove":
                if (args.length != 3) {
                    LegacyUsageCards.invalid(sender, "/rtp portal remove <name>");
                } else {
                    // A null Portal tells edit to remove rather than create.
                    edit(sender, args[2], null);
                }
                return;
            case "list":
                if (args.length != 2) {
                    LegacyUsageCards.invalid(sender, "/rtp portal list");
                } else {
                    list(sender);
                }
                return;
            default:
                LegacyUsageCards.invalid(sender, "/rtp portal");
        }
    }

    /**
     * Completes the argument at index args.length - 1, and returns nothing to senders without the
     * manage permission.
     */
    java.util.List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!sender.hasPermission(MANAGE)) {
            return Collections.emptyList();
        }
        if (args.length == 2) {
            return matching(ACTIONS, prefix);
        }
        if (args.length == 3 && ("remove".equalsIgnoreCase(args[1])
                || "delete".equalsIgnoreCase(args[1]))) {
            return matching(portals.keySet(), prefix);
        }
        if (args.length == 4 && "create".equalsIgnoreCase(args[1])) {
            // Case-insensitive ordering both sorts the suggestions and merges a named location and
            // a world whose names differ only by case.
            TreeSet<String> targets = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            ConfigurationSection named = settings.getConfigurationSection("locations");
            if (named != null) {
                targets.addAll(named.getKeys(false));
            }
            for (World world : plugin.getServer().getWorlds()) {
                targets.add(world.getName());
            }
            return matching(targets, prefix);
        }
        return Collections.emptyList();
    }

    /**
     * Compares the lowercased value with the prefix as given, and stops adding after 64 matches.
     */
    private static java.util.List<String> matching(Iterable<String> values, String prefix) {
        java.util.List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix) && matches.size() < 64) {
                matches.add(value);
            }
        }
        return matches;
    }

    private void mark(Player player, int corner) {
        // A null transparency set makes only air see-through; if nothing solid lies within 10
        // blocks, the returned block is air and the player's own position is used instead.
        Block target = player.getTargetBlock((java.util.Set<Material>) null, 10);
        Location point = target == null || Destination.air(target.getType())
                ? player.getLocation() : target.getLocation();
        Location[] pair = selections.computeIfAbsent(player.getUniqueId(), id -> new Location[2]);
        // Cloned so later changes to the source Location cannot move the stored corner.
        pair[corner] = point.clone();
        tell(player, ChatColor.GREEN, "Portal corner " + (corner + 1)
                + " marked at " + coordinates(point) + ".");
        if (pair[0] != null && pair[1] != null && pair[0].getWorld() == pair[1].getWorld()) {
            tell(player, ChatColor.GREEN, "Use /rtp portal create <name> [location] to save this portal.");
        }
    }

    /**
     * Builds the portal from the block coordinates of both corners. The Portal constructor rejects
     * bad names and destinations, and its message is shown to the player. The selection is kept
     * when the save fails, so the player can retry.
     */
    private void create(Player player, String name, String destination) {
        Location[] pair = selections.get(player.getUniqueId());
        if (pair == null || pair[0] == null || pair[1] == null || pair[0].getWorld() != pair[1].getWorld()) {
            tell(player, ChatColor.RED, "Mark two portal corners in the same world first.");
            return;
        }
        try {
            Portal portal = new Portal(name.toLowerCase(Locale.ROOT),
                    pair[0].getWorld().getName(), pair[0].getBlockX(), pair[0].getBlockY(),
                    pair[0].getBlockZ(), pair[1].getBlockX(), pair[1].getBlockY(),
                    pair[1].getBlockZ(), destination);
            if (edit(player, name, portal)) {
                selections.remove(player.getUniqueId());
            }
        } catch (IllegalArgumentException invalid) {
            tell(player, ChatColor.RED, invalid.getMessage());
        }
    }

    /**
     * Creates when portal is non-null and removes when it is null. The file is re-read from disk
     * instead of using the cached settings, and the whole edited configuration is revalidated
     * before it is saved.
     */
    private boolean edit(CommandSender sender, String rawName, Portal portal) {
        String name = rawName.toLowerCase(Locale.ROOT);
        if (!NAME.matcher(name).matches()) {
            tell(sender, ChatColor.RED, "Invalid portal name '" + rawName + "'.");
            return false;
        }
        try {
            YamlConfiguration next = readFile();
            Map<String, Portal> existing = readPortals(next);
            Portal old = existing.get(name);
            if (portal != null && old != null) {
                tell(sender, ChatColor.RED, "RTP portal '" + name + "' already exists.");
                return false;
            }
            if (portal == null) {
                if (old == null) {
                    tell(sender, ChatColor.RED, "Unknown RTP portal '" + name + "'.");
                    return false;
                }
                // Deletes by the key as stored in the file, which may differ in case from the
                // lowercased name that was looked up.
                next.set("portals/" + old.key, null);
            } else {
                // Refuses to save a portal whose destination does not resolve to a named location
                // or a loaded world right now.
                if (resolve(next, portal) == null) {
                    tell(sender, ChatColor.RED, "Unknown RTP location or world '"
                            + destination(next, portal) + "'.");
                    return false;
                }
                portal.save(next.createSection("portals/" + name));
            }
            // A bad portal-cooldown already in the file aborts the edit, as does any malformed
            // portal reached by the readPortals that follows.
            validateCooldown(next);
            Map<String, Portal> changed = readPortals(next);
            // Memory is updated only after the file is written, so a failed save leaves the
            // running state and the disk in agreement.
            LegacyCompat.saveYamlAtomically(next, file);
            settings = next;
            portals = changed;
            tell(sender, ChatColor.GREEN, "RTP portal '" + name + "' "
                    + (portal == null ? "removed." : "created, destination: "
                            + destination(next, portal) + "."));
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException failed) {
            tell(sender, ChatColor.RED, "Could not save RTP portals: " + failed.getMessage());
            return false;
        }
    }

    private void list(CommandSender sender) {
        if (portals.isEmpty()) {
            tell(sender, ChatColor.YELLOW, "No RTP portals are configured.");
            return;
        }
        for (Portal portal : portals.values()) {
            tell(sender, ChatColor.GREEN, portal.name + ": " + portal.world + " ("
                    + portal.minX + ", " + portal.minY + ", " + portal.minZ + ") to ("
                    + portal.maxX + ", " + portal.maxY + ", " + portal.maxZ + ") -> "
                    + destination(settings, portal));
        }
    }

    /**
     * Probes one random column per call. On a miss it reschedules itself with one fewer attempt,
     * so find-attempts 24 gives up to 24 tasks. An invalid Destination stops at once, because
     * retrying could never succeed.
     */
    private void search(Player player, Portal portal, Destination target, int remaining) {
        if (!stillEntering(player, portal)) {
            return;
        }
        Location landing = target.tryColumn(random, player.getLocation());
        if (landing == null && remaining > 1 && target.valid()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> search(player, portal, target, remaining - 1));
            return;
        }
        // Released before teleporting, since the resulting PlayerTeleportEvent is ignored by
        // onMove anyway and the search is finished.
        pending.remove(player.getUniqueId(), player);
        if (landing == null) {
            tell(player, ChatColor.RED, "Could not find a safe random location.");
        } else if (player.teleport(landing, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            tell(player, ChatColor.GREEN, "Randomly teleported to "
                    + coordinates(landing) + " in " + landing.getWorld().getName() + ".");
        }
    }

    private static String coordinates(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * Picks the portal's own location, otherwise default-location, otherwise "{world}", with
     * {world} replaced by the portal's world. Example: a portal in world_nether with neither
     * setting yields "world_nether"; a blank name also falls back to the portal world.
     */
    private static String destination(ConfigurationSection config, Portal portal) {
        String name = portal.location == null
                ? config.getString("default-location", "{world}") : portal.location;
        return name.trim().isEmpty() ? portal.world
                : name.replace("{world}", portal.world);
    }

    /**
     * A named location is matched case-insensitively and takes its world from its own "world" key,
     * defaulting to the name itself. With no match, the name is treated as a world name and the
     * saved center is used. A matching key that is not a section yields null.
     */
    private Destination resolve(ConfigurationSection config, Portal portal) {
        String name = destination(config, portal);
        ConfigurationSection named = config.getConfigurationSection("locations"), area = null;
        if (named != null) {
            for (String key : named.getKeys(false)) {
                if (key.equalsIgnoreCase(name)) {
                    area = named.getConfigurationSection(key);
                    if (area == null) {
                        return null;
                    }
                    break;
                }
            }
        }
        World world = plugin.getServer().getWorld(
                area == null ? name : area.getString("world", name));
        if (world == null) {
            return null;
        }
        return new Destination(world, area == null ? savedCenter.apply(world) : null,
                config, area);
    }

    /**
     * The '/' separator lets portal names containing '.' act as single YAML keys. A missing file
     * yields an empty configuration, which means no portals.
     */
    private YamlConfiguration readFile() throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.options().pathSeparator('/');
        if (file.isFile()) {
            config.load(file);
        }
        return config;
    }

    /**
     * Validation runs before any assignment, so a thrown exception leaves both fields unchanged.
     */
    private void load(YamlConfiguration config) {
        validateCooldown(config);
        portals = readPortals(config);
        settings = config;
    }

    private static void validateCooldown(ConfigurationSection config) {
        long seconds = config.getLong("portal-cooldown", 5L);
        if (seconds < 0L || seconds > 86400L) {
            throw new IllegalArgumentException("portal-cooldown must be 0 to 86400 seconds");
        }
    }

    /**
     * Keys keep their case in the file but are stored by lowercased name in a sorted map. Two keys
     * differing only by case throw instead of one silently replacing the other.
     */
    private static Map<String, Portal> readPortals(ConfigurationSection config) {
        Map<String, Portal> result = new TreeMap<>();
        ConfigurationSection section = config.getConfigurationSection("portals");
        if (section == null) {
            return result;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(key);
            if (row == null) {
                throw new IllegalArgumentException("portals." + key + " must be a section");
            }
            String location = row.getString("location", "").trim();
            Portal portal = new Portal(key, row.getString("world", ""), readCoordinate(row, "from/x"),
                    readCoordinate(row, "from/y"), readCoordinate(row, "from/z"),
                    readCoordinate(row, "to/x"), readCoordinate(row, "to/y"),
                    readCoordinate(row, "to/z"), location.isEmpty() ? null : location);
            if (result.put(portal.name, portal) != null) {
                throw new IllegalArgumentException("Duplicate portal " + key);
            }
        }
        return result;
    }

    /**
     * Requires a true integer value; a missing key or a decimal value throws instead of defaulting
     * to 0.
     */
    private static int readCoordinate(ConfigurationSection section, String key) {
        if (!section.isInt(key)) {
            throw new IllegalArgumentException(section.getName() + ": " + key + " must be an integer");
        }
        return section.getInt(key);
    }

    private void tell(CommandSender sender, ChatColor color, String message) {
        runtime.send(sender, color + message);
    }

    /**
     * One cuboid portal. key is the name as written in the file and name its lowercase form; the
     * bounds are inclusive and normalized, so corners may be given in any order.
     */
    private static final class Portal {
        final String key, name, world, location;
        final int minX, minY, minZ, maxX, maxY, maxZ;

        Portal(String key, String world, int x1, int y1, int z1, int x2, int y2, int z2,
                String location) {
            // The location, when present, must be a bare name matching NAME, so "{world}"
            // placeholders are only possible through default-location.
            if (!NAME.matcher(key).matches() || world.trim().isEmpty()
                    || location != null && !NAME.matcher(location).matches()) {
                throw new IllegalArgumentException(
                        "Invalid portal name, world or location for '" + key + "'.");
            }
            this.key = key;
            this.name = key.toLowerCase(Locale.ROOT);
            this.world = world;
            this.location = location;
            minX = Math.min(x1, x2);
            minY = Math.min(y1, y2);
            minZ = Math.min(z1, z2);
            maxX = Math.max(x1, x2);
            maxY = Math.max(y1, y2);
            maxZ = Math.max(z1, z2);
        }

        /**
         * The world is compared by name, and all six bounds are inclusive block coordinates, so a
         * 1x1x1 portal has min equal to max.
         */
        boolean contains(Location point) {
            return point.getWorld() != null && world.equals(point.getWorld().getName())
                    && point.getBlockX() >= minX && point.getBlockX() <= maxX
                    && point.getBlockY() >= minY && point.getBlockY() <= maxY
                    && point.getBlockZ() >= minZ && point.getBlockZ() <= maxZ;
        }

        /**
         * Writes the normalized bounds, min as from and max as to, so the file no longer records
         * which corner was marked first.
         */
        void save(ConfigurationSection section) {
            section.set("world", world);
            section.set("from/x", minX);
            section.set("from/y", minY);
            section.set("from/z", minZ);
            section.set("to/x", maxX);
            section.set("to/y", maxY);
            section.set("to/z", maxZ);
            if (location != null) {
                section.set("location", location);
            }
        }
    }

    /**
     * Search parameters built from a named location area, or from global settings when area is
     * null. Center, range, height band, shape and attempt count are fixed when built; only the
     * world border is read again on each try.
     */
    private static final class Destination {
        final World world;
        final double centerX, centerZ, minRange, maxRange;
        final int minY, maxY, attempts;
        final boolean circle, scanUp;

        Destination(World world, Location savedCenter, ConfigurationSection config,
                ConfigurationSection area) {
            this.world = world;
            // Precedence for the center is the area's center keys, then the saved center, then the
            // world border center.
            Location center = savedCenter != null ? savedCenter : world.getWorldBorder().getCenter();
            centerX = area == null ? center.getX() : area.getDouble("center/x", center.getX());
            centerZ = area == null ? center.getZ() : area.getDouble("center/z", center.getZ());
            minRange = area == null ? 0.0D : area.getDouble("min-range", 0.0D);
            double fallbackRange = config.getDouble("default-max-range", 5000.0D);
            maxRange = area == null ? fallbackRange : area.getDouble("max-range", fallbackRange);
            boolean nether = world.getEnvironment() == World.Environment.NETHER;
            // Example: minimum height -64 gives floor -63 and a 320-high world gives ceiling 318.
            // In the nether, minY is at least 32 and maxY is at most 120.
            int floor = minHeight(world) + 1;
            minY = Math.max(floor,
                    area == null ? nether ? 32 : floor : area.getInt("min-y", nether ? 32 : floor));
            int ceiling = nether ? Math.min(120, world.getMaxHeight() - 2)
                    : world.getMaxHeight() - 2;
            maxY = Math.min(ceiling, area == null ? ceiling : area.getInt("max-y", ceiling));
            // Scanning upward from minY is used in the nether or when the area sets max-y;
            // otherwise only the surface is tried.
            scanUp = nether || area != null && area.contains("max-y");
            circle = area != null && "circle".equalsIgnoreCase(area.getString("shape", "square"));
            // find-attempts is clamped to 1..200, so zero or negative still allows one attempt.
            attempts = Math.max(1, Math.min(200, config.getInt("find-attempts", 24)));
        }

        /**
         * Also rejects a range with maxRange not above minRange and an empty height band; search
         * uses this to stop retrying early.
         */
        boolean valid() {
            return Double.isFinite(centerX) && Double.isFinite(centerZ)
                    && Double.isFinite(maxRange) && Double.isFinite(minRange)
                    && minRange >= 0.0D && maxRange > minRange && maxY >= minY;
        }

        Location tryColumn(Random random, Location facing) {
            if (!valid()) {
                return null;
            }
            WorldBorder border = world.getWorldBorder();
            Location borderCenter = border.getCenter();
            double half = border.getSize() / 2.0D, xOffset, zOffset;
            // The square root of a uniform value between min² and max² spreads points evenly by
            // area over the ring. Example: min 100 and max 500 give radii from 100 to 500.
            if (circle) {
                double radius = Math.sqrt(minRange * minRange + random.nextDouble()
                        * (maxRange * maxRange - minRange * minRange));
                double angle = random.nextDouble() * 2.0D * Math.PI;
                xOffset = radius * Math.cos(angle);
                zOffset = radius * Math.sin(angle);
            } else {
                // Square offsets ignore minRange; columns too close to the center are rejected
                // below by the Chebyshev distance check.
                xOffset = (random.nextDouble() * 2.0D - 1.0D) * maxRange;
                zOffset = (random.nextDouble() * 2.0D - 1.0D) * maxRange;
            }
            // Snaps to the middle of a block, then measures the distance again from the snapped
            // point so the range bounds hold exactly.
            double x = Math.floor(centerX + xOffset) + 0.5D;
            double z = Math.floor(centerZ + zOffset) + 0.5D;
            double range = circle ? Math.hypot(x - centerX, z - centerZ)
                    : Math.max(Math.abs(x - centerX), Math.abs(z - centerZ));
            // Also rejects columns within 0.3 of the border or beyond 3.0E7. Example: border size
            // 1000 centered at 0 gives half 500; x 499.5 passes because 499.8 is below 500, while
            // x 500.5 fails.
            if (range < minRange || range > maxRange || Math.abs(x) >= 3.0E7D
                    || Math.abs(z) >= 3.0E7D || Math.abs(x - borderCenter.getX()) + 0.3D >= half
                    || Math.abs(z - borderCenter.getZ()) + 0.3D >= half) {
                return null;
            }
            int y = landingY((int) Math.floor(x), (int) Math.floor(z));
            // Integer.MIN_VALUE from landingY is always below minY, so a column with no safe spot
            // yields null.
            return y < minY ? null : new Location(world, x, y, z, facing.getYaw(), facing.getPitch());
        }

        /**
         * The surface case tries at most two heights, one above the highest block and then the
         * block itself. Example: highest block 64 tries 65 and then 64, both clipped to
         * minY..maxY.
         */
        private int landingY(int x, int z) {
            if (scanUp) {
                for (int y = minY; y <= maxY; y++) {
                    if (safe(x, y, z)) {
                        return y;
                    }
                }
            } else {
                int height = world.getHighestBlockYAt(x, z);
                for (int y = Math.min(maxY, height + 1);
                        y >= Math.max(minY, height); y--) {
                    if (safe(x, y, z)) {
                        return y;
                    }
                }
            }
            return Integer.MIN_VALUE;
        }

        /**
         * Needs safe ground under the feet and air at both foot and head height.
         */
        private boolean safe(int x, int y, int z) {
            return LegacyTravelModule.isSafeGround(world.getBlockAt(x, y - 1, z).getType())
                    && air(world.getBlockAt(x, y, z).getType())
                    && air(world.getBlockAt(x, y + 1, z).getType());
        }

        /**
         * Compared by enum name so air variants absent from a given Material enum cause no linkage
         * error.
         */
        private static boolean air(Material material) {
            String name = material.name();
            return name.equals("AIR") || name.equals("CAVE_AIR") || name.equals("VOID_AIR");
        }

        /**
         * Found by reflection so the method runs where World has no getMinHeight; the floor is
         * then taken as 0.
         */
        private static int minHeight(World world) {
            try {
                return (Integer) World.class.getMethod("getMinHeight").invoke(world);
            } catch (ReflectiveOperationException unavailable) {
                return 0;
            }
        }
    }
}
