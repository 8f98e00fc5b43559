// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.Response (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.Closeable;

public final class Response implements Closeable {
    private final Request request;
    private final int code;
    private final ResponseBody body;

    public Response(Request request, int code, ResponseBody body) {
        this.request = request;
        this.code = code;
        this.body = body;
    }

    public Request request() { return request; }

    public int code() { return code; }

    // True for a 2xx status code.
    public boolean isSuccessful() { return code >= 200 && code < 300; }

    public ResponseBody body() { return body; }

    @Override public void close() { if (body != null) body.close(); }
}
