/*
 * Event listener that decides when ore mining is reported, using OreMarks to remember per-block
 * flags. Tracked ores that players place are flagged PLACED. When an eligible player breaks a
 * tracked ore, the connected vein is collected and sent to the record predicate, and if the
 * predicate returns true those blocks are flagged FOUND so the vein is not counted again.
 * Explosions clear marks and credit TNT ignited by a player, and pistons move marks along with the
 * blocks. Each handler reads the settings once, creates a fresh OreMarks and saves it before
 * returning.
 */
package codes.castled.allium.xray;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

final class OreTracker implements Listener {
    static final String BYPASS = "allium.xray.bypass";
    /**
     * Upper limit on the number of blocks one vein search returns.
     */
    private static final int MAX_VEIN = 500;

    private final PluginStart plugin;
    private final Supplier<XraySettings> settings;
    /**
     * Receives every detection. Only a true result from it flags a broken vein as FOUND.
     */
    private final Predicate<Detection> record;

    record Detection(OreHistory.Mining mining, XraySettings settings, XraySettings.Rule rule) {
    }

    OreTracker(PluginStart plugin, Supplier<XraySettings> settings, Predicate<Detection> record) {
        this.plugin = plugin;
        this.settings = settings;
        this.record = record;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event) {
        var block = event.getBlockPlaced();
        // Only materials that have a rule get a PLACED mark.
        if (!settings.get().byMaterial().containsKey(block.getType())) return;
        var marks = new OreMarks(plugin, block.getWorld());
        marks.set(OreMarks.Pos.of(block), OreMarks.PLACED);
        marks.save();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        var block = event.getBlock();
        var settings = this.settings.get();
        var rule = settings.byMaterial().get(block.getType());
        if (rule == null) return;
        var world = block.getWorld();
        var pos = OreMarks.Pos.of(block);
        var marks = new OreMarks(plugin, world);
        var state = marks.get(pos);
        var player = event.getPlayer();
        // All of these must hold: the world is tracked, the rule accepts this height and light
        // level, the player is in survival or adventure mode without the bypass permission, the
        // block is not a placed one while placed blocks are ignored, and the tool is not
        // silk-touch while silk touch is ignored.
        if (settings.tracks(world.getName()) && rule.allows(pos.y(), block.getLightLevel())
                && canTrack(player) && !ignoredPlaced(settings, state)
                && (!settings.ignoreSilkTouch() || !player.getInventory().getItemInMainHand()
                .containsEnchantment(Enchantment.SILK_TOUCH))) {
            // The search starts at the broken block itself. If that block is already FOUND, the
            // result is empty, so found is 0 and mined is still 1.
            var found = vein(marks, pos, rule, settings.ignorePlaced());
            var mining = new OreHistory.Mining(player.getUniqueId(), player.getName(), rule.id(),
                    1, found.size(), site(world, pos), System.currentTimeMillis(), false);
            if (record.test(new Detection(mining, settings, rule))) {
                // OR-ing in FOUND keeps any PLACED bit already set on the block.
                for (var reported : found) marks.set(reported, marks.get(reported) | OreMarks.FOUND);
            }
        }
        // The broken block's mark is always cleared, tracked or not, so a block placed later at
        // that spot starts with no flags.
        marks.set(pos, 0);
        marks.save();
    }

