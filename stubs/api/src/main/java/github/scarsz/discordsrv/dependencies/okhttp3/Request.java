// Stand-in for github.scarsz.discordsrv.dependencies.okhttp3.Request (OkHttp bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.okhttp3;

public final class Request {
    private final String url;
    private final String method;
    private final RequestBody body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
    }

    String url() { return url; }

    String method() { return method; }

    RequestBody body() { return body; }

    @Override public String toString() { return "Request{method=" + method + ", url=" + url + "}"; }

    public static class Builder {
        private String url;
        private String method = "GET";
        private RequestBody body;

        /**
         * Only the scheme is checked; OkHttp parses the full URL, ws: and wss: included.
         */
        public Builder url(String url) {
            if (url == null || !(url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)))
                throw new IllegalArgumentException("unexpected url: " + url);
            this.url = url;
            return this;
        }

        /**
         * OkHttp rejects a null POST body; this stub accepts it.
         */
        public Builder post(RequestBody body) { return method("POST", body); }

        public Builder delete() { return method("DELETE", null); }

        private Builder method(String method, RequestBody body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public Request build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }
    }
}
