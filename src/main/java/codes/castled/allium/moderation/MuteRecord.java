/*
 * Holds one mute and owns normalizeReason, which the other moderation records share. The
 * constructor normalizes inline: a null UUID throws, a blank player name falls back to the UUID
 * text, and a blank actor becomes "Console". A null expiresAt means the mute is permanent.
 */
package codes.castled.allium.moderation;

import java.util.Objects;
import java.util.UUID;

public record MuteRecord(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        Long expiresAt
) {
    public static final String DEFAULT_REASON = "No reason specified.";
    public static final int MAX_REASON_LENGTH = 256;

    public MuteRecord(
            UUID playerUuid,
            String playerName,
            String actorName,
            String reason,
            long createdAt,
            Long expiresAt
    ) {
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.playerName = playerName == null || playerName.isBlank()
                ? playerUuid.toString()
                : playerName.trim();
        this.actorName = actorName == null || actorName.isBlank() ? "Console" : actorName.trim();
        this.reason = normalizeReason(reason);
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public static String normalizeReason(String reason) {
        // Null or blank input gives DEFAULT_REASON. Otherwise the reason is trimmed and cut to 256
        // UTF-16 units, so a 300-character reason keeps its first 256.
        if (reason == null || reason.isBlank()) {
            return DEFAULT_REASON;
        }
        String trimmed = reason.trim();
        return trimmed.length() <= MAX_REASON_LENGTH ? trimmed : trimmed.substring(0, MAX_REASON_LENGTH);
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isExpired(long now) {
        // Expiry is inclusive: with expiresAt 10000, isExpired(10000) is true.
        return expiresAt != null && now >= expiresAt;
    }

    public long remainingMillis(long now) {
        // Permanent mutes report Long.MAX_VALUE. With expiresAt 10000 and now 12000, the result is
        // 0 rather than a negative number.
        return expiresAt == null ? Long.MAX_VALUE : Math.max(0, expiresAt - now);
    }

    public String formattedRemaining(long now) {
        return expiresAt == null ? "permanent" : DurationParser.formatRemaining(remainingMillis(now));
    }
}