    /**
     * Breadth-first search over all 26 neighbouring positions, diagonals included, with seen
     * making sure each position is queued only once. Blocks already FOUND, placed blocks while
     * placed blocks are ignored, other materials and unreadable positions are not added and do not
     * spread the search. For example, three diamonds touching only at corners are all collected.
     */
    private static List<OreMarks.Pos> vein(OreMarks marks, OreMarks.Pos origin,
                                           XraySettings.Rule rule, boolean ignorePlaced) {
        var pending = new ArrayDeque<OreMarks.Pos>();
        var seen = new HashSet<OreMarks.Pos>();
        var found = new ArrayList<OreMarks.Pos>();
        pending.add(origin);
        seen.add(origin);
        while (!pending.isEmpty() && found.size() < MAX_VEIN) {
            var pos = pending.removeFirst();
            var block = marks.block(pos);
            if (block == null || !rule.materials().contains(block.getType())) continue;
            var state = marks.get(pos);
            if ((state & OreMarks.FOUND) != 0 || ignorePlaced && (state & OreMarks.PLACED) != 0) continue;
            found.add(pos);
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        var next = pos.add(x, y, z);
                        if (seen.add(next)) pending.addLast(next);
                    }
                }
            }
        }
        return found;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entityExplosion(EntityExplodeEvent event) {
        // Only primed TNT whose source is a player earns credit. Every other explosion just clears
        // marks.
        var player = event.getEntity() instanceof TNTPrimed tnt && tnt.getSource() instanceof Player source ? source : null;
        exploded(event.getLocation().getWorld(), event.blockList(), player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void blockExplosion(BlockExplodeEvent event) {
        exploded(event.getBlock().getWorld(), event.blockList(), null);
    }

    private void exploded(World world, List<Block> blocks, Player player) {
        if (world == null || blocks.isEmpty()) return;
        var settings = this.settings.get();
        var marks = new OreMarks(plugin, world);
        var blasts = new LinkedHashMap<XraySettings.Rule, Blast>();
        boolean credited = player != null && settings.tracks(world.getName());
        for (var block : blocks) {
            var pos = OreMarks.Pos.of(block);
            if (marks.block(pos) == null) continue;
            var rule = settings.byMaterial().get(block.getType());
            if (rule == null) continue;
            int state = marks.get(pos);
            // Every tracked ore in the blast loses its marks, credited or not, because those
            // blocks are being destroyed.
            marks.set(pos, 0);
            if (!credited || !rule.tnt() || !rule.allows(pos.y(), block.getLightLevel())
                    || ignoredPlaced(settings, state)) continue;
            // One Blast per rule, located at the first block of that rule. Mined counts each
            // credited block and found counts only those without FOUND. For example, four ores
            // with one already FOUND give mined 4 and found 3.
            blasts.computeIfAbsent(rule, ignored -> new Blast(site(world, pos)))
                    .add((state & OreMarks.FOUND) == 0);
        }
        marks.save();
        if (blasts.isEmpty()) return;
        // The time is taken when the explosion happens, not when the scheduled task runs.
        long time = System.currentTimeMillis();
        // Recording is passed to BukkitServerThread.onOwner along with the player, and canTrack is
        // evaluated when the task runs. The predicate's result is not used here, since the blast
        // blocks' marks were already cleared.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> {
            if (!canTrack(player)) return;
            blasts.forEach((rule, blast) -> record.test(new Detection(new OreHistory.Mining(player.getUniqueId(),
                    player.getName(), rule.id(), blast.mined, blast.found, blast.site, time, true), settings, rule)));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void extended(BlockPistonExtendEvent event) {
        moveMarks(event.getBlock().getWorld(), event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void retracted(BlockPistonRetractEvent event) {
        moveMarks(event.getBlock().getWorld(), event.getBlocks(), event.getDirection());
    }

    /**
     * Works in two passes, reading and clearing every mark before writing any shifted ones. For
     * example, when blocks at x=0 and x=1 are pushed toward +x, the mark moved to x=1 is not wiped
     * by clearing the block that started at x=1.
     */
    private void moveMarks(World world, List<Block> blocks, BlockFace direction) {
        if (blocks.isEmpty()) return;
        var marks = new OreMarks(plugin, world);
        var states = new LinkedHashMap<OreMarks.Pos, Integer>();
        for (var block : blocks) {
            var pos = OreMarks.Pos.of(block);
            states.put(pos, marks.get(pos));
            marks.set(pos, 0);
        }
        states.forEach((pos, state) -> marks.set(pos.add(direction.getModX(), direction.getModY(),
                direction.getModZ()), state));
        marks.save();
    }

    /**
     * Only survival and adventure players without the bypass permission are tracked.
     */
    private static boolean canTrack(Player player) {
        var mode = player.getGameMode();
        return (mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE) && !player.hasPermission(BYPASS);
    }

    private static boolean ignoredPlaced(XraySettings settings, int state) {
        return settings.ignorePlaced() && (state & OreMarks.PLACED) != 0;
    }

    private static OreHistory.Site site(World world, OreMarks.Pos pos) {
        return new OreHistory.Site(world.getName(), pos.x(), pos.y(), pos.z());
    }

    private static final class Blast {
        private final OreHistory.Site site;
        private int mined;
        private int found;

        private Blast(OreHistory.Site site) { this.site = site; }

        private void add(boolean countsAsFound) {
            mined++;
            if (countsAsFound) found++;
        }
    }
}
