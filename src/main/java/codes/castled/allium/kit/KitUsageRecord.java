/*
 * Holds one player's claim history for one kit; the compact constructor rejects a null player and
 * passes the kit name through KitNames.validate.
 */
package codes.castled.allium.kit;

import java.util.Objects;
import java.util.UUID;

/**
 * A player's claim history for one kit. {@code oneTimeClaimed} is sticky once set.
 */
public record KitUsageRecord(UUID playerUuid, String kitName, long lastClaimedAt, long claimCount,
                             boolean oneTimeClaimed) {
    public KitUsageRecord {
        Objects.requireNonNull(playerUuid, "playerUuid");
        kitName = KitNames.validate(kitName);
    }
}
