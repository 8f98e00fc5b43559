/*
 * Contract for sending localized notifications, plus the record describing one: a message key, a
 * placeholder map, an optional preformatted body and a sound.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.message.Messages;
import codes.castled.allium.text.FormattedText;

import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/** Delivers localized notifications with an optional message body. */
public interface NotificationService {
    /** Sends a notification to the given sender. */
    void send(CommandSender sender, Notification notification);

    /** Sound that accompanies a notification. */
    enum Sound { NONE, MESSAGE, SENT }

    /** Localized message with placeholders, an optional untrusted body and a sound. */
    record Notification(Messages message, Map<String, String> placeholders,
            @Nullable FormattedText body, Sound sound) {
        /**
         * message and sound must not be null, while body may be null.
         */
        public Notification {
            Objects.requireNonNull(message, "message");
            // Copying the map makes the record immutable; Map.copyOf also rejects a null map and
            // null keys or values.
            placeholders = Map.copyOf(placeholders);
            Objects.requireNonNull(sound, "sound");
        }

        @Override
        public @Nullable FormattedText body() {
            return body;
        }
    }
}
