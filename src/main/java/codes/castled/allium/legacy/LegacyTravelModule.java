/*
 * Implements a set of travel commands behind one dispatcher: home renaming, bed, warp info,
 * coordinate, surface and line-of-sight jumps, forced and mass teleports, world switching and
 * random teleport. The owner asks handles() whether a command name belongs here, then calls
 * onCommand() or onTabComplete(), which switch on the same names to per-command handlers. Each
 * handler checks sender type and permissions before acting, and all messages go through the shared
 * runtime. Random-teleport centers are kept per world name in memory; enable() and reload() fill
 * them from rtp-centers.yml, while /settpr and disable() write them back. The portal helper reads
 * the centers through a lookup handed to it at construction.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no static state beyond two constants, so each instance keeps its own center map and random
 * source.
 */
final class LegacyTravelModule {
    /**
     * Half-width of the square sampled around the RTP center: each axis offset is drawn from -2500
     * to 2500 inclusive, giving a 5001 by 5001 block area.
     */
    private static final int DEFAULT_RTP_RADIUS = 2500;
    /**
     * Number of random columns /rtp tries before giving up; each try costs one highest-block
     * lookup and up to three block reads.
     */
    private static final int RTP_ATTEMPTS = 24;

    private final JavaPlugin plugin;
    private final LegacyBukkitRuntime runtime;
    /**
     * One generator shared by every /rtp call, seeded by the default constructor.
     */
    private final Random random = new Random();
    /**
     * Keyed by world name rather than World object, matching the keys written under "centers" in
     * rtp-centers.yml; a world without an entry falls back to its spawn in /rtp.
     */
    private final Map<String, Location> rtpCenters = new HashMap<String, Location>();
    private final LegacyRtpPortals portals;

    LegacyTravelModule(JavaPlugin plugin, LegacyBukkitRuntime runtime) {
        this.plugin = plugin;
        this.runtime = runtime;
        // The lambda reads the map at call time, so later /settpr calls and reloads reach the
        // portals without rebuilding them; it yields null for a world with no stored center.
        this.portals = new LegacyRtpPortals(plugin, runtime, world -> rtpCenters.get(world.getName()));
    }

    private void send(CommandSender recipient, String message) {
        runtime.send(recipient, message);
    }

    void enable() {
        // Centers are loaded before portals are enabled, so any center lookup the portals make
        // already sees the file's data.
        loadRtpCenters();
        portals.enable();
    }

    void reload() {
        // Rebuilds the map from disk; /settpr saves at once, so no center set by it is lost here.
        loadRtpCenters();
        portals.reload();
    }

    void disable() {
        // Portals stop first and centers are written last, so the file holds the map's final
        // contents.
        portals.disable();
        saveRtpCenters();
    }

    /**
     * Must list exactly the names onCommand switches on; a name present in only one of the two is
     * either claimed and then answered with false, or never routed here.
     */
    boolean handles(String name) {
        switch (name) {
            case "renamehome":
            case "bed":
            case "warpinfo":
            case "tppos":
            case "top":
            case "bottom":
            case "jump":
            case "there":
            case "tpo":
            case "tpohere":
            case "tpall":
            case "tpaall":
            case "world":
            case "rtp":
            case "settpr":
                return true;
            default:
                return false;
        }
    }

    /**
     * Every handler returns true even after an error, having already sent its own message; false
     * comes back only for a name this module does not know.
     */
    boolean onCommand(CommandSender sender, String name, String[] args) {
        switch (name) {
            case "renamehome": return handleRenameHome(sender, args);
            case "bed": return handleBed(sender, args);
            case "warpinfo": return handleWarpInfo(sender, args);
            case "tppos": return handleTpPos(sender, args);
            case "top": return handleTop(sender);
            case "bottom": return handleBottom(sender);
            case "jump": return handleJump(sender, false);
            case "there": return handleJump(sender, true);
            case "tpo": return handleTpo(sender, args, false);
            case "tpohere": return handleTpo(sender, args, true);
            case "tpall": return handleTpAll(sender, args);
            case "tpaall": return handleTpaAll(sender);
            case "world": return handleWorld(sender, args);
            case "rtp": return handleRtp(sender, args);
            case "settpr": return handleSetTpr(sender);
            default: return false;
        }
    }

