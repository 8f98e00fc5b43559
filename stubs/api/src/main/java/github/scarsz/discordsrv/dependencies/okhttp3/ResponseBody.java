// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.ResponseBody (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

// A response's content, readable until it is closed.
public final class ResponseBody implements Closeable {
    private final MediaType contentType;
    private final byte[] content;
    private volatile boolean closed;

    private ResponseBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static ResponseBody create(MediaType contentType, byte[] content) { return new ResponseBody(contentType, content.clone()); }

    public String string() {
        if (closed) throw new IllegalStateException("closed");
        return new String(content, contentType == null ? StandardCharsets.UTF_8 : contentType.charset());
    }

    @Override public void close() { closed = true; }
}
