// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.OkHttpClient (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletionException;

// Carries out calls over HTTP with the JDK client.
public class OkHttpClient {
    private final HttpClient http = HttpClient.newHttpClient();

    public Call newCall(Request request) { return new RealCall(request); }

    private final class RealCall implements Call {
        private final Request request;

        RealCall(Request request) { this.request = request; }

        /**
         * Unlike OkHttp, this stub lets a call be enqueued again without an error.
         */
        @Override public void enqueue(Callback callback) {
            RequestBody body = request.body();
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.url())).method(request.method(),
                    body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.content()));
            if (body != null && body.contentType() != null) builder.header("Content-Type", body.contentType().toString());
            http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).whenComplete((reply, error) -> {
                if (error != null) {
                    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    callback.onFailure(this, cause instanceof IOException io ? io : new IOException(cause));
                    return;
                }
                MediaType type = MediaType.parse(reply.headers().firstValue("Content-Type").orElse(""));
                try {
                    callback.onResponse(this, new Response(request, reply.statusCode(), ResponseBody.create(type, reply.body())));
                } catch (IOException e) {
                    // Unlike OkHttp, which logs an IOException thrown by onResponse, this stub
                    // passes it to onFailure.
                    callback.onFailure(this, e);
                }
            });
        }
    }
}
