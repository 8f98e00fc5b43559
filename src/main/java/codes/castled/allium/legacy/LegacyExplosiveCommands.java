/*
 * Implements the kitty/bee cannon and nuke commands as a Bukkit listener. The command methods
 * spawn mobs or primed TNT and mark each with a scoreboard tag, and the event handlers and cleanup
 * paths recognise these entities only by that tag. A cannon mob is launched from the player's eye
 * and removed a second later by a scheduled task that creates a zero-power explosion where it was.
 * Nuke TNT is spawned high above each target, and the handlers strip fire, block damage and
 * hanging-entity breakage from explosions whose source carries the nuke tag. Tagged entities are
 * removed when their chunk unloads, and in all loaded worlds when close() runs.
 */
package codes.castled.allium.legacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Legacy explosive-mob and nuke implementations with owned TNT
 * tracking and explicit safe cleanup lifecycles.
 */
final class LegacyExplosiveCommands implements Listener {
    /**
     * Scoreboard tags are the only marker that temporary(), fromNuke() and the cleanup paths
     * check, so an entity without its tag is never treated as one of these temporary entities.
     */
    private static final String CANNON_TAG = "allium.legacy_cannon";
    private static final String NUKE_TAG = "allium.legacy_nuke";

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    private final BiPredicate<CommandSender, Player> canSee;
    /**
     * Resolved once by name, this is null when the running server's EntityType has no such
     * constant, and cannon() checks for that before spawning.
     */
    private final EntityType cat = findType("CAT");
    private final EntityType bee = findType("BEE");

    LegacyExplosiveCommands(JavaPlugin plugin, LegacyMessageManager messages,
                            BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.messages = messages;
        this.canSee = canSee;
    }

