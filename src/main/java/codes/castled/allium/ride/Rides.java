/*
 * The ride model behind the ride, mount, release and claim-ban actions: which entity rides on which
 * player, and which carried players are restrained. carry seats a target as the carrier's
 * passenger and records it; let and release end rides and tell the listeners. A restrained player
 * cannot dismount, and every ride ends when either side quits, dies or changes world. teleport
 * moves a player together with everything it carries, since the server refuses to teleport an
 * entity that has passengers. The enabled instance is published through current() for the
 * teleport service and /unrestrain.
 */
package codes.castled.allium.ride;

import codes.castled.allium.PluginStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Carried and restrained entities, keyed by the carried entity.
 */
public final class Rides implements Listener {

    /** The enabled instance, or {@code null} while none is enabled. */
    private static volatile @Nullable Rides current;

    /** How a {@link #carry} request ended. */
    public enum Carry {
        /** The target rides on the carrier. */
        CARRIED,
        /** The target player rides on the carrier and cannot get off. */
        RESTRAINED,
        /** The carrier already holds the most riders allowed. */
        FULL,
        /** The target or the carrier is already part of a ride. */
        BUSY,
        /** The server refused to seat the target. */
        FAILED
    }

    /** Hears ride changes; both callbacks do nothing unless overridden. */
    public interface RideListener {

        /** A ride ended: {@code target} no longer rides on {@code carrier}. */
        default void released(UUID target, UUID carrier) {
        }

        /** The set of players {@code playerId} restrains changed. */
        default void restraintsChanged(UUID playerId) {
        }
    }

    /** One ride: the carried entity on its carrier, with the tool that started it. */
    private record Ride(UUID carrier, Entity target, boolean restrained, @Nullable String toolId) {}

    private final Plugin plugin;
    /** Rides by carried entity. */
    private final Map<UUID, Ride> rides = new ConcurrentHashMap<>();
    /** Each carrier's riders in the order they were picked up. */
    private final Map<UUID, List<UUID>> riders = new ConcurrentHashMap<>();
    private final List<RideListener> listeners = new CopyOnWriteArrayList<>();
    /** Targets being seated or let go by this class, whose dismount events are not refused. */
    private final java.util.Set<UUID> moving = ConcurrentHashMap.newKeySet();
    /** Mover and riders being teleported by this class, whose world changes keep their rides. */
    private final java.util.Set<UUID> teleporting = ConcurrentHashMap.newKeySet();

    public Rides(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** The enabled rides model, or {@code null} when the tools are off. */
    public static @Nullable Rides current() {
        return current;
    }

    /** Registers the ride events and publishes this instance. */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        current = this;
    }

    /** Lets every rider go, stops listening and withdraws this instance. */
    public void disable() {
        for (UUID target : List.copyOf(rides.keySet())) {
            let(target);
        }
        HandlerList.unregisterAll(this);
        if (current == this) {
            current = null;
        }
        listeners.clear();
    }

