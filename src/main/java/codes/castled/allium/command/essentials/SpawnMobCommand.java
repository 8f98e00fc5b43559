/*
 * Handles /spawnmob. With no arguments it lists the mobs the sender may spawn; otherwise args[0]
 * is a comma-separated stack spec parsed by MobSpawner, args[1] an optional count and args[2] an
 * optional target player. execute does every check on the calling thread: syntax, per-mob and
 * stacking permissions, and amount. It then caps the count against configuredLimit and hands fixed
 * copies of the entries, data and amount to a deferred spawnAt. complete applies the same
 * permission checks as execute, through the shared canSpawnMob.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Bukkit command handler for {@code /spawnmob}. Spawning itself is done by
 * {@link MobSpawner}.
 */
public final class SpawnMobCommand implements SpecCommandHandler {

    /** {@code allium.spawnmob.<mob>} grants a single mob, e.g. {@code allium.spawnmob.zombie}. */
    public static final String PERM_BASE = "allium.spawnmob";
    /** Grants every mob. */
    public static final String PERM_ALL = "allium.spawnmob.*";
    /**
     * Required when args[0] has more than one part, e.g. zombie,skeleton; complete also offers
     * nothing after a comma without it.
     */
    public static final String PERM_STACK = "allium.spawnmob.stack";
    /** Required to spawn at another player's location via the third argument. */
    public static final String PERM_OTHERS = "allium.spawnmob.others";

    private final PluginStart plugin;

    public SpawnMobCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPAWNMOB;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();

