/*
 * Holds a sound id and an optional volume and pitch for one message. The compact constructor
 * rejects a null or blank id with IllegalArgumentException and stores it trimmed, so every
 * instance carries a non-empty id.
 */
package codes.castled.allium.message;

import org.jetbrains.annotations.Nullable;

/**
 * A resolved, immutable sound spec for a message: the sound identifier plus
 * its optional playback tuning.
 *
 * <p>Produced by {@link LanguageManager#getSound(Messages)} after parsing
 * locale YAML. Only the identifier is mandatory; volume and pitch may each be
 * {@code null} to fall through to the configured default.
 *
 * <p>Consumed by {@link MessageManager}'s sound hooks, which scale the spec's
 * volume by the player's {@code message_sound} preference level before
 * playback: a level of {@code 0.0} means that player hears no sound at all,
 * regardless of this spec's own volume.
 *
 * @param soundId the sound identifier: a vanilla {@code Sound} enum name
 *                (e.g. {@code "ENTITY_EXPERIENCE_ORB_PICKUP"}) or a full
 *                resource id (e.g. {@code "minecraft:entity.experience_orb.pickup"}).
 *                The playback path picks enum vs. id form by whether the value contains
 *                {@code :} or {@code .}.
 * @param volume  playback volume, or {@code null} for the configured default
 * @param pitch   playback pitch, or {@code null} for the configured default
 */
public record MessageSoundSpec(String soundId, @Nullable Double volume, @Nullable Double pitch) {

    public MessageSoundSpec {
        // Trimming matters because MessageManager picks id versus enum playback by looking for ':'
        // or '.' in the id. Callers outside LanguageEntry therefore also get a trimmed id.
        if (soundId == null || soundId.isBlank()) {
            throw new IllegalArgumentException("soundId must not be null or blank");
        }
        soundId = soundId.trim();
    }
}
