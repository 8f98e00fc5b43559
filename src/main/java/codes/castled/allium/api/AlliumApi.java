/*
 * The service Allium registers with the server's ServicesManager. An addon looks it up, checks
 * the API version and connects from its onEnable; the connection is its whole view of Allium.
 */
package codes.castled.allium.api;

import org.bukkit.plugin.Plugin;

public interface AlliumApi {

    /** The API version this Allium provides. */
    ApiVersion version();

    /**
     * Connects an enabled addon whose declared allium-api range contains {@link #version()}.
     * Repeated calls from the same enabled addon return the same connection.
     *
     * @throws AddonRefusedException when the addon declares no range, a range that does not match,
     *                               bundles the API itself, or is not enabled
     */
    AddonConnection connect(Plugin addon);
}