    /**
     * args.length gives the position of the argument being typed and prefix its text; positions
     * with nothing to offer get an empty list.
     */
    List<String> onTabComplete(CommandSender sender, String name, String[] args, String prefix) {
        switch (name) {
            case "renamehome":
                if (args.length == 1 && sender instanceof Player) {
                    return runtime.homeSuggestions((Player) sender, prefix);
                }
                return Collections.emptyList();
            case "warpinfo":
                return args.length == 1 ? runtime.warpSuggestions(prefix) : Collections.<String>emptyList();
            case "bed":
            case "tpo":
            case "tpohere":
            case "tpall":
                return args.length == 1 ? runtime.teleportPlayerSuggestions(sender, prefix) : Collections.<String>emptyList();
            case "world":
                if (args.length == 1) {
                    return worldNames(prefix);
                }
                if (args.length == 2) {
                    return runtime.teleportPlayerSuggestions(sender, prefix);
                }
                return Collections.emptyList();
            case "rtp":
                // Anything past the "portal" keyword is completed by the portal helper, which
                // receives the full argument array.
                if (args.length > 1 && "portal".equalsIgnoreCase(args[0])) {
                    return portals.complete(sender, args, prefix);
                }
                if (args.length != 1) {
                    return Collections.emptyList();
                }
                List<String> targets = worldNames(prefix);
                // worldNames returns a fresh list, so adding to it is allowed. "portal" is offered
                // only to holders of allium.rtp.portal, appended after the sorted world names, and
                // skipped when a world of that name already appears.
                if ("portal".startsWith(prefix)
                        && sender.hasPermission("allium.rtp.portal")
                        && !targets.contains("portal")) {
                    targets.add("portal");
                }
                return targets;
            case "tppos":
                // The fourth /tppos argument is the optional world.
                return args.length == 4 ? worldNames(prefix) : Collections.<String>emptyList();
            default:
                return Collections.emptyList();
        }
    }

    // ---- /renamehome ----

