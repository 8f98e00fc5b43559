// Stand-in for me.ryanhamshire.GriefPrevention.Claim (GriefPrevention), written from the plug-in's calls.
package me.ryanhamshire.GriefPrevention;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class Claim {
    private final Predicate<Location> area;
    private final Function<Player, ClaimPermission> trust;
    private Long id;

    // area: the locations the claim covers; trust: the highest permission a player holds in it, or null.
    public Claim(Predicate<Location> area, Function<Player, ClaimPermission> trust) {
        this.area = area;
        this.trust = trust;
    }

    public Claim(Long id, Predicate<Location> area, Function<Player, ClaimPermission> trust) {
        this(area, trust);
        this.id = id;
    }

    public Long getID() { return id; }

    public boolean contains(Location location, boolean ignoreHeight, boolean excludeSubdivisions) {
        return location != null && area.test(location);
    }

    // Null when the player holds the permission, otherwise a supplier of the denial text.
    public Supplier<String> checkPermission(Player player, ClaimPermission permission, Event event) {
        if (permission.isGrantedBy(trust.apply(player))) return null;
        String reason = "You don't have " + permission.name().toLowerCase(Locale.ROOT) + " permission in this claim.";
        return () -> reason;
    }
}
