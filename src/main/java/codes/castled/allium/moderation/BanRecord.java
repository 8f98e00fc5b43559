/*
 * Holds one ban. Names, reason and IP address pass through shared normalizers on construction, so
 * every instance stores their normalized forms. A null expiresAt means the ban is permanent.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record BanRecord(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        Long expiresAt,
        String ipAddress
) {
    public BanRecord(
            UUID playerUuid,
            String playerName,
            String actorName,
            String reason,
            long createdAt,
            Long expiresAt,
            String ipAddress
    ) {
        // Parameters are reassigned before the fields are set so that the normalized values are
        // stored. Reason shares MuteRecord's default text and 256-character cap.
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
        ipAddress = ModerationRepository.ipAddress(ipAddress);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.actorName = actorName;
        this.reason = reason;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.ipAddress = ipAddress;
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isExpired(long now) {
        // Expiry is inclusive: with expiresAt 5000, isExpired(5000) is true. A permanent ban never
        // expires.
        return expiresAt != null && now >= expiresAt;
    }
}