    private boolean handleRenameHome(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use home commands.");
            return true;
        }
        // Either the rename or the sethome permission is enough.
        if (!sender.hasPermission("allium.renamehome") && !sender.hasPermission("allium.sethome")) {
            send(sender, ChatColor.RED + "You do not have permission to rename homes.");
            return true;
        }
        if (args.length < 2) {
            LegacyUsageCards.invalid(sender, "/renamehome <oldName> <newName>");
            return true;
        }
        final Player player = (Player) sender;
        // Results of the rename reach the player only through the messages this consumer forwards;
        // the player is made final so the anonymous class can capture it.
        runtime.homesFor(player).rename(args[0], args[1], new Consumer<String>() {
            public void accept(String msg) { send(player, msg); }
        });
        return true;
    }

    // ---- /bed ----

    private boolean handleBed(CommandSender sender, String[] args) {
        // Permission is checked before sender type, so a console without allium.bed gets the
        // permission message.
        if (!sender.hasPermission("allium.bed")) {
            send(sender, ChatColor.RED + "You do not have permission to use /bed.");
            return true;
        }
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can teleport to a bed.");
            return true;
        }
        Player viewer = (Player) sender;
        Player owner = viewer;
        if (args.length >= 1) {
            if (!sender.hasPermission("allium.bed.others")) {
                send(sender, ChatColor.RED + "You do not have permission to teleport to another player's bed.");
                return true;
            }
            // Exact name first; Bukkit's getPlayer then allows a partial name match, so a short
            // fragment can still find someone when no exact match exists.
            owner = plugin.getServer().getPlayerExact(args[0]);
            if (owner == null) {
                owner = plugin.getServer().getPlayer(args[0]);
            }
            if (owner == null) {
                send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
                return true;
            }
        }
        // A null result means the owner has no usable bed spawn, and nothing is teleported.
        Location bed = owner.getBedSpawnLocation();
        if (bed == null) {
            // owner.equals(viewer) picks between self and other wording, and is also true when a
            // player names themself.
            send(sender, ChatColor.RED + (owner.equals(viewer)
                    ? "You have no bed spawn set."
                    : owner.getName() + " has no bed spawn set."));
            return true;
        }
        viewer.teleport(bed);
        send(viewer, ChatColor.GREEN + "Teleported to " + (owner.equals(viewer) ? "your bed." : owner.getName() + "'s bed."));
        return true;
    }

    // ---- /warpinfo ----

    private boolean handleWarpInfo(CommandSender sender, String[] args) {
        // Either the warpinfo or the warp permission is enough.
        if (!sender.hasPermission("allium.warpinfo") && !sender.hasPermission("allium.warp")) {
            send(sender, ChatColor.RED + "You do not have permission to view warp info.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/warpinfo <warp>");
            return true;
        }
        Location loc = runtime.getWarp(args[0]);
        if (loc == null) {
            send(sender, ChatColor.RED + "Warp '" + args[0] + "' does not exist.");
            return true;
        }
        // The warp name is shown lowercased, and coordinates are rounded to one decimal with
        // Locale.US so the separator is always a dot, e.g. x=12.345 prints as 12.3.
        send(sender, ChatColor.LIGHT_PURPLE + "Warp '" + args[0].toLowerCase(Locale.ROOT) + "': "
                + ChatColor.WHITE
                + loc.getWorld().getName()
                + String.format(Locale.US, " (%.1f, %.1f, %.1f)",
                loc.getX(), loc.getY(), loc.getZ()));
        return true;
    }

    // ---- /tppos ----

    private boolean handleTpPos(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /tppos.");
            return true;
        }
        if (!sender.hasPermission("allium.tppos")) {
            send(sender, ChatColor.RED + "You do not have permission to use /tppos.");
            return true;
        }
        if (args.length < 3) {
            LegacyUsageCards.invalid(sender, "/tppos <x> <y> <z> [world]");
            return true;
        }
        Player player = (Player) sender;
        double x;
        double y;
        double z;
        try {
            // Each axis may be absolute or relative to the player's current position with a "~"
            // prefix; see parseCoord.
            x = parseCoord(args[0], player.getLocation().getX());
            y = parseCoord(args[1], player.getLocation().getY());
            z = parseCoord(args[2], player.getLocation().getZ());
        } catch (NumberFormatException e) {
            send(sender, ChatColor.RED + "Coordinates must be valid numbers.");
            return true;
        }
        // The player's own world is the default; relative coordinates are taken from the current
        // position even when another world is named.
        World world = player.getWorld();
        if (args.length >= 4) {
            world = plugin.getServer().getWorld(args[3]);
            if (world == null) {
                send(sender, ChatColor.RED + "Unknown world '" + args[3] + "'.");
                return true;
            }
        }
        // Yaw and pitch are copied so the player keeps facing the same way.
        Location dest = new Location(world, x, y, z, player.getLocation().getYaw(),
                player.getLocation().getPitch());
        player.teleport(dest);
        send(player, ChatColor.GREEN
                + String.format(Locale.US, "Teleported to %.1f, %.1f, %.1f in %s.",
                x, y, z, world.getName()));
        return true;
    }

    // ---- /top ----

    private boolean handleTop(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /top.");
            return true;
        }
        if (!sender.hasPermission("allium.top")) {
            send(sender, ChatColor.RED + "You do not have permission to use /top.");
            return true;
        }
        Player player = (Player) sender;
        Location loc = player.getLocation();
        // The destination is one block above the Y that getHighestBlockYAt returns, centered on
        // the block; e.g. block x=10, z=-4 with topY 70 gives (10.5, 71, -3.5).
        int topY = loc.getWorld().getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
        Location dest = new Location(loc.getWorld(), loc.getBlockX() + 0.5, topY + 1,
                loc.getBlockZ() + 0.5, loc.getYaw(), loc.getPitch());
        player.teleport(dest);
        send(player, ChatColor.GREEN + "Teleported to the highest surface block.");
        return true;
    }

    // ---- /bottom ----

    private boolean handleBottom(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /bottom.");
            return true;
        }
        if (!sender.hasPermission("allium.bottom")) {
            send(sender, ChatColor.RED + "You do not have permission to use /bottom.");
            return true;
        }
        Player player = (Player) sender;
        Location loc = player.getLocation();
        World w = loc.getWorld();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        // Scans upward from y=1 to just below the player's block Y, and below maxHeight-2 so y+2
        // stays in the world; the first match is the lowest. A spot needs a solid floor with two
        // non-solid blocks above it. For a player at y=64 this checks y 1 through 63.
        for (int y = 1; y < Math.min(w.getMaxHeight() - 2, loc.getBlockY()); y++) {
            Block floor = w.getBlockAt(x, y, z);
            Block feet = w.getBlockAt(x, y + 1, z);
            Block head = w.getBlockAt(x, y + 2, z);
            if (floor.getType().isSolid() && !feet.getType().isSolid() && !head.getType().isSolid()) {
                // The player stands on the floor block, centered at y+1.
                player.teleport(new Location(w, x + 0.5, y + 1, z + 0.5, loc.getYaw(), loc.getPitch()));
                send(player, ChatColor.GREEN + "Teleported to the lowest safe spot.");
                return true;
            }
        }
        send(sender, ChatColor.RED + "No safe lower spot found below you.");
        return true;
    }

    // ---- /jump and /there ----

    private boolean handleJump(CommandSender sender, boolean there) {
        if (!(sender instanceof Player)) {
            runtime.send(sender, ChatColor.RED + "Only players can use /" + (there ? "there" : "jump") + ".");
            return true;
        }
        // /there accepts either allium.tpthere or allium.jump; /jump accepts only allium.jump.
        String perm = there ? "allium.tpthere" : "allium.jump";
        if (!sender.hasPermission(perm) && !(there && sender.hasPermission("allium.jump"))) {
            runtime.send(sender, ChatColor.RED + "You do not have permission to use /" + (there ? "there" : "jump") + ".");
            return true;
        }
        Player player = (Player) sender;
        // A null transparent set means only air is passed through, and the ray stops after 120
        // blocks; when nothing is hit the returned block is air, which the next check catches.
        Block target = player.getTargetBlock((Set<Material>) null, 120);
        if (target == null || target.getType() == Material.AIR) {
            runtime.send(sender, ChatColor.RED + "No block in sight within 120 blocks.");
            return true;
        }
        // add changes the block's location in place, putting the destination centered on top of
        // the target block.
        Location dest = target.getLocation().add(0.5, 1.0, 0.5);
        dest.setYaw(player.getLocation().getYaw());
        dest.setPitch(player.getLocation().getPitch());
        // For /there the runtime's moveCompanions gets the first chance; when it returns true the
        // command ends without a teleport or message here, otherwise the plain teleport below
        // runs.
        if (there && runtime.moveCompanions(player, dest)) {
            return true;
        }
        player.teleport(dest);
        runtime.send(player, ChatColor.GREEN + "Jumped to target block.");
        return true;
    }

    // ---- /tpo and /tpohere ----

    private boolean handleTpo(CommandSender sender, String[] args, boolean here) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use this command.");
            return true;
        }
        String perm = here ? "allium.tpohere" : "allium.tpo";
        if (!sender.hasPermission(perm)) {
            send(sender, ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/" + (here ? "tpohere" : "tpo") + " <player>");
            return true;
        }
        Player self = (Player) sender;
        // The lookup goes through the runtime and is given the sender as well as the name.
        Player target = runtime.findTeleportPlayer(sender, args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
            return true;
        }
        // The forced variants move players directly with no request or acceptance step; "here"
        // pulls the target to the sender, otherwise the sender goes to the target.
        if (here) {
            target.teleport(self.getLocation());
            send(self, ChatColor.GREEN + "Forced teleport of " + target.getName() + " to you.");
        } else {
            self.teleport(target.getLocation());
            send(self, ChatColor.GREEN + "Forced teleport to " + target.getName() + ".");
        }
        return true;
    }

    // ---- /tpall ----

    private boolean handleTpAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.tpall")) {
            send(sender, ChatColor.RED + "You do not have permission to use /tpall.");
            return true;
        }
        Player destPlayer;
        // Destination is the named player, else the sender when a player; a console without a name
        // gets the usage card.
        if (args.length >= 1) {
            destPlayer = runtime.findTeleportPlayer(sender, args[0]);
            if (destPlayer == null) {
                send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
                return true;
            }
        } else if (sender instanceof Player) {
            destPlayer = (Player) sender;
        } else {
            LegacyUsageCards.invalid(sender, "/tpall <player>");
            return true;
        }
        int count = 0;
        // Every online player except the destination is moved to the destination's current
        // location, including the sender when the sender is not the destination. With 5 online and
        // the destination among them, count ends at 4.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.equals(destPlayer)) continue;
            online.teleport(destPlayer.getLocation());
            send(online, ChatColor.GREEN + "Teleported to " + destPlayer.getName() + ".");
            count++;
        }
        send(sender, ChatColor.GREEN + "Teleported " + count + " player(s) to " + destPlayer.getName() + ".");
        return true;
    }

    // ---- /tpaall ----

    private boolean handleTpaAll(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /tpaall.");
            return true;
        }
        if (!sender.hasPermission("allium.tpaall")) {
            send(sender, ChatColor.RED + "You do not have permission to use /tpaall.");
            return true;
        }
        Player self = (Player) sender;
        int sent = 0;
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.equals(self)) continue;
            // Only players with the TPA setting enabled get a request; the rest are skipped
            // silently and not counted.
            if (runtime.settings().enabled(online.getUniqueId(), LegacyPlayerSettings.Setting.TPA)) {
                runtime.sendTpaRequest(self, online, true);
                sent++;
            }
        }
        send(sender, ChatColor.GREEN + "Sent teleport requests to " + sent + " player(s).");
        return true;
    }

    // ---- /world ----

    private boolean handleWorld(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.world")) {
            send(sender, ChatColor.RED + "You do not have permission to use /world.");
            return true;
        }
        if (args.length < 1) {
            // With no arguments the sorted world list is shown; an empty prefix matches every
            // name.
            send(sender, ChatColor.LIGHT_PURPLE + "Worlds: "
                    + ChatColor.WHITE + join(worldNames(""), ", "));
            return true;
        }
        World world = plugin.getServer().getWorld(args[0]);
        if (world == null) {
            send(sender, ChatColor.RED + "Unknown world '" + args[0] + "'.");
            return true;
        }
        Player target;
        if (args.length >= 2) {
            // Moving someone else needs an extra permission, checked before the player lookup.
            if (!sender.hasPermission("allium.world.others")) {
                send(sender, ChatColor.RED + "You do not have permission to teleport other players between worlds.");
                return true;
            }
            target = runtime.findTeleportPlayer(sender, args[1]);
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[1] + "' is not online.");
                return true;
            }
        } else if (sender instanceof Player) {
            target = (Player) sender;
        } else {
            LegacyUsageCards.invalid(sender, "/world <world> <player>");
            return true;
        }
        // The target always lands at the world's spawn location.
        target.teleport(world.getSpawnLocation());
        // The name is left out of the message when the target is the sender.
        send(sender, ChatColor.GREEN + "Teleported "
                + (target.equals(sender) ? "" : target.getName() + " ") + "to world '"
                + world.getName() + "'.");
        return true;
    }

    // ---- /rtp ----

    private boolean handleRtp(CommandSender sender, String[] args) {
        // The portal subcommand is routed before the player and permission checks, so the portal
        // helper handles its own checks and can be reached from the console.
        if (args.length != 0 && "portal".equalsIgnoreCase(args[0])) {
            portals.command(sender, args);
            return true;
        }
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /rtp.");
            return true;
        }
        if (!sender.hasPermission("allium.rtp")) {
            send(sender, ChatColor.RED + "You do not have permission to use /rtp.");
            return true;
        }
        Player player = (Player) sender;
        World world = player.getWorld();
        if (args.length >= 1) {
            world = plugin.getServer().getWorld(args[0]);
            if (world == null) {
                send(sender, ChatColor.RED + "Unknown world '" + args[0] + "'.");
                return true;
            }
        }
        // The center is looked up by the chosen world's name, so /rtp naming another world uses
        // that world's center or spawn.
        Location center = rtpCenters.get(world.getName());
        if (center == null) {
            center = world.getSpawnLocation();
        }
        int radius = DEFAULT_RTP_RADIUS;
        for (int attempt = 0; attempt < RTP_ATTEMPTS; attempt++) {
            // nextInt(5001) gives 0 to 5000; subtracting 2500 gives -2500 to 2500. With a center
            // at x=100 the column x ranges from -2400 to 2600.
            int dx = random.nextInt(radius * 2 + 1) - radius;
            int dz = random.nextInt(radius * 2 + 1) - radius;
            int x = center.getBlockX() + dx;
            int z = center.getBlockZ() + dz;
            int y = world.getHighestBlockYAt(x, z) + 1;
            // Columns topping out at y 1 or below, or within 3 of max height, are skipped so the
            // ground and head reads stay inside the world.
            if (y <= 1 || y >= world.getMaxHeight() - 3) continue;
            Block ground = world.getBlockAt(x, y - 1, z);
            Block feet = world.getBlockAt(x, y, z);
            Block head = world.getBlockAt(x, y + 1, z);
            // Ground below must pass isSafeGround and both body blocks must be non-solid; the
            // player lands 0.1 above the column's top Y, centered in the block.
            if (isSafeGround(ground.getType()) && !feet.getType().isSolid() && !head.getType().isSolid()) {
                Location dest = new Location(world, x + 0.5, y + 0.1, z + 0.5,
                        player.getLocation().getYaw(), player.getLocation().getPitch());
                player.teleport(dest);
                send(player, ChatColor.GREEN + "Randomly teleported to "
                        + x + ", " + y + ", " + z + " in " + world.getName() + ".");
                return true;
            }
        }
        // After all attempts fail the player is not moved.
        send(sender, ChatColor.RED + "Could not find a safe random location after "
                + RTP_ATTEMPTS + " attempts. Try again.");
        return true;
    }

    // ---- /settpr ----

    private boolean handleSetTpr(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can set the RTP center.");
            return true;
        }
        if (!sender.hasPermission("allium.settpr")) {
            send(sender, ChatColor.RED + "You do not have permission to use /settpr.");
            return true;
        }
        Player player = (Player) sender;
        // One center per world name, replacing any earlier one; a clone is stored and the file is
        // rewritten at once.
        rtpCenters.put(player.getWorld().getName(), player.getLocation().clone());
        saveRtpCenters();
        send(sender, ChatColor.GREEN + "Set RTP center for world '"
                + player.getWorld().getName() + "'.");
        return true;
    }

    /**
     * Non-solid or null types are rejected first; the rest are rejected when the constant name
     * contains any listed word, so every LEAVES or MAGMA variant is covered without naming each
     * constant.
     */
    static boolean isSafeGround(Material type) {
        if (type == null || !type.isSolid()) return false;
        String name = type.name();
        return !name.contains("LAVA")
                && !name.contains("WATER")
                && !name.contains("FIRE")
                && !name.contains("CACTUS")
                && !name.contains("MAGMA")
                && !name.contains("LEAVES");
    }

    // ---- Coordinate parsing ----

    private static double parseCoord(String raw, double current) {
        // "~" alone returns the current value, "~5" adds 5 (current 100.3 gives 105.3), "~-2.5"
        // subtracts; anything else is absolute. Bad numbers throw NumberFormatException to the
        // caller.
        if (raw.startsWith("~")) {
            String offset = raw.substring(1);
            return offset.isEmpty() ? current : current + Double.parseDouble(offset);
        }
        return Double.parseDouble(raw);
    }

    // ---- RTP center persistence ----

    private void loadRtpCenters() {
        // Clearing first drops centers no longer in the file; a missing file or section leaves the
        // map empty, so every world falls back to its spawn.
        rtpCenters.clear();
        File file = new File(plugin.getDataFolder(), "rtp-centers.yml");
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yml.getConfigurationSection("centers");
        if (section == null) {
            return;
        }
        for (String worldName : section.getKeys(false)) {
            // Keys under "centers" are world names; entries that readLocation returns as null are
            // skipped.
            Location loc = LegacyCompat.readLocation(plugin.getServer(), section.getConfigurationSection(worldName));
            if (loc != null) {
                rtpCenters.put(worldName, loc);
            }
        }
    }

    private void saveRtpCenters() {
        // The whole file is rebuilt from the map each time, so an empty map writes a file with no
        // centers section.
        File file = new File(plugin.getDataFolder(), "rtp-centers.yml");
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Location> e : rtpCenters.entrySet()) {
            LegacyCompat.writeLocation(yml.createSection("centers." + e.getKey()), e.getValue());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory map keeps its entries.
            plugin.getLogger().warning("Could not save rtp-centers.yml: " + e.getMessage());
        }
    }

    // ---- Helpers ----

    private List<String> worldNames(String prefix) {
        List<String> out = new ArrayList<String>();
        for (World w : plugin.getServer().getWorlds()) {
            // Each world name is lowercased before the startsWith test, while the prefix is used
            // as given; results are sorted and returned in a new mutable list.
            if (w.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(w.getName());
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * The separator goes only between items, so an empty list gives an empty string and one item
     * gives that item alone.
     */
    private static String join(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
