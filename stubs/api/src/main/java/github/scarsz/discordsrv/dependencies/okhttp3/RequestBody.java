// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.RequestBody (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.nio.charset.StandardCharsets;

public final class RequestBody {
    private final MediaType contentType;
    private final byte[] content;

    private RequestBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    // A body of the text, encoded in the type's charset (UTF-8 by default).
    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(contentType, content.getBytes(contentType == null ? StandardCharsets.UTF_8 : contentType.charset()));
    }

    MediaType contentType() { return contentType; }

    byte[] content() { return content.clone(); }
}
