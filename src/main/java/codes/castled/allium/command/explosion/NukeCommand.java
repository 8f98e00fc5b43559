/*
 * Drops a grid of primed TNT above each target player. execute gathers the targets, either every
 * online player or each named visible player. For each target it runs drop in that target's
 * context, and drop schedules every TNT spawn on the region owning its chunk and tags it for the
 * regeneration service. The sender is told who was hit and the action is audited; complete
 * suggests visible players who have not already been named.
 */
package codes.castled.allium.command.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;

public final class NukeCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public NukeCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.NUKE;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        // A linked set drops a player named twice while keeping the order of the names.
        Set<Player> targets = new LinkedHashSet<>();
        if (ctx.args().length == 0) {
            targets.addAll(plugin.getServer().getOnlinePlayers());
        } else {
            for (String name : ctx.args()) {
                Player match = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, name);
                // Returns before anything is scheduled, so one unresolved name cancels the whole
                // command.
                if (match == null) return;
                targets.add(match);
            }
        }
        List<String> names = new ArrayList<>();
        for (Player target : targets) {
            names.add(target.getName());
            // Runs on the target's own thread; drop() schedules each TNT on its chunk's region.
            UtilitySupport.onTarget(plugin, sender, target, () -> {
                drop(target);
                UtilitySupport.send(plugin, target, Messages.NUKE_INCOMING);
            });
        }
        // No confirmation is sent when the sender is the only target or when the target set is
        // empty.
        if ((targets.size() != 1 || !targets.contains(sender)) && !names.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.NUKE_SENT, "{players}", String.join(", ", names));
        }
        // Audited even when the target list is empty.
        UtilitySupport.audit(plugin, sender, "nuke", "targets=" + String.join(",", names));
    }

    /** Rains a 5×5 grid of primed TNT, 5 blocks apart, 64 blocks above the highest block at the target. */
    private void drop(Player target) {
        var current = target.getLocation();
        var world = current.getWorld();
        if (world == null) return;
        // Computed once from the target's column, so all 25 TNT share this height even over uneven
        // ground.
        int airTop = world.getHighestBlockYAt(current) + 64;
        int centreX = current.getBlockX();
        int centreZ = current.getBlockZ();
        // The offsets -10, -5, 0, 5 and 10 on each axis give the 25 drop points.
        for (int dx = -10; dx <= 10; dx += 5) {
            for (int dz = -10; dz <= 10; dz += 5) {
                final int x = centreX + dx;
                final int z = centreZ + dz;
                // Each point's chunk is its coordinate shifted right by 4, so points in different
                // chunks may run on different regions.
                UtilitySupport.onRegion(plugin, world, x >> 4, z >> 4, () -> {
                    // Offset by 0.5 to centre the TNT on the block.
                    var spawn = new Location(world, x + 0.5, airTop, z + 0.5);
                    TNTPrimed tnt = world.spawn(spawn, TNTPrimed.class);
                    regeneration.tag(tnt, ExplosionSettings.Explosive.NUKE);
                });
            }
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        Set<String> used = new HashSet<>();
        // Earlier arguments are collected so a name already typed is not suggested again, compared
        // case-insensitively.
        for (int i = 0; i < args.length - 1; i++) used.add(args[i].toLowerCase(Locale.ROOT));
        List<String> out = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!PlayerNameVisibility.canSeeTarget(sender, online)) continue;
            String name = online.getName();
            String key = name.toLowerCase(Locale.ROOT);
            if (key.startsWith(prefix) && !used.contains(key)) out.add(name);
        }
        return out;
    }
}
