/*
 * The Minecraft version the server reports, reduced to what the item library needs: whether raw
 * item data is written as data components (1.20.5 and newer, including the year-numbered releases
 * such as 26.1) or as legacy NBT. parse reads the leading "major.minor[.patch]" of a Bukkit version
 * string such as "1.21.4-R0.1-SNAPSHOT" and ignores the rest. Text without such a prefix gives an
 * unknown version, which is treated as modern, since this runtime only runs on 1.20 and newer.
 */
package codes.castled.allium.item.library;

import org.jetbrains.annotations.Nullable;

/** The server's Minecraft version as seen by the item library. */
public final class ServerVersion {
    private final codes.castled.allium.ServerVersion version;

    private ServerVersion(codes.castled.allium.ServerVersion version) {
        this.version = version;
    }

    /** Never throws: null or unreadable text gives an unknown version. */
    public static ServerVersion parse(@Nullable String text) {
        return new ServerVersion(codes.castled.allium.ServerVersion.parse(text == null ? null : text.trim()));
    }

    /** True when the version could not be read. */
    public boolean isUnknown() {
        return version.major == 0;
    }

    /**
     * Data components replaced item NBT in 1.20.5. Every release after 1.x, such as 26.1, has
     * them too, and an unknown version is assumed to.
     */
    public boolean hasDataComponents() {
        return isUnknown() || version.isAtLeast(1, 20, 5);
    }

    /** "1.21.4", "1.21" for a zero patch, or the raw text ("unknown" when empty) if unreadable. */
    @Override
    public String toString() {
        if (isUnknown()) return version.raw.isEmpty() ? "unknown" : version.raw;
        return version.patch == 0 ? version.major + "." + version.minor : version.major + "." + version.minor + "." + version.patch;
    }
}
