// Stand-in for the Paper server's vehicles and passengers: who rides what, for players and other entities alike.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Entity;

final class Rides {
    private Rides() {}

    private static Map<UUID, UUID> map(StandInServer s) { return s.vehicles; }

    /** Mounts rider on vehicle (a rider leaves its former vehicle); no loops, nothing dead. */
    static boolean add(StandInServer s, Entity vehicle, Entity rider) {
        if (rider == null || rider.equals(vehicle) || !vehicle.isValid() && !(vehicle instanceof org.bukkit.entity.Player) || rider.isDead()) return false;
        for (Entity v = vehicle; v != null; v = vehicle(s, v.getUniqueId())) if (v.equals(rider)) return false;
        if (vehicle.getUniqueId().equals(map(s).get(rider.getUniqueId()))) return false;
        map(s).put(rider.getUniqueId(), vehicle.getUniqueId());
        return true;
    }
    static boolean remove(StandInServer s, Entity vehicle, Entity rider) { return vehicle.getUniqueId().equals(map(s).get(rider.getUniqueId())) && leave(s, rider.getUniqueId()); }
    static List<Entity> passengers(StandInServer s, UUID vehicle) {
        List<Entity> l = new ArrayList<>();
        for (var e : map(s).entrySet()) if (e.getValue().equals(vehicle)) { Entity r = s.entity(e.getKey()); if (r != null) l.add(r); }
        return l;
    }
    static Entity vehicle(StandInServer s, UUID rider) { UUID v = map(s).get(rider); return v == null ? null : s.entity(v); }
    /** A rider gets off (EntityDismountEvent first, which can keep it on). */
    static boolean leave(StandInServer s, UUID rider) { return leave(s, rider, false); }
    private static boolean leave(StandInServer s, UUID rider, boolean must) {
        UUID v = map(s).get(rider);
        if (v == null) return false;
        Entity who = s.entity(rider), from = s.entity(v);
        if (who != null && from != null && s.api.isPrimaryThread()) {
            var e = new org.bukkit.event.entity.EntityDismountEvent(who, from);
            s.plugins.callEvent(e);
            if (e.isCancelled() && !must) return false;
        }
        return map(s).remove(rider) != null;
    }
    static boolean eject(StandInServer s, UUID vehicle) { return eject(s, vehicle, false); }
    private static boolean eject(StandInServer s, UUID vehicle, boolean must) {
        boolean any = false;
        for (var e : List.copyOf(map(s).entrySet())) if (e.getValue().equals(vehicle)) any |= leave(s, e.getKey(), must);
        return any;
    }
    /** Everything about an entity that leaves the world (quit, death, removal): off its vehicle, its riders off it. */
    static void forget(StandInServer s, UUID id) { leave(s, id, true); eject(s, id, true); }
}
