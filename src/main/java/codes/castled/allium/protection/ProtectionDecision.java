/*
 * Records whether an action is allowed, with a required source name and an optional message for
 * the player.
 */
package codes.castled.allium.protection;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public record ProtectionDecision(boolean allowed, String source, @Nullable String message) {
    public ProtectionDecision {
        Objects.requireNonNull(source, "source");
    }

    public static ProtectionDecision allow() {
        // An allow always carries source "none" and no message.
        return new ProtectionDecision(true, "none", null);
    }

    public static ProtectionDecision deny(String source, @Nullable String message) {
        return new ProtectionDecision(false, source, message);
    }
}
