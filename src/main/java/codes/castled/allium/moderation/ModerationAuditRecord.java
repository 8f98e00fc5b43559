/*
 * An audit entry needs a non-null action and actor, and a null for either throws
 * NullPointerException. A missing detail is stored as an empty string.
 */
package codes.castled.allium.moderation;

import java.util.Objects;
import java.util.UUID;

/** Immutable moderation audit entry. */
public record ModerationAuditRecord(
        long id,
        long createdAt,
        String action,
        String actorName,
        UUID targetUuid,
        String targetName,
        String detail
) {
    public ModerationAuditRecord {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(actorName, "actorName");
        detail = detail == null ? "" : detail;
    }
}