        // With no arguments nothing is spawned: the reply lists the canonical names the sender may
        // spawn, or the literal none when the filter leaves nothing.
        if (args.length == 0) {
            String list = MobSpawner.allMobs().stream()
                    .filter(entry -> canSpawnMob(sender, entry))
                    .map(MobSpawner.MobEntry::canonicalName)
                    .collect(Collectors.joining(", "));
            if (list.isEmpty()) {
                list = "none";
            }
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_LIST, "{mobs}", list);
            return;
        }
        // At most mob, amount and player are accepted; the usage shown depends on whether the
        // sender is a player.
        if (args.length > 3) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // A non-player sender has no position to ray trace from, so it must name a player to spawn
        // at.
        if (!(sender instanceof Player) && args.length < 3) {
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        List<MobSpawner.ParsedPart> parts = MobSpawner.parseSpec(args[0]);
        // An empty parse is reported as bad syntax, not as an unknown mob.
        if (parts.isEmpty()) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // Stacking is checked before any lookup, so a stacked spec without PERM_STACK is refused
        // even when every mob in it is allowed.
        if (parts.size() > 1 && !sender.hasPermission(PERM_STACK)) {
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_NO_STACK);
            return;
        }

        // entries and rawData are parallel lists: index i of each comes from the same parsed part,
        // and the later trimming keeps them aligned.
        List<MobSpawner.MobEntry> entries = new ArrayList<>(parts.size());
        List<String> rawData = new ArrayList<>(parts.size());
        // The loop returns at the first unknown or forbidden mob, so nothing spawns if any part
        // fails.
        for (MobSpawner.ParsedPart part : parts) {
            Optional<MobSpawner.MobEntry> entry = MobSpawner.lookup(part.mobToken());
            if (entry.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_MOB, "{mob}", part.mobToken());
                return;
            }
            MobSpawner.MobEntry resolved = entry.get();
            if (!canSpawnMob(sender, resolved)) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_NO_PERM_MOB, "{mob}", resolved.canonicalName());
                return;
            }
            entries.add(resolved);
            rawData.add(part.rawData());
            // Empty data only triggers a list of available data hints; the part is still kept and
            // spawned with empty data.
            if ("".equals(part.rawData())) {
                List<String> hints = MobSpawner.dataHints(resolved.type());
                if (!hints.isEmpty()) {
                    plugin.getMessageManager().send(sender, Messages.SPAWNMOB_DATA_LIST,
                            "{mob}", resolved.canonicalName(), "{data}", String.join(", ", hints));
                }
            }
        }

        // Amount defaults to 1; a non-number and a value below 1 both abort with the same message.
        int amount = 1;
        if (args.length >= 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_AMOUNT);
                return;
            }
            if (amount < 1) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_AMOUNT);
                return;
            }
        }

        Player target;
        Location location = null;
        // Three arguments mean spawning at the named player's position instead of where the sender
        // is looking.
        boolean atTarget = args.length == 3;

        if (atTarget) {
            // Only player senders need PERM_OTHERS; a console skips this check.
            if (sender instanceof Player && !sender.hasPermission(PERM_OTHERS)) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "spawnmob for others");
                return;
            }
            target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[2]);
            if (target == null) {
                return;
            }
        } else {
            // The cast holds because a non-player sender was rejected above unless it gave three
            // arguments.
            Player player = (Player) sender;
            target = player;
            location = targetBlockLocation(player);
        }

        // The limit caps total mobs across a stack. First the number of parts is cut to maxAmount,
        // then each part gets maxAmount / parts copies, at least 1. For example, a limit of 10
        // with three parts gives 3 per mob, so an amount of 5 becomes 3 and 9 mobs spawn.
        int maxAmount = configuredLimit();
        if (entries.size() > maxAmount) {
            entries = new ArrayList<>(entries.subList(0, maxAmount));
            rawData = new ArrayList<>(rawData.subList(0, maxAmount));
        }
        // After the trim, entries.size() is between 1 and maxAmount, so the division never divides
        // by zero.
        int allowedPerMob = Math.max(1, maxAmount / entries.size());
        if (amount > allowedPerMob) {
            amount = allowedPerMob;
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_LIMIT, "{limit}", Integer.toString(maxAmount));
        }

        // Effectively final copies for capture by the deferred lambdas below.
        List<MobSpawner.MobEntry> spawnEntries = List.copyOf(entries);
        List<String> spawnData = Collections.unmodifiableList(new ArrayList<>(rawData));
        int spawnAmount = amount;

        if (atTarget) {
            // The target's location is read and cloned inside the task, so it is the position when
            // the task runs, not when the command was typed.
            UtilitySupport.onTarget(plugin, sender, target,
                    () -> spawnAt(sender, target, target.getLocation().clone(),
                            spawnEntries, spawnData, spawnAmount));
        } else {
            // The ray-traced location is fixed now and passed with its chunk coordinates; block x
            // 37 >> 4 gives chunk 2.
            Location spawnLocation = location;
            UtilitySupport.onRegion(plugin, spawnLocation.getWorld(),
                    spawnLocation.getBlockX() >> 4, spawnLocation.getBlockZ() >> 4,
                    () -> spawnAt(sender, target, spawnLocation, spawnEntries, spawnData, spawnAmount));
        }
    }

    /**
     * Spawns the whole stack amount times at one location. The first null from spawnStack reports
     * failure and returns before the success message, while stacks already placed stay. The total
     * counts every mob in every stack: 3 rounds of zombie,skeleton report 6. Multiple names are
     * joined by commas without spaces.
     */
    private void spawnAt(CommandSender sender, Player target, Location location,
                         List<MobSpawner.MobEntry> entries, List<String> rawData, int amount) {
        int spawned = 0;
        for (int i = 0; i < amount; i++) {
            if (MobSpawner.spawnStack(location, entries, rawData, target) == null) {
                UtilitySupport.send(plugin, sender, Messages.SPAWNMOB_UNABLE);
                return;
            }
            spawned++;
        }
        int total = spawned * entries.size();
        String mobName = entries.size() == 1
                ? entries.get(0).canonicalName()
                : entries.stream().map(MobSpawner.MobEntry::canonicalName).collect(Collectors.joining(","));
        UtilitySupport.send(plugin, sender, Messages.SPAWNMOB_SPAWNED,
                "{count}", Integer.toString(total), "{mob}", mobName);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Without PERM_BASE nothing is completed, even for a holder of a single per-mob
        // permission.
        if (!sender.hasPermission(PERM_BASE)) {
            return List.of();
        }
        if (args.length == 1) {
            String raw = args[0];
            // Only the text after the last comma is completed, and the earlier parts are kept as a
            // prefix, so zombie,ske suggests zombie,skeleton.
            int lastComma = raw.lastIndexOf(',');
            String prefix = lastComma >= 0 ? raw.substring(0, lastComma + 1) : "";
            String mobToken = (lastComma >= 0 ? raw.substring(lastComma + 1) : raw).toLowerCase(Locale.ROOT);
            if (lastComma >= 0 && !sender.hasPermission(PERM_STACK)) {
                return List.of();
            }
            // After a colon it completes data values for that mob, leaving out hints that begin
            // with <, and returns nothing for unknown or forbidden mobs.
            int colon = mobToken.indexOf(':');
            if (colon >= 0) {
                String mobName = mobToken.substring(0, colon);
                String dataPrefix = mobToken.substring(colon + 1);
                Optional<MobSpawner.MobEntry> entry = MobSpawner.lookup(mobName);
                if (entry.isEmpty() || !canSpawnMob(sender, entry.get())) {
                    return List.of();
                }
                return MobSpawner.dataHints(entry.get().type()).stream()
                        .filter(hint -> !hint.startsWith("<"))
                        .filter(hint -> hint.startsWith(dataPrefix))
                        .map(hint -> prefix + mobName + ":" + hint)
                        .limit(50)
                        .toList();
            }
            return MobSpawner.allMobs().stream()
                    .filter(entry -> canSpawnMob(sender, entry))
                    .map(MobSpawner.MobEntry::canonicalName)
                    .filter(name -> name.startsWith(mobToken))
                    .map(name -> prefix + name)
                    .limit(50)
                    .toList();
        }
        if (args.length == 2) {
            String prefix = args[1];
            // Fixed amount suggestions filtered by what has been typed; other numbers are still
            // accepted by execute.
            return List.of("1", "2", "5", "10").stream()
                    .filter(option -> option.startsWith(prefix))
                    .toList();
        }
        // Player names are offered to consoles, or to players holding PERM_OTHERS; on Folia the
        // visibility test uses canSeeTarget instead of canSee.
        if (args.length == 3 && (!(sender instanceof Player) || sender.hasPermission(PERM_OTHERS))) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> BukkitServerThread.isFolia()
                            ? PlayerNameVisibility.canSeeTarget(sender, player)
                            : PlayerNameVisibility.canSee(sender, player))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted()
                    .limit(50)
                    .toList();
        }
        return List.of();
    }

    /**
     * Operators, PERM_ALL and allium.admin allow every mob. Otherwise either
     * allium.spawnmob.<canonical name> or allium.spawnmob.<lowercased entity type name> grants it,
     * so both spellings work when they differ.
     */
    public boolean canSpawnMob(CommandSender sender, MobSpawner.MobEntry entry) {
        if (sender.isOp() || sender.hasPermission(PERM_ALL) || sender.hasPermission("allium.admin")) {
            return true;
        }
        return sender.hasPermission(PERM_BASE + "." + entry.canonicalName())
                || sender.hasPermission(PERM_BASE + "." + entry.type().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Reads spawnmob.limit, defaulting to 10 when there is no config or no key, then clamps it to
     * 1..256; 0 becomes 1 and 1000 becomes 256.
     */
    public int configuredLimit() {
        int configured = plugin.getConfig() != null
                ? plugin.getConfig().getInt("spawnmob.limit", 10)
                : 10;
        return Math.max(1, Math.min(256, configured));
    }

    /**
     * Ray traces up to 128 blocks, ignoring fluids, and returns the block space beside the face
     * that was hit, centred on x and z. The result faces the player's yaw with level pitch, so
     * hitting the top of a block at y 64 yields y 65. With no hit it falls back to a copy of the
     * player's location, and a missing face is treated as UP.
     */
    private static Location targetBlockLocation(Player player) {
        RayTraceResult hit = player.rayTraceBlocks(128, FluidCollisionMode.NEVER);
        if (hit != null && hit.getHitBlock() != null) {
            BlockFace face = hit.getHitBlockFace() != null ? hit.getHitBlockFace() : BlockFace.UP;
            Location location = hit.getHitBlock().getRelative(face).getLocation().add(0.5D, 0.0D, 0.5D);
            location.setYaw(player.getLocation().getYaw());
            location.setPitch(0.0f);
            return location;
        }
        return player.getLocation().clone();
    }
}
