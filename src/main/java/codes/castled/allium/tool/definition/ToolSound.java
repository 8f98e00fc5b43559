/*
 * Holds one tool sound as a trimmed name plus volume and pitch. A name that is empty after
 * trimming marks the silent NONE value.
 */
package codes.castled.allium.tool.definition;

import java.util.Objects;

/**
 * A named sound a tool plays, with its volume and pitch. The sound name is trimmed.
 */
public record ToolSound(String sound, float volume, float pitch) {

    /** A sound that names nothing, so nothing is played. */
    public static final ToolSound NONE = new ToolSound("", 1.0F, 1.0F);

    public ToolSound(String sound, float volume, float pitch) {
        // A null name throws here, and a whitespace-only name trims to empty, so it counts as
        // none.
        this.sound = Objects.requireNonNull(sound, "sound").trim();
        this.volume = volume;
        this.pitch = pitch;
    }

    /** Whether this names no sound, so the tool should stay quiet. */
    public boolean isNone() {
        return this.sound.isEmpty();
    }
}
