/*
 * Immutable record of one kit delivery that checks its fields on construction: the kit name passes
 * KitNames.validate and is stored as returned, the ids, claim owner and payload must be non-null,
 * itemCount must be at least 1 and cooldownMillis must be non-negative. The two flags and
 * createdAt are stored without checks.
 */
package codes.castled.allium.kit;

import java.util.Objects;
import java.util.UUID;

/**
 * One kit delivery: the player, the kit, its claim data and item payload, and the kit's cooldown
 * and one-time settings.
 *
 * @param id             the record id
 * @param playerUuid     the receiving player
 * @param kitName        the kit name
 * @param claimToken     the claim token
 * @param claimOwner     the claim owner
 * @param itemsPayload   the serialized items
 * @param itemCount      the number of items, at least 1
 * @param cooldownMillis the kit's cooldown in ms, not negative
 * @param oneTime        the kit's one-time flag
 * @param bypassCooldown whether the delivery skips the cooldown
 * @param createdAt      creation time
 */
public record KitDeliveryRecord(
        UUID id,
        UUID playerUuid,
        String kitName,
        UUID claimToken,
        String claimOwner,
        String itemsPayload,
        int itemCount,
        long cooldownMillis,
        boolean oneTime,
        boolean bypassCooldown,
        long createdAt) {

    public KitDeliveryRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(playerUuid, "playerUuid");
        // The same grammar check as for kit definitions, so a record always names a kit that
        // follows the kit file rules.
        kitName = KitNames.validate(kitName);
        Objects.requireNonNull(claimToken, "claimToken");
        Objects.requireNonNull(claimOwner, "claimOwner");
        Objects.requireNonNull(itemsPayload, "itemsPayload");
        // Only the count is checked; it is not compared against the payload's content.
        if (itemCount < 1) {
            throw new IllegalArgumentException("itemCount must be >= 1");
        }
        if (cooldownMillis < 0) {
            throw new IllegalArgumentException("cooldownMillis must be >= 0");
        }
    }
}
