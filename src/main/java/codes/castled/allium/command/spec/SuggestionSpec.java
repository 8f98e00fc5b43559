/*
 * Describes where one argument's tab-completion values come from: a source kind, a list of literal
 * strings whose meaning depends on that source, and an optional permission that
 * CommandSpec.complete checks before it offers anything. The static factories build the
 * combinations used for common argument kinds.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record SuggestionSpec(
        SuggestionSource source,
        List<String> literals,
        String requiredPermission
) {

    public static final List<String> DEFAULT_GAMEMODES = List.of(
            "survival", "creative", "adventure", "spectator"
    );

    /**
     * The literals are copied into an immutable list, and null becomes empty. A null or empty
     * requiredPermission means no check.
     */
    public SuggestionSpec(SuggestionSource source, List<String> literals, String requiredPermission) {
        Objects.requireNonNull(source, "source");
        literals = literals == null ? List.of() : List.copyOf(literals);
        this.source = source;
        this.literals = literals;
        this.requiredPermission = requiredPermission;
    }

    public static SuggestionSpec none() {
        return new SuggestionSpec(SuggestionSource.NONE, List.of(), null);
    }

    public static SuggestionSpec onlinePlayers(String permission) {
        return new SuggestionSpec(SuggestionSource.ONLINE_PLAYERS, List.of(), permission);
    }

    public static SuggestionSpec knownPlayers(String permission) {
        return new SuggestionSpec(SuggestionSource.KNOWN_PLAYERS, List.of(), permission);
    }

    /**
     * The see-all permissions are stored as literals, with nulls and empty strings removed. If
     * none remain, completion always falls back to visible online players.
     */
    public static SuggestionSpec knownOrOnlinePlayers(String permission, String... seeAllPermissions) {
        List<String> permissions = new ArrayList<>();
        if (seeAllPermissions != null) {
            for (String value : seeAllPermissions) {
                if (value != null && !value.isEmpty()) {
                    permissions.add(value);
                }
            }
        }
        return new SuggestionSpec(SuggestionSource.KNOWN_OR_ONLINE_PLAYERS, List.copyOf(permissions), permission);
    }

    /**
     * Both mail sources always require "allium.mail".
     */
    public static SuggestionSpec mailIds(boolean claim) {
        return new SuggestionSpec(claim ? SuggestionSource.MAIL_CLAIM_IDS : SuggestionSource.MAIL_DELETE_IDS,
                List.of(), "allium.mail");
    }

    public static SuggestionSpec kitNames(boolean allKits) {
        return new SuggestionSpec(allKits ? SuggestionSource.ALL_KIT_NAMES : SuggestionSource.KIT_NAMES, List.of(), null);
    }

    /**
     * Each of these modes is further limited in completion by its own per-mode permission.
     */
    public static SuggestionSpec gamemodes() {
        return new SuggestionSpec(SuggestionSource.GAMEMODES, DEFAULT_GAMEMODES, null);
    }

    public static SuggestionSpec literals(List<String> values, String permission) {
        return new SuggestionSpec(SuggestionSource.LITERAL_LIST, values, permission);
    }
}
