/*
 * The Minecraft version the server reports, reduced to what the item library needs: whether raw
 * item data is written as data components (1.20.5 and newer, including the year-numbered releases
 * such as 26.1) or as legacy NBT. parse reads the leading "major.minor[.patch]" of a Bukkit version
 * string such as "1.21.4-R0.1-SNAPSHOT" and ignores the rest. Text without such a prefix gives an
 * unknown version, which is treated as modern, since this runtime only runs on 1.20 and newer.
 */
package codes.castled.allium.item.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** The server's Minecraft version as seen by the item library. */
public final class ServerVersion {
    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d{1,4})\\.(\\d{1,4})(?:\\.(\\d{1,4}))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final String raw;

    private ServerVersion(int major, int minor, int patch, String raw) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.raw = raw;
    }

    /** Never throws: null or unreadable text gives an unknown version. */
    public static ServerVersion parse(@Nullable String text) {
        String raw = text == null ? "" : text.trim();
        Matcher matcher = VERSION.matcher(raw);
        if (!matcher.find()) return new ServerVersion(0, 0, 0, raw);
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        return new ServerVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), patch, raw);
    }

    /** True when the version could not be read. */
    public boolean isUnknown() {
        return major == 0;
    }

    /**
     * Data components replaced item NBT in 1.20.5. Every release after 1.x, such as 26.1, has
     * them too, and an unknown version is assumed to.
     */
    public boolean hasDataComponents() {
        if (isUnknown() || major > 1) return true;
        if (minor != 20) return minor > 20;
        return patch >= 5;
    }

    /** "1.21.4", "1.21" for a zero patch, or the raw text ("unknown" when empty) if unreadable. */
    @Override
    public String toString() {
        if (isUnknown()) return raw.isEmpty() ? "unknown" : raw;
        return patch == 0 ? major + "." + minor : major + "." + minor + "." + patch;
    }
}
