/*
 * Places a player in a named jail, recording where to send them back to and an optional expiry.
 * The compact constructor normalizes names and reason and passes the jail name and return location
 * to ModerationRepository checks.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.teleport.SavedLocation;

import java.util.UUID;

public record JailAssignment(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        String jailName,
        SavedLocation returnLocation,
        Long expiresAt
) {
    public JailAssignment {
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
        jailName = ModerationRepository.jailName(jailName);
        ModerationRepository.validateLocation(returnLocation);
    }

    public JailAssignment(
            UUID playerUuid,
            String playerName,
            String actorName,
            String reason,
            long createdAt,
            String jailName,
            SavedLocation returnLocation
    ) {
        // The shorter form stores a null expiry, so isPermanent is true and isExpired is always
        // false.
        this(playerUuid, playerName, actorName, reason, createdAt, jailName, returnLocation, null);
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isExpired(long now) {
        // Expiry is inclusive: expiresAt 5000 counts as expired at 5000.
        return expiresAt != null && now >= expiresAt;
    }

    public String formattedRemaining(long now) {
        // Time past expiry is clamped to zero. An open-ended stay reads "indefinite", where
        // MuteRecord says "permanent".
        return expiresAt == null ? "indefinite" : DurationParser.formatRemaining(Math.max(0, expiresAt - now));
    }
}
