/*
 * Holds the message keys one command family uses for denials and for domain outcomes. The
 * constructor requires all five denial keys and stores an immutable copy of the outcome map, and
 * ofOutcomes fills the denial keys with the shared defaults.
 */
package codes.castled.allium.command.spec;

import java.util.Map;
import java.util.Objects;

/**
 * Per-family i18n keys a {@link CommandSpec} supplies so the shared framework
 * can render denial messages without hardcoding any command-specific wording.
 *
 * <p>{@link #outcomeKeys()} maps a handler's domain result enum constant name
 * to the message key for that outcome.
 */
public record CommandMessageKeys(
        String noPermissionKey,
        String invalidArgsKey,
        String playerNotFoundKey,
        String playerOnlyKey,
        String moduleDisabledKey,
        Map<String, String> outcomeKeys) {

    /** The shared default keys used by {@link #ofOutcomes(Map)}. */
    public static final String DEFAULT_NO_PERMISSION_KEY = "error.no-permission";
    public static final String DEFAULT_INVALID_ARGS_KEY = "error.invalid-args";
    public static final String DEFAULT_PLAYER_NOT_FOUND_KEY = "error.player-not-found";
    public static final String DEFAULT_PLAYER_ONLY_KEY = "error.player-only";
    public static final String DEFAULT_MODULE_DISABLED_KEY = "error.module-disabled";

    public CommandMessageKeys {
        Objects.requireNonNull(noPermissionKey, "noPermissionKey");
        Objects.requireNonNull(invalidArgsKey, "invalidArgsKey");
        Objects.requireNonNull(playerNotFoundKey, "playerNotFoundKey");
        Objects.requireNonNull(playerOnlyKey, "playerOnlyKey");
        Objects.requireNonNull(moduleDisabledKey, "moduleDisabledKey");
        // A null map becomes empty. Map.copyOf rejects null keys or values, and later changes to
        // the caller's map do not show through.
        outcomeKeys = outcomeKeys == null ? Map.of() : Map.copyOf(outcomeKeys);
    }

    /** A set using the plugin-wide default keys, with one outcome→key override map. */
    public static CommandMessageKeys ofOutcomes(Map<String, String> outcomeKeys) {
        return new CommandMessageKeys(
                DEFAULT_NO_PERMISSION_KEY,
                DEFAULT_INVALID_ARGS_KEY,
                DEFAULT_PLAYER_NOT_FOUND_KEY,
                DEFAULT_PLAYER_ONLY_KEY,
                DEFAULT_MODULE_DISABLED_KEY,
                outcomeKeys);
    }

    /**
     * The message key for the handler domain outcome (an enum constant name),
     * or {@code null} when the family defines none.
     */
    public String outcomeKey(String outcome) {
        // Outcome names are matched exactly, so case must agree with the enum constant name.
        return outcomeKeys.get(outcome);
    }
}
