// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.MediaType (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A content type such as application/json; charset=utf-8.
public final class MediaType {
    private static final Pattern TYPE = Pattern.compile("\\s*([\\w!#$&^.+-]+)/([\\w!#$&^.+-]+)\\s*(;.*)?");
    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset\\s*=\\s*\"?([\\w.:-]+)\"?");
    private final String mediaType;
    private final String charset;

    private MediaType(String mediaType, String charset) {
        this.mediaType = mediaType;
        this.charset = charset;
    }

    // The parsed type, or null when the text is not a media type.
    public static MediaType parse(String text) {
        Matcher matcher = text == null ? null : TYPE.matcher(text);
        if (matcher == null || !matcher.matches()) return null;
        Matcher charset = CHARSET.matcher(matcher.group(3) == null ? "" : matcher.group(3));
        return new MediaType(text.trim(), charset.find() ? charset.group(1).toLowerCase(Locale.ROOT) : null);
    }

    // The declared charset, or the fallback when none is declared.
    Charset charset(Charset fallback) { return charset == null ? fallback : Charset.forName(charset); }

    Charset charset() { return charset(StandardCharsets.UTF_8); }

    @Override public String toString() { return mediaType; }
}
