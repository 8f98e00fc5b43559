/*
 * Removes entities that match named groups or entity types, either in every loaded chunk of a
 * world or within a block radius of the sender. execute parses a comma-separated type list into
 * predicates, reads an optional radius and world, and checks permissions. It then either sweeps
 * loaded chunks directly or, on Folia with a scheduler, schedules one task per chunk on that
 * chunk's region thread and counts completions. Both paths share removeInChunk, which applies the
 * exclusion rules and the protection check, and finishRemoval, which reports the count and writes
 * an audit entry.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;

public final class RemoveCommand implements SpecCommandHandler {
    /**
     * Group keywords offered in tab completion ahead of entity type keys; filter accepts each of
     * them.
     */
    private static final List<String> GROUPS = List.of(
            "all", "tamed", "named", "drops", "arrows", "boats", "minecarts", "xp", "paintings",
            "itemframes", "endercrystals", "monsters", "animals", "ambient", "mobs"
    );
    private static final String USAGE = "/remove <type> [radius] [world]";

    public static final CommandSpec SPEC = new CommandSpec(
            "remove",
            "allium",
            "essentials",
            List.of("butcher", "killall", "mobkill"),
            "Remove matching entities from loaded chunks",
            USAGE,
            "/remove <type> <world>",
            "allium.remove",
            null,
            List.of(CommandArgSpec.required("type", null, SuggestionSpec.none()),
                    CommandArgSpec.optional("radiusOrWorld", null, SuggestionSpec.none()),
                    CommandArgSpec.optional("world", null, SuggestionSpec.none())),
            List.of(),
            CommandMessageKeys.ofOutcomes(Map.of())
    );

    private final PluginStart plugin;

    public RemoveCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        Player player = sender instanceof Player self ? self : null;
        // Console needs at least a type and a world because it has no location of its own; players
        // may give just the type.
        if (args.length < (player == null ? 2 : 1) || args.length > 3) {
            context.sendInvalidArgs(SPEC.selfUsage());
            return;
        }
        // The -1 limit keeps empty pieces, so each one is still checked by filter. Any unknown
        // piece rejects the whole command before anything is removed.
        List<String> names = List.of(args[0].toLowerCase(Locale.ROOT).split(",", -1));
        List<Predicate<Entity>> filters = new ArrayList<>();
        for (String name : names) {
            Predicate<Entity> filter = filter(name);
            if (filter == null) {
                context.sendInvalidArgs(SPEC.selfUsage());
                return;
            }
            filters.add(filter);
        }

        int radius = 0;
        String worldName = null;
        if (args.length >= 2) {
            // A signed digit string is always taken as a radius. Values too large for int become
            // -1 and fall into the same NUMBER_INVALID branch as 0, negatives and anything above
            // 512.
            if (args[1].matches("[+-]?[0-9]+")) {
                try {
                    radius = Integer.parseInt(args[1]);
                } catch (NumberFormatException bad) {
                    radius = -1;
                }
                // A radius is measured from the sender's position, so console may never use one.
                if (radius <= 0 || radius > 512 || player == null) {
                    UtilitySupport.send(plugin, sender, Messages.NUMBER_INVALID, "{input}", args[1]);
                    return;
                }
                if (args.length == 3) {
                    worldName = args[2];
                }
            } else if (args.length == 2) {
                // A non-numeric second argument is a world name only when it is last; "/remove
                // mobs nether 10" is a usage error.
                worldName = args[1];
            } else {
                context.sendInvalidArgs(SPEC.selfUsage());
                return;
            }
        }
        World world = worldName == null ? player.getWorld() : plugin.getServer().getWorld(worldName);
        // A radius is only meaningful in the sender's own world, so naming another world together
        // with a radius is reported as world not found.
        if (world == null || (radius > 0 && !world.equals(player.getWorld()))) {
            UtilitySupport.send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", worldName);
            return;
        }
        // Whole-world removal (radius 0) needs the extra permission on top of the command's own.
        if (radius == 0 && !sender.hasPermission("allium.remove.world")) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "remove across a world");
            return;
        }
        // The origin is a clone, so the sender moving while regional tasks run does not shift the
        // centre.
        Location origin = radius > 0 ? player.getLocation().clone() : null;
        ProtectionService protection = plugin.getProtectionService();
        if (BukkitServerThread.isFolia() && plugin.getScheduler() != null) {
            removeRegional(sender, player, world, origin, radius, args[0], names, filters, protection);
            return;
        }
        int removed = 0;
        for (Chunk chunk : world.getLoadedChunks()) {
            if (chunkInRange(chunk.getX(), chunk.getZ(), origin, radius)) {
                removed += removeInChunk(chunk, player, origin, radius, names, filters, protection);
            }
        }
        finishRemoval(sender, world, args[0], radius, removed);
    }

    private void removeRegional(
            CommandSender sender,
            Player player,
            World world,
            Location origin,
            int radius,
            String typeText,
            List<String> names,
            List<Predicate<Entity>> filters,
            ProtectionService protection) {
        // Chunk coordinates are copied up front, and each task looks its chunk up again by
        // coordinates on its own region thread.
        List<int[]> chunks = new ArrayList<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            if (chunkInRange(chunk.getX(), chunk.getZ(), origin, radius)) {
                chunks.add(new int[]{chunk.getX(), chunk.getZ()});
            }
        }
        if (chunks.isEmpty()) {
            finishRemoval(sender, world, typeText, radius, 0);
            return;
        }
        AtomicInteger removed = new AtomicInteger();
        // One extra count is held until every chunk task has been scheduled.
        AtomicInteger pending = new AtomicInteger(chunks.size() + 1);
        // Each chunk releases one count, either from its task's finally block, from the callback
        // given to runOn, or directly when scheduling returns NONE. The report is sent once, when
        // the last count is released.
        Runnable finish = () -> {
            if (pending.decrementAndGet() == 0) {
                finishRemoval(sender, world, typeText, radius, removed.get());
            }
        };
        for (int[] coords : chunks) {
            int x = coords[0];
            int z = coords[1];
            Runnable work = () -> {
                try {
                    // The chunk may have unloaded between collecting coordinates and the task
                    // running, so it is checked again and skipped if gone.
                    if (world.isChunkLoaded(x, z)) {
                        removed.addAndGet(removeInChunk(world.getChunkAt(x, z), player, origin, radius, names, filters, protection));
                    }
                } finally {
                    finish.run();
                }
            };
            ServerThread thread = BukkitServerThread.region(plugin, world, x, z);
            // When the current thread already owns the region, the work runs at once instead of
            // being scheduled.
            if (thread.isServerThread()) {
                work.run();
            } else if (plugin.getScheduler().runOn(thread, work, finish, 0L) == TaskHandle.NONE) {
                finish.run();
            }
        }
        // Releases the extra count taken at creation. Without it, tasks that finish quickly could
        // drop pending to zero and report before later chunks were scheduled.
        finish.run();
    }

    private static boolean chunkInRange(int x, int z, Location origin, int radius) {
        if (origin == null) {
            return true;
        }
        // A coarse square test in chunk units with one extra chunk of margin, so every chunk that
        // could hold an entity within the radius is kept. For radius 20 at block x 35 (chunk 2)
        // the limit is (20>>4)+1 = 2, so chunks 0 to 4 pass. removeInChunk then applies the exact
        // distance.
        int chunks = (radius >> 4) + 1;
        return Math.abs(x - (origin.getBlockX() >> 4)) <= chunks
                && Math.abs(z - (origin.getBlockZ() >> 4)) <= chunks;
    }

    private static int removeInChunk(
            Chunk chunk,
            Player player,
            Location origin,
            int radius,
            List<String> names,
            List<Predicate<Entity>> filters,
            ProtectionService protection) {
        int removed = 0;
        for (Entity entity : chunk.getEntities()) {
            // Players, other human entities and entities with "NPC" metadata are never removed,
            // whatever types were given.
            if (entity instanceof HumanEntity || entity.hasMetadata("NPC")) {
                continue;
            }
            if (origin != null
                    && origin.distanceSquared(entity.getLocation()) > (double) radius * radius) {
                continue;
            }
            // Tamed and custom-named entities are kept unless "tamed" or "named" is listed
            // explicitly, so even "all" leaves them alone.
            if (entity instanceof Tameable tameable && tameable.isTamed() && !names.contains("tamed")) {
                continue;
            }
            if (entity.getCustomName() != null && !names.contains("named")) {
                continue;
            }
            // An entity is removed when any filter matches and, when a player issued the command
            // and a protection service exists, the protection check allows "remove". Console
            // removals skip the protection check.
            if (!filters.stream().noneMatch(filter -> filter.test(entity))
                    && (player == null || protection == null
                    || protection.checkEntityInteraction(player, entity, "remove", null).allowed())) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    private void finishRemoval(CommandSender sender, World world, String typeText, int radius, int removed) {
        UtilitySupport.send(plugin, sender, Messages.REMOVE_COUNT, "{count}", Integer.toString(removed));
        UtilitySupport.audit(plugin, sender, "remove",
                "world=" + world.getName() + " groups=" + typeText + " radius=" + radius + " removed=" + removed);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Only the text after the last comma is completed, and everything before it is kept. For
        // "drops,ar", comma is 6 and "arrows" comes back as "drops,arrows". The choices are group
        // names plus entity type keys, sorted by the TreeSet and capped at 64.
        if (args.length == 1) {
            String value = args[0].toLowerCase(Locale.ROOT);
            int comma = value.lastIndexOf(',') + 1;
            TreeSet<String> choices = new TreeSet<>(GROUPS);
            for (EntityType type : EntityType.values()) {
                if (type != EntityType.UNKNOWN && type != EntityType.PLAYER) {
                    choices.add(type.getKey().getKey());
                }
            }
            return choices.stream()
                    .filter(choice -> choice.startsWith(value.substring(comma)))
                    .limit(64)
                    .map(choice -> args[0].substring(0, comma) + choice)
                    .toList();
        }
        // World names are offered for the second argument, or for the third when the second is all
        // digits, matching the positions execute reads a world from.
        if ((args.length == 2 || (args.length == 3 && args[1].matches("[0-9]+")))) {
            String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
            return plugin.getServer().getWorlds().stream()
                    .map(World::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted()
                    .toList();
        }
        return List.of();
    }

    private static Predicate<Entity> filter(String name) {
        // Returns null for unknown names so execute can reject the command. Names that are not
        // groups are resolved through MobSpawner.lookup and matched by exact entity type.
        return switch (name) {
            case "all", "*" -> entity -> true;
            case "tamed" -> entity -> entity instanceof Tameable tameable && tameable.isTamed();
            case "named" -> entity -> entity.getCustomName() != null;
            case "drops" -> Item.class::isInstance;
            case "arrows" -> AbstractArrow.class::isInstance;
            case "boats" -> Boat.class::isInstance;
            case "minecarts" -> Minecart.class::isInstance;
            case "xp" -> ExperienceOrb.class::isInstance;
            case "paintings" -> Painting.class::isInstance;
            case "itemframes" -> ItemFrame.class::isInstance;
            case "endercrystals" -> EnderCrystal.class::isInstance;
            // The monsters group adds Slime and Ghast to Monster, and animals adds WaterMob to
            // Animals.
            case "monsters" -> entity -> entity instanceof Monster || entity instanceof Slime || entity instanceof Ghast;
            case "animals" -> entity -> entity instanceof Animals || entity instanceof WaterMob;
            case "ambient" -> Ambient.class::isInstance;
            case "mobs" -> LivingEntity.class::isInstance;
            default -> {
                EntityType type = MobSpawner.lookup(name).map(MobSpawner.MobEntry::type).orElse(null);
                yield type == null ? null : entity -> entity.getType() == type;
            }
        };
    }
}
