/*
 * Builds the reply lines of the small utility commands (version, ping, coordinates) as already
 * coloured text, with section-sign colour codes, so any runtime can hand them straight to a
 * sender. Each method only joins its arguments into one line and touches no server state.
 */
package codes.castled.allium.portable;

/** Coloured reply lines for /allium version, /ping and /coords. */
public final class UtilityMessages {

    private UtilityMessages() {
    }

    /**
     * "Allium v1.0 on Paper (Minecraft 1.16.5-R0.1-SNAPSHOT)", with the version in white and the
     * rest in grey.
     */
    public static String version(String pluginVersion, String platform, String minecraftVersion) {
        return "\u00a77Running Allium \u00a7fv" + pluginVersion + "\u00a77 on \u00a7f" + platform
                + "\u00a77 (Minecraft \u00a7f" + minecraftVersion + "\u00a77).";
    }

    /** "Steve's ping: 42ms". */
    public static String ping(String player, int millis) {
        return "\u00a7f" + player + "\u00a77's ping: \u00a7f" + millis + "ms";
    }

    /** "Steve is in world at 10, 64, -5". */
    public static String coordinates(String player, int x, int y, int z, String world) {
        return "\u00a7f" + player + " \u00a77is in \u00a7f" + world + " \u00a77at \u00a7f"
                + x + ", " + y + ", " + z + "\u00a77.";
    }
}