    public void addListener(RideListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Seats {@code target} on {@code carrier}. A player target is restrained when asked; other
     * entities are only carried.
     */
    public Carry carry(Player carrier, Entity target, boolean restrain, int max, @Nullable String toolId) {
        UUID carrierId = carrier.getUniqueId();
        UUID targetId = target.getUniqueId();
        // A carried carrier, an already carried target or a target that carries others is busy.
        if (rides.containsKey(targetId) || rides.containsKey(carrierId)
                || !riders(targetId).isEmpty()) {
            return Carry.BUSY;
        }
        if (riders(carrierId).size() >= max) {
            return Carry.FULL;
        }
        boolean restrained = restrain && target instanceof Player;
        moving.add(targetId);
        try {
            target.leaveVehicle();
            if (!carrier.addPassenger(target)) {
                return Carry.FAILED;
            }
        } finally {
            moving.remove(targetId);
        }
        rides.put(targetId, new Ride(carrierId, target, restrained, toolId));
        riders.computeIfAbsent(carrierId, id -> new CopyOnWriteArrayList<>()).add(targetId);
        if (restrained) {
            restraintsChanged(carrierId);
            return Carry.RESTRAINED;
        }
        return Carry.CARRIED;
    }

    /**
     * Ends the ride of {@code target}.
     *
     * @return the freed entity, or {@code null} when it rode on nobody
     */
    public @Nullable Entity let(UUID target) {
        Ride ride = rides.remove(target);
        if (ride == null) {
            return null;
        }
        List<UUID> list = riders.get(ride.carrier());
        if (list != null) {
            list.remove(target);
            if (list.isEmpty()) {
                riders.remove(ride.carrier(), list);
            }
        }
        Entity entity = ride.target();
        moving.add(target);
        try {
            Entity vehicle = entity.getVehicle();
            if (vehicle != null && vehicle.getUniqueId().equals(ride.carrier())) {
                vehicle.removePassenger(entity);
            }
            if (entity.getVehicle() != null) {
                entity.leaveVehicle();
            }
        } finally {
            moving.remove(target);
        }
        for (RideListener listener : listeners) {
            listener.released(target, ride.carrier());
        }
        if (ride.restrained()) {
            restraintsChanged(ride.carrier());
        }
        return entity;
    }

    /** Frees the carrier's last rider, or all of them; returns the freed entities. */
    public List<Entity> release(Player carrier, boolean all) {
        List<UUID> held = riders(carrier.getUniqueId());
        if (held.isEmpty()) {
            return List.of();
        }
        List<UUID> chosen = all ? held : List.of(held.get(held.size() - 1));
        List<Entity> freed = new ArrayList<>();
        for (UUID target : chosen) {
            Entity entity = let(target);
            if (entity != null) {
                freed.add(entity);
            }
        }
        return freed;
    }

    /** The carrier's riders, oldest first. */
    public List<UUID> riders(UUID carrier) {
        List<UUID> list = riders.get(carrier);
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Every restrained player. */
    public List<UUID> restrained() {
        List<UUID> out = new ArrayList<>();
        rides.forEach((target, ride) -> {
            if (ride.restrained()) {
                out.add(target);
            }
        });
        return out;
    }

    public boolean isCarried(UUID target) {
        return rides.containsKey(target);
    }

    public boolean isRestrained(UUID target) {
        Ride ride = rides.get(target);
        return ride != null && ride.restrained();
    }

    /** Who carries {@code target}, or {@code null}. */
    public @Nullable UUID carrierOf(UUID target) {
        Ride ride = rides.get(target);
        return ride == null ? null : ride.carrier();
    }

    /** Whether {@code carrier} restrains somebody with the tool {@code toolId}. */
    public boolean restrains(UUID carrier, String toolId) {
        for (UUID target : riders(carrier)) {
            Ride ride = rides.get(target);
            if (ride != null && ride.restrained() && toolId.equals(ride.toolId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Teleports {@code mover} with its riders. A mover that is itself carried is let go first.
     *
     * @return whether the mover arrived
     */
    public boolean teleport(Player mover, Location destination, PlayerTeleportEvent.TeleportCause cause) {
        let(mover.getUniqueId());
        List<Entity> carried = new ArrayList<>();
        for (UUID target : riders(mover.getUniqueId())) {
            Ride ride = rides.get(target);
            if (ride != null) {
                carried.add(ride.target());
            }
        }
        if (carried.isEmpty()) {
            return mover.teleport(destination, cause);
        }
        // Riders come off for the move and are seated again at the destination.
        for (Entity rider : carried) {
            moving.add(rider.getUniqueId());
            try {
                mover.removePassenger(rider);
            } finally {
                moving.remove(rider.getUniqueId());
            }
        }
        teleporting.add(mover.getUniqueId());
        carried.forEach(rider -> teleporting.add(rider.getUniqueId()));
        try {
            boolean moved = mover.teleport(destination, cause);
            for (Entity rider : carried) {
                if (!moved) {
                    reseat(mover, rider);
                    continue;
                }
                if (rider.teleport(destination, cause)) {
                    reseat(mover, rider);
                } else {
                    let(rider.getUniqueId());
                }
            }
            return moved;
        } finally {
            teleporting.remove(mover.getUniqueId());
            carried.forEach(rider -> teleporting.remove(rider.getUniqueId()));
        }
    }

    private void reseat(Player mover, Entity rider) {
        moving.add(rider.getUniqueId());
        try {
            if (!mover.addPassenger(rider)) {
                let(rider.getUniqueId());
            }
        } finally {
            moving.remove(rider.getUniqueId());
        }
    }

    private void restraintsChanged(UUID carrier) {
        for (RideListener listener : listeners) {
            listener.restraintsChanged(carrier);
        }
    }

    /** Restrained players stay seated; anyone else getting off ends the ride. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        UUID id = event.getEntity().getUniqueId();
        Ride ride = rides.get(id);
        if (ride == null || moving.contains(id)) {
            return;
        }
        if (ride.restrained()) {
            event.setCancelled(true);
            return;
        }
        let(id);
    }

    /** A quitting player leaves every ride, as carrier and as rider. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        endAll(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        endAll(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (teleporting.contains(event.getPlayer().getUniqueId())) {
            return;
        }
        endAll(event.getPlayer().getUniqueId());
    }

    private void endAll(UUID playerId) {
        let(playerId);
        for (UUID target : riders(playerId)) {
            let(target);
        }
    }
}
