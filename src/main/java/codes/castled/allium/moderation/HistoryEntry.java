/*
 * Holds one past moderation entry with a numeric id. Target name, actor and reason are normalized
 * on construction like the live records.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record HistoryEntry(long id, UUID playerUuid, String targetName, String actorName, String reason, long createdAt) {
    public HistoryEntry {
        targetName = ModerationRepository.playerName(playerUuid, targetName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
    }
}
