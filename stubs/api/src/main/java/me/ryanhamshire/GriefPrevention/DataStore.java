// Stand-in for me.ryanhamshire.GriefPrevention.DataStore (GriefPrevention), written from the plug-in's calls.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    public void addClaim(Claim claim) { claims.add(claim); }

    // The claim covering the location: the cached claim when it still covers it, else the first added one.
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (cachedClaim != null && cachedClaim.contains(location, ignoreHeight, false)) return cachedClaim;
        for (Claim claim : claims) if (claim.contains(location, ignoreHeight, false)) return claim;
        return null;
    }
}
