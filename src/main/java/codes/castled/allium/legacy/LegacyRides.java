/*
 * The carry and restrain state behind the ride, mount and release tool actions and /unrestrain.
 * A carrier holds its riders as passengers, in the order they were picked up; carriedBy maps each
 * rider back to its carrier, and restrained marks the riders that may not get down. A player who
 * is merely carried gets down by sneaking, which the server does on its own; the repeating check
 * that enable() starts then forgets that ride, seats a restrained rider again, and drops every
 * ride whose carrier or rider has gone. Quitting or dying ends the rides on both sides, and a
 * restrained player can neither use items and blocks nor hit anything.
 */
package codes.castled.allium.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Who carries whom, and who is restrained. */
final class LegacyRides implements Listener {

    /** What carry did. */
    enum Result {
        /** The target now rides the carrier. */
        CARRIED,
        /** The target player now rides the carrier and cannot get down. */
        RESTRAINED,
        /** The carrier already carries max riders. */
        FULL,
        /** The carrier or the target is already riding, or carrying, someone. */
        BUSY
    }

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    /** carrier -> riders, in pick-up order. */
    private final Map<UUID, List<Entity>> riders = new LinkedHashMap<>();
    /** rider -> carrier. */
    private final Map<UUID, UUID> carriedBy = new HashMap<>();
    private final Set<UUID> restrained = new HashSet<>();
    private BukkitTask task;

    LegacyRides(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
    }

    /** Starts the check every 10 ticks. */
    void enable() {
        if (task != null) task.cancel();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::check, 10L, 10L);
    }

    /** Stops the check and sets every rider down. */
    void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (UUID rider : new ArrayList<>(carriedBy.keySet())) let(rider);
    }

    Result carry(Player carrier, Entity target, boolean restrain, int max) {
        UUID carrierId = carrier.getUniqueId();
        UUID targetId = target.getUniqueId();
        if (carriedBy.containsKey(targetId) || carriedBy.containsKey(carrierId)
                || riders.containsKey(targetId) || target.getVehicle() != null || carrier.getVehicle() != null) {
            return Result.BUSY;
        }
        List<Entity> current = riders.get(carrierId);
        if (current != null && current.size() >= max) return Result.FULL;
        if (!carrier.addPassenger(target)) return Result.BUSY;
        riders.computeIfAbsent(carrierId, id -> new ArrayList<>()).add(target);
        carriedBy.put(targetId, carrierId);
        if (restrain) {
            restrained.add(targetId);
            return Result.RESTRAINED;
        }
        return Result.CARRIED;
    }

    boolean isRestrained(UUID id) {
        return restrained.contains(id);
    }

    boolean isCarried(UUID id) {
        return carriedBy.containsKey(id);
    }

    UUID carrierOf(UUID rider) {
        return carriedBy.get(rider);
    }

    /** Restrained riders that are online players. */
    List<UUID> restrained() {
        return new ArrayList<>(restrained);
    }

    /** Sets one rider down and forgets it; returns the rider, or null when it was not carried. */
    Entity let(UUID rider) {
        UUID carrier = carriedBy.remove(rider);
        restrained.remove(rider);
        if (carrier == null) return null;
        List<Entity> list = riders.get(carrier);
        Entity found = null;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUniqueId().equals(rider)) {
                    found = list.remove(i);
                    break;
                }
            }
            if (list.isEmpty()) riders.remove(carrier);
        }
        if (found != null && found.getVehicle() != null) found.leaveVehicle();
        return found;
    }

    /** Sets down all of the carrier's riders, or only the latest; returns those set down. */
    List<Entity> release(Player carrier, boolean all) {
        List<Entity> list = riders.get(carrier.getUniqueId());
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<Entity> chosen = all ? new ArrayList<>(list)
                : Collections.singletonList(list.get(list.size() - 1));
        List<Entity> out = new ArrayList<>();
        for (Entity rider : chosen) {
            Entity freed = let(rider.getUniqueId());
            if (freed != null) out.add(freed);
        }
        return out;
    }

    /** Ends every ride the entity is part of, as rider or as carrier. */
    private void forget(UUID id) {
        let(id);
        List<Entity> list = riders.get(id);
        if (list != null) {
            for (Entity rider : new ArrayList<>(list)) let(rider.getUniqueId());
        }
    }

    private void check() {
        for (UUID rider : new ArrayList<>(carriedBy.keySet())) {
            UUID carrierId = carriedBy.get(rider);
            Player carrier = plugin.getServer().getPlayer(carrierId);
            Entity entity = null;
            List<Entity> list = riders.get(carrierId);
            if (list != null) for (Entity e : list) if (e.getUniqueId().equals(rider)) entity = e;
            if (carrier == null || !carrier.isOnline() || carrier.isDead() || entity == null || !entity.isValid()) {
                let(rider);
                continue;
            }
            Entity vehicle = entity.getVehicle();
            if (vehicle != null && vehicle.getUniqueId().equals(carrierId)) continue;
            if (restrained.contains(rider)) {
                // A restrained rider who got down is seated again.
                if (vehicle != null) entity.leaveVehicle();
                carrier.addPassenger(entity);
            } else {
                // A carried rider who got down (by sneaking) is no longer carried.
                let(rider);
            }
        }
    }

    /** /unrestrain [player]: frees one restrained player, or everyone restrained. */
    boolean unrestrain(CommandSender sender, String[] args) {
        if (args.length > 1) {
            LegacyUsageCards.invalid(sender, "/unrestrain [player]");
            return true;
        }
        List<UUID> targets;
        if (args.length == 1) {
            Player target = plugin.getServer().getPlayerExact(args[0]);
            if (target == null || sender instanceof Player && !((Player) sender).canSee(target)) {
                messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.",
                        "{player}", args[0]);
                return true;
            }
            if (!isCarried(target.getUniqueId())) {
                messages.send(sender, "tool.ride.unrestrain-not-restrained", "{prefix} &f{player} &cis not restrained.",
                        "{player}", target.getName());
                return true;
            }
            targets = Collections.singletonList(target.getUniqueId());
        } else {
            targets = restrained();
            if (targets.isEmpty()) {
                messages.send(sender, "tool.ride.unrestrain-none", "{prefix} &7Nobody is restrained.");
                return true;
            }
        }
        int released = 0;
        for (UUID targetId : targets) {
            UUID carrierId = carrierOf(targetId);
            Entity target = let(targetId);
            if (target == null) continue;
            released++;
            if (target instanceof Player && ((Player) target).isOnline()) {
                messages.send(target, "tool.ride.released-target", "{prefix} &aYou were released by &f{player}&a.",
                        "{player}", sender.getName());
            }
            Player carrier = carrierId == null ? null : plugin.getServer().getPlayer(carrierId);
            if (carrier != null && carrier != sender) {
                messages.send(carrier, "tool.ride.released", "{prefix} &aYou released &f{target}&a.",
                        "{target}", target.getName());
            }
        }
        plugin.getLogger().info(sender.getName() + " used /unrestrain and freed " + released + " player(s).");
        messages.send(sender, "tool.ride.unrestrain-released", "{prefix} &aReleased &f{count} &arestrained player(s).",
                "{count}", Integer.toString(released));
        return true;
    }

    /** Carried online players the sender can see, for the one argument. */
    List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1 || !sender.hasPermission("allium.unrestrain")) return Collections.emptyList();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!isCarried(online.getUniqueId())) continue;
            if (sender instanceof Player && !((Player) sender).canSee(online)) continue;
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(online.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        forget(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if (isRestrained(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (isRestrained(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (isRestrained(event.getDamager().getUniqueId())) event.setCancelled(true);
    }
}
