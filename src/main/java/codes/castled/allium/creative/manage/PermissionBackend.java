/*
 * Defines what each permission plugin bridge provides, so CreativeAccess can read and write
 * delegations without knowing which plugin is installed. Reads and writes return futures, so a
 * backend may complete them later. write and holds have defaults, so an implementation only needs
 * writeNode for changes, and holds answers null unless overridden.
 */
package codes.castled.allium.creative.manage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Where delegation state lives.
 *
 * <p>The GUI is written against this rather than against any one plugin, because what can be
 * done depends on what is installed: LuckPerms can tell which nodes are written on a holder,
 * while plain Vault only knows whether a permission is granted.
 */
public interface PermissionBackend {

    /** What to show the operator. */
    String name();

    /** Whether changes are possible at all. */
    boolean canWrite();

    /**
     * Whether the backend can tell what is written directly on a holder, as opposed to only
     * whether a permission check passes.
     */
    boolean knowsSetNodes();

    /** Groups that the backend knows about, for browsing. */
    List<String> groups();

    /** Resolves a group as typed into its canonical name, or {@code null} if there is none. */
    String group(String name);

    /** Reads the delegation state of a holder. */
    CompletableFuture<Map<CreativeFlag, FlagValue>> read(CreativeHolder holder);

    /** Grants or removes a delegation. */
    default CompletableFuture<Void> write(CreativeHolder holder, CreativeFlag flag, boolean grant, Actor actor) {
        // Only the flag's node is passed on, so a backend's writeNode handles both flag changes
        // and arbitrary nodes.
        return writeNode(holder, flag.node(), grant, actor);
    }

    /**
     * Grants or removes an arbitrary node.
     *
     * @param actor whoever is making the change
     */
    CompletableFuture<Void> writeNode(CreativeHolder holder, String node, boolean grant, Actor actor);

    /** Whether the holder is given the node by a known node, or {@code null} if this cannot tell. */
    default Boolean holds(CreativeHolder holder, String node) {
        // LuckPermsBackend overrides this. VaultBackend and CreativeAccess.ReadOnly inherit the
        // null.
        return null;
    }

    /**
     * Whoever is making a change.
     *
     * @param uuid the player's UUID, or {@code null} for a sender that is not a player
     * @param name the sender's name
     */
    record Actor(UUID uuid, String name) {}
}
