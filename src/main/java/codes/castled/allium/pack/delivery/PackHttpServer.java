/*
 * Serves one resource-pack zip over the JDK's built-in HTTP server, at a fixed path and at
 * hash-versioned paths, and builds the URL that clients are sent to fetch it. The current
 * PackSource sits in an AtomicReference, so update can swap packs while the server runs. start and
 * stop are synchronized and keep the HttpServer and its bound port in step. Each request goes
 * through handle, which checks the path, the method, the requested hash and If-None-Match before
 * it writes the bytes.
 */
package codes.castled.allium.pack.delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public final class PackHttpServer {

    public static final String PACK_PATH = "/allium-core-pack.zip";
    private static final String VERSIONED_PREFIX = "/packs/";
    private static final String VERSIONED_SUFFIX = "/allium-core-pack.zip";
    /**
     * Passed to HttpServer.create as the listen backlog, the queue length for connections not yet
     * accepted.
     */
    private static final int BACKLOG = 32;

    private final String bindHost;
    private final int configuredPort;
    private final AtomicReference<PackSource> pack;
    /**
     * When null, the HttpServer uses its default executor; when set, stop shuts it down, so this
     * server owns it.
     */
    private final @Nullable ExecutorService executor;

    private HttpServer server;
    /**
     * Holds -1 while stopped; it is volatile so port() can read it without the lock.
     */
    private volatile int boundPort = -1;

    public PackHttpServer(String bindHost, int configuredPort, PackSource initialPack) {
        this(bindHost, configuredPort, initialPack, null);
    }

    public PackHttpServer(String bindHost, int configuredPort, PackSource initialPack, @Nullable ExecutorService executor) {
        this.bindHost = Objects.requireNonNull(bindHost, "bindHost");
        this.configuredPort = configuredPort;
        this.pack = new AtomicReference<>(Objects.requireNonNull(initialPack, "initialPack"));
        this.executor = executor;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        // A wildcard host binds all interfaces through the port-only address; any other host is
        // bound as given.
        HttpServer created = HttpServer.create(isWildcard(bindHost)
                ? new InetSocketAddress(configuredPort)
                : new InetSocketAddress(bindHost, configuredPort), BACKLOG);
        created.setExecutor(executor);
        created.createContext("/", this::handle);
        created.start();
        server = created;
        // Read back from the socket because a configured port of 0 lets the OS pick one.
        boundPort = created.getAddress().getPort();
    }

    public void update(PackSource next) {
        // Takes effect on the next request; requests that already hold the old snapshot finish
        // with it.
        pack.set(Objects.requireNonNull(next, "next"));
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                // A delay of 0 stops at once without waiting for exchanges in progress; the
                // finally clears the state even if stop throws.
                server.stop(0);
            } finally {
                server = null;
                boundPort = -1;
            }
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    public String bindHost() {
        return bindHost;
    }

    public int configuredPort() {
        return configuredPort;
    }

    public int port() {
        // Before start this is the configured port and after it the actual one; for example,
        // configured 0 and bound 41234 gives 41234.
        return boundPort > 0 ? boundPort : configuredPort;
    }

    public boolean matchesBinding(String bindHost, int configuredPort) {
        // Compares the configured values, not the bound port, so a server configured with port 0
        // still matches its own settings.
        return this.bindHost.equals(bindHost) && this.configuredPort == configuredPort;
    }

    public String packUrl(String publicUrl, String advertisedHost, String fallbackHost) {
        String sha1 = pack.get().sha1();
        if (publicUrl != null && (publicUrl.startsWith("https://") || publicUrl.startsWith("http://"))) {
            return withSha1Query(publicUrl.trim(), sha1);
        }
        return "http://" + formatHostForUrl(resolveHost(advertisedHost, fallbackHost)) + ":" + port()
                + PACK_PATH + "?sha1=" + sha1;
    }

    /**
     * Sets or replaces the SHA-1 query parameter on a configured pack URL.
     * Preserves other params and any fragment.
     */
    static String withSha1Query(String url, String sha1) {
        int hash = url.indexOf('#');
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String withoutFragment = hash >= 0 ? url.substring(0, hash) : url;
        int qmark = withoutFragment.indexOf('?');
        if (qmark < 0) {
            return withoutFragment + "?sha1=" + sha1 + fragment;
        }
        String pathAndQuery = withoutFragment.substring(0, qmark);
        String query = withoutFragment.substring(qmark + 1);
        StringBuilder rebuilt = new StringBuilder();
        boolean replaced = false;
        for (String param : query.split("&")) {
            if (param.isEmpty()) continue;
            // Matches the key case-insensitively, with or without a value; the first occurrence is
            // rewritten where it stood and later duplicates are dropped.
            if (param.equalsIgnoreCase("sha1") || param.toLowerCase(Locale.ROOT).startsWith("sha1=")) {
                if (!replaced) {
                    if (rebuilt.length() > 0) rebuilt.append('&');
                    rebuilt.append("sha1=").append(sha1);
                    replaced = true;
                }
                continue;
            }
            if (rebuilt.length() > 0) rebuilt.append('&');
            rebuilt.append(param);
        }
        // No sha1 key existed, so one is appended after the kept parameters.
        if (!replaced) {
            if (rebuilt.length() > 0) rebuilt.append('&');
            rebuilt.append("sha1=").append(sha1);
        }
        return pathAndQuery + "?" + rebuilt + fragment;
    }

    public String resolveHost(String advertisedHost, String fallbackHost) {
        // The order of preference is a non-blank advertised host, then a concrete bind host, then
        // a non-wildcard fallback, and finally loopback.
        if (advertisedHost != null && !advertisedHost.isBlank()) return advertisedHost.trim();
        if (!isWildcard(bindHost)) return bindHost;
        if (fallbackHost != null && !fallbackHost.isBlank() && !isWildcard(fallbackHost.trim())) {
            return fallbackHost.trim();
        }
        return "127.0.0.1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            // The versioned path form takes precedence over any sha1 query parameter.
            String requestedSha1 = extractRequestedSha1(path, uri.getRawQuery());
            if (!PACK_PATH.equals(path) && !isVersionedPackPath(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            String method = exchange.getRequestMethod();
            if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }

            // Read once, so the hash check, the ETag and the body all come from the same pack even
            // if update runs at the same time.
            PackSource current = pack.get();
            // A request for a version other than the current pack gets an uncacheable 404.
            if (requestedSha1 != null && !requestedSha1.equalsIgnoreCase(current.sha1())) {
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] bytes = current.bytes();
            String etag = "\"" + current.sha1() + "\"";
            // A hash-addressed URL always names the same bytes, so it may be cached for a year;
            // the plain path must be revalidated because update changes what it serves.
            String cacheControl = requestedSha1 != null
                    ? "public, max-age=31536000, immutable"
                    : "no-cache, must-revalidate";

            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"allium-core-pack.zip\"");
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Cache-Control", cacheControl);

            // Checked after the headers are set, so a 304 still carries ETag and Cache-Control.
            if (etagMatches(exchange.getRequestHeaders().getFirst("If-None-Match"), etag)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }

            if ("HEAD".equalsIgnoreCase(method)) {
                // A length of -1 in sendResponseHeaders means no body, so the size for HEAD is set
                // by hand to match what GET sends.
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }

            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            // Ends the exchange on every early return and on failure.
            exchange.close();
        }
    }

    private static boolean isVersionedPackPath(@Nullable String path) {
        if (path == null || !path.startsWith(VERSIONED_PREFIX) || !path.endsWith(VERSIONED_SUFFIX)
                || path.length() < VERSIONED_PREFIX.length() + VERSIONED_SUFFIX.length()) {
            return false;
        }
        // Example: /packs/abc123/allium-core-pack.zip yields abc123; an empty segment or one that
        // contains a slash is rejected.
        String hash = path.substring(VERSIONED_PREFIX.length(), path.length() - VERSIONED_SUFFIX.length());
        return !hash.isEmpty() && !hash.contains("/");
    }

    private static @Nullable String extractRequestedSha1(@Nullable String path, @Nullable String rawQuery) {
        if (isVersionedPackPath(path)) {
            return path.substring(VERSIONED_PREFIX.length(), path.length() - VERSIONED_SUFFIX.length());
        }
        if (rawQuery == null || rawQuery.isEmpty()) return null;
        // The raw query is not percent-decoded; the first sha1 key wins, and an empty value counts
        // as no requested version.
        for (String param : rawQuery.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).equalsIgnoreCase("sha1")) {
                String value = param.substring(eq + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static boolean etagMatches(@Nullable String ifNoneMatch, String etag) {
        if (ifNoneMatch == null || ifNoneMatch.isBlank()) return false;
        // The header may hold several entity tags separated by commas; a * or the exact strong or
        // weak form of the current tag counts as a match.
        for (String candidate : ifNoneMatch.split(",")) {
            String trimmed = candidate.trim();
            if (trimmed.equals("*")
                    || trimmed.equals(etag)
                    || trimmed.equals("W/" + etag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWildcard(String host) {
        // A null or blank host also counts as a wildcard, so resolveHost never advertises it.
        return host == null || host.isBlank()
                || "0.0.0.0".equals(host)
                || "::".equals(host)
                || "*".equals(host);
    }

    private static String formatHostForUrl(String host) {
        // Bare IPv6 literals contain colons and must be bracketed in a URL, so ::1 becomes [::1];
        // hosts already in brackets and plain names pass through unchanged.
        if (host.contains(":") && !(host.startsWith("[") && host.endsWith("]"))) {
            return "[" + host + "]";
        }
        return host;
    }
}
