/*
 * Supplies the live facts that shared tab completion needs: permission checks and lists of
 * candidate names. Every list method except visibleOnlinePlayers has a default, so an
 * implementation overrides only the kinds of names it supports.
 */
package codes.castled.allium.command.spec;

import java.util.List;

/**
 * Runtime facts needed by shared command completion.
 */
public interface CommandCompletionContext {
    boolean hasPermission(String permission);

    List<String> visibleOnlinePlayers();

    /**
     * Player names eligible as a command's <em>subject</em> argument. The
     * default returns the visible online players.
     */
    default List<String> knownPlayers(String prefix) {
        return visibleOnlinePlayers();
    }

    /**
     * These defaults return empty immutable lists, so a context without that feature offers no
     * completions instead of failing.
     */
    default List<String> mailIds(boolean claim) {
        return List.of();
    }

    default List<String> travelNames(boolean warp, String prefix) {
        return List.of();
    }

    default List<String> kitNames(boolean allKits, String prefix) {
        return List.of();
    }

    default List<String> jailNames(String prefix) {
        return List.of();
    }
}
