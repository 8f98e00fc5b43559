/*
 * Pluggable mute lookup: only isMuted must be supplied, and the defaults report the state as
 * always ready, no record and the wall-clock time.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.moderation.MuteRecord;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface MuteSource {
    MuteSource NONE = playerId -> false;

    boolean isMuted(UUID playerId);

    default boolean isMuteStateReady(UUID playerId) {
        return true;
    }

    default Optional<MuteRecord> activeMute(UUID playerId) {
        return Optional.empty();
    }

    default long nowMillis() {
        return System.currentTimeMillis();
    }
}