    /**
     * Returns false only for extra arguments, so the caller can show usage; every other outcome,
     * refusals included, returns true. Only the command "kittycannon" picks a cat, falling back to
     * OCELOT when CAT is absent. Any other command picks a bee, or gives the unavailable message
     * when BEE is absent.
     */
    boolean cannon(CommandSender sender, String command, String[] args) {
        if (!sender.hasPermission("allium." + command)) return refuse(sender);
        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only",
                    "{prefix} &cThis command can only be used by players.");
            return true;
        }
        if (args.length != 0) return false;

        Player player = (Player) sender;
        boolean kitten = "kittycannon".equals(command);
        EntityType type = kitten ? (cat == null ? EntityType.OCELOT : cat) : bee;
        if (type == null) {
            messages.send(sender, "explosion.cannon-unavailable",
                    "{prefix} &cThis mob is unavailable on this Minecraft version.");
            return true;
        }

        Location eye = player.getEyeLocation();
        Entity flier = player.getWorld().spawnEntity(eye, type);
        // An invalid spawn is dropped silently, and no pop is scheduled for it.
        if (!flier.isValid()) return true;

        // Tag the mob so cleanup can find it; discard it if it cannot be tagged.
        if (!flier.addScoreboardTag(CANNON_TAG)) {
            flier.remove();
            return true;
        }

        if (kitten) prepareKitten(flier);
        // With AI off the mob does not steer itself, so the velocity set below alone decides its
        // flight, and invulnerability keeps it from being killed before pop() runs.
        if (flier instanceof LivingEntity) {
            ((LivingEntity) flier).setAI(false);
        }
        flier.setInvulnerable(true);
        // The look direction is a unit vector, so multiplying by 2 gives a speed of 2 blocks per
        // tick.
        flier.setVelocity(eye.getDirection().multiply(2));
        // 20 ticks is one second at the normal tick rate; pop() checks validity first, so a mob
        // already removed by a chunk unload or close() is skipped.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> pop(flier), 20L);
        plugin.getLogger().info(command + " used by " + player.getName());
        return true;
    }

    /**
     * Makes the mob a baby and tamed wherever its type supports that, and randomises the coat only
     * on the OCELOT fallback, picking one of three cat coats uniformly.
     */
    private static void prepareKitten(Entity kitten) {
        if (kitten instanceof Ageable) {
            ((Ageable) kitten).setBaby();
        }
        if (kitten instanceof Tameable) {
            ((Tameable) kitten).setTamed(true);
        }
        if ("OCELOT".equals(kitten.getType().name()) && kitten instanceof Ocelot) {
            Ocelot.Type[] coats = {
                    Ocelot.Type.BLACK_CAT, Ocelot.Type.RED_CAT, Ocelot.Type.SIAMESE_CAT};
            ((Ocelot) kitten).setCatType(coats[ThreadLocalRandom.current().nextInt(coats.length)]);
        }
    }

    /**
     * The location is read before removal, then a power-0 explosion with no fire and no block
     * breaking is created at that spot.
     */
    private static void pop(Entity flier) {
        if (!flier.isValid()) return;
        Location at = flier.getLocation();
        flier.remove();
        World world = at.getWorld();
        if (world != null) world.createExplosion(at.getX(), at.getY(), at.getZ(), 0F, false, false);
    }

    /**
     * With no arguments the sender is the target and must be a player, otherwise false is returned
     * for usage. With names, each must resolve to an exact online player that canSee accepts, and
     * the first failure reports that name and aborts before any TNT drops. The LinkedHashSet keeps
     * argument order and drops repeats, so "/nuke a a" drops one nuke on a.
     */
    boolean nuke(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.nuke")) return refuse(sender);

        Set<Player> targets = new LinkedHashSet<>();
        if (args.length == 0) {
            if (!(sender instanceof Player)) return false;
            targets.add((Player) sender);
        } else {
            for (String name : args) {
                Player target = plugin.getServer().getPlayerExact(name);
                if (target == null || !canSee.test(sender, target)) {
                    messages.send(sender, "error.player-not-found",
                            "{prefix} &cPlayer &f{player} &cwas not found.",
                            "{player}", name);
                    return true;
                }
                targets.add(target);
            }
        }

        for (Player target : targets) {
            dropNuke(target);
            messages.send(target, "explosion.nuke.incoming",
                    "{prefix} &5May death rain upon them.");
        }
        String names = targets.stream().map(OfflinePlayer::getName).collect(Collectors.joining(", "));
        // The sender gets a confirmation unless the sole target was the sender, who has already
        // received the incoming message.
        if (targets.size() != 1 || !targets.contains(sender)) {
            messages.send(sender, "explosion.nuke.sent",
                    "{prefix} &5Nuked &f{players}&5.", "{players}", names);
        }
        plugin.getLogger().info("nuke used by " + sender.getName() + " for " + names);
        return true;
    }

    /**
     * Suggests visible online player names that start with prefix. Names already given in earlier
     * arguments are left out, compared case-insensitively; the last argument is excluded from that
     * set because it is the one being completed. Results are sorted case-insensitively.
     */
    List<String> completeNuke(CommandSender sender, String[] args, String prefix) {
        if (args.length == 0 || !sender.hasPermission("allium.nuke")) return Collections.emptyList();
        Set<String> selected = new HashSet<>();
        for (int i = 0; i < args.length - 1; i++) selected.add(args[i].toLowerCase(Locale.ROOT));
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> canSee.test(sender, player))
                .map(OfflinePlayer::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)
                        && !selected.contains(name.toLowerCase(Locale.ROOT)))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    /**
     * Spawns a 5x5 grid of primed TNT, 25 in all, at offsets -10, -5, 0, 5 and 10 on x and z, 64
     * blocks above the highest block in the player's column. For example, a player at block x=100
     * gets TNT at x=90.5 through 110.5, and the 0.5 centres each one on its block.
     */
    private static void dropNuke(Player player) {
        World world = player.getWorld();
        Location at = player.getLocation();
        int y = world.getHighestBlockYAt(at) + 64;
        for (int dx = -10; dx <= 10; dx += 5) {
            for (int dz = -10; dz <= 10; dz += 5) {
                Location spawn = new Location(world,
                        at.getBlockX() + dx + 0.5D, y, at.getBlockZ() + dz + 0.5D);
                TNTPrimed tnt = world.spawn(spawn, TNTPrimed.class);
                // Untagged TNT would not be matched by the block, fire and cleanup handlers, so it
                // is removed instead of being left to explode normally.
                if (!tnt.addScoreboardTag(NUKE_TAG)) {
                    tnt.remove();
                    continue;
                }
                tnt.setIsIncendiary(false);
            }
        }
    }

    /**
     * HIGHEST priority runs these after lower-priority listeners, and ignoreCancelled skips events
     * that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent event) {
        if (fromNuke(event.getEntity())) event.setFire(false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Emptying the block list stops the explosion from destroying blocks while still letting
        // the event go ahead.
        if (fromNuke(event.getEntity())) event.blockList().clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // Only breaks caused by an explosion whose remover is nuke TNT are cancelled, so paintings
        // and item frames survive the nuke.
        if (event instanceof HangingBreakByEntityEvent
                && event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION
                && fromNuke(((HangingBreakByEntityEvent) event).getRemover())) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR runs last, and tagged cannon mobs and nuke TNT are removed as their chunk unloads
     * instead of staying in it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Arrays.stream(event.getChunk().getEntities())
                .filter(LegacyExplosiveCommands::temporary)
                .forEach(Entity::remove);
    }

    /**
     * Covers only loaded worlds' entity lists; tagged entities in chunks that unloaded earlier
     * were already handled by onChunkUnload.
     */
    void close() {
        for (World world : plugin.getServer().getWorlds()) {
            world.getEntities().stream()
                    .filter(LegacyExplosiveCommands::temporary)
                    .forEach(Entity::remove);
        }
    }

    private static boolean temporary(Entity entity) {
        return fromNuke(entity) || entity.getScoreboardTags().contains(CANNON_TAG);
    }

    /**
     * Both the TNTPrimed type and the tag are required, so any other entity carrying NUKE_TAG is
     * not counted as nuke TNT.
     */
    private static boolean fromNuke(Entity entity) {
        return entity instanceof TNTPrimed
                && entity.getScoreboardTags().contains(NUKE_TAG);
    }

    private static EntityType findType(String name) {
        try {
            return EntityType.valueOf(name);
        } catch (IllegalArgumentException unavailable) {
            return null;
        }
    }

    /**
     * Always returns true, so the permission message is shown instead of usage text.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }
}
