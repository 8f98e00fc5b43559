/*
 * Holds one freeze, which has no expiry. Names and reason are normalized through the same helpers
 * as the other moderation records.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record FreezeRecord(UUID playerUuid, String playerName, String actorName, String reason, long createdAt) {
    public FreezeRecord {
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
    }
}
