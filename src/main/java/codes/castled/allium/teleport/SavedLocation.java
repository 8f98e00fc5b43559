/*
 * A stored position that does not hold a live World: the world's UUID, the name it had when saved
 * (used for display and as a fallback when the UUID no longer resolves), the coordinates and the
 * view angles. Equality is the record's field-by-field comparison, which repositories and the
 * legacy importer use to tell an unchanged location from a different one.
 */
package codes.castled.allium.teleport;

import java.util.Objects;
import java.util.UUID;

/** A world-independent snapshot of a location, as persisted in the locations table. */
public record SavedLocation(UUID worldId, String worldName, double x, double y, double z,
                            float yaw, float pitch) {

    public SavedLocation {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
    }
}
