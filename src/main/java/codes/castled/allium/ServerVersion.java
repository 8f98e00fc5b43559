/*
 * The Minecraft version a server reports, parsed from its Bukkit version string such as
 * "1.21.4-R0.1-SNAPSHOT", "1.16.5-R0.1-SNAPSHOT" or "26.1-R0.1-SNAPSHOT". A string without a leading
 * number pair parses to major 0, which callers treat as unknown. AlliumBootstrap asks it which
 * runtime may run; the legacy runtime asks it for pre-1.13 behaviour.
 */
package codes.castled.allium;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsed server version with the era checks the runtimes need. */
public final class ServerVersion {

    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /** The string as the server reported it, empty when it reported none. */
    public final String raw;
    public final int major;
    public final int minor;
    public final int patch;

    private ServerVersion(String raw, int major, int minor, int patch) {
        this.raw = raw;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static ServerVersion parse(String raw) {
        String text = raw == null ? "" : raw;
        Matcher matcher = VERSION.matcher(text);
        if (!matcher.find()) {
            return new ServerVersion(text, 0, 0, 0);
        }
        try {
            int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
            return new ServerVersion(text, Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), patch);
        } catch (NumberFormatException overflow) {
            return new ServerVersion(text, 0, 0, 0);
        }
    }

    /** The feature release of the running Java, e.g. 21. */
    public static int currentJavaMajor() {
        return Runtime.version().feature();
    }

    public boolean isAtLeast(int major, int minor, int patch) {
        if (this.major != major) {
            return this.major > major;
        }
        if (this.minor != minor) {
            return this.minor > minor;
        }
        return this.patch >= patch;
    }

    /** Minecraft 1.12.2 and newer; an unparsed version is not supported. */
    public boolean isSupported() {
        return isAtLeast(1, 12, 2);
    }

    /** The modern runtime needs Minecraft 1.20 or newer on Java 17 or newer. */
    public boolean supportsModernRuntime(int javaMajor) {
        return isAtLeast(1, 20, 0) && javaMajor >= 17;
    }

    @Override
    public String toString() {
        return major > 0 ? major + "." + minor + "." + patch : raw;
    }
}
