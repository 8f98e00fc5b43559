/*
 * One stored player-info row: the account, the last name it was seen with, and the first-join,
 * last-join and last-seen stamps in epoch milliseconds.
 */
package codes.castled.allium.info;

import java.util.Objects;
import java.util.UUID;

/** Durable first-join and last-seen facts for one account. */
public record PlayerInfoRecord(UUID uuid, String lastName, long firstJoin, long lastJoin, long lastSeen) {
    public PlayerInfoRecord {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lastName, "lastName");
    }
}
