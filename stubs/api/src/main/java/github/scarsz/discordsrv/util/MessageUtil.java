// Stand-in for github.scarsz.discordsrv.util.MessageUtil (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.util;

import java.util.regex.Pattern;

public final class MessageUtil {
    // A legacy colour or format code, written with either & or §.
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)[&§][0-9a-fk-orx]");

    private MessageUtil() {}

    public static String strip(String text) { return text == null ? null : LEGACY_CODE.matcher(text).replaceAll(""); }
}
