/*
 * A named saved location with a revision number; the name is normalized and validated on
 * construction, and revisions start at 1.
 */
package codes.castled.allium.travel;

import codes.castled.allium.teleport.SavedLocation;

import java.util.Objects;

public record StoredDestination(String name, SavedLocation location, long revision) {
    public StoredDestination {
        name = TravelNames.normalize(name);
        Objects.requireNonNull(location, "location");
        if (revision < 1) throw new IllegalArgumentException("revision must be positive");
    }
}
