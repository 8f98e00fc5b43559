/*
 * Fetches official addon jars over HTTPS, checks them and installs them into the plugin's addons
 * folder, and also serves the addon download, enable/disable and list commands. A download starts
 * either from startup auto-download or from downloadCommand. Both reach downloadAndInstallSync,
 * which finds the expected SHA-256 (a pin, then the bundled map, then the release manifest),
 * streams the jar into a temp file through the Downloader, and checks the digest, the plugin.yml
 * name, version and main class, and every jar entry before moving the jar into place. The inFlight
 * set is shared by the command thread and the io executor, and a key must be released on every
 * exit path. Enable state lives in addons.enabled.<key>, both in the live config and in
 * config.yml, while installed state is rescanned from disk on every call.
 */
package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Downloads and installs the official Allium addons from the configured release base.
 */
public final class AddonManager {

    /** Cap a single addon download to prevent disk/memory exhaustion. */
    private static final long MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024;

    /**
     * Pluggable transfer step that writes the resource at urlSpec into target, an empty temp file
     * the caller created and later deletes, or throws; the package-private constructors take any
     * implementation in place of defaultDownloader.
     */
    @FunctionalInterface
    public interface Downloader {
        void download(String urlSpec, Path target) throws IOException;
    }

    /**
     * One accepted jar found on disk; key is the value matched against catalog keys and used in
     * addons.enabled.<key>.
     */
    public record InstalledAddon(String key, String name, String version, Path jarPath) {}

    /**
     * jarPath is non-null only when success is true; message holds either the install note or the
     * failure reason shown to the sender.
     */
    public record DownloadOutcome(boolean success, @Nullable Path jarPath, String message) {}

    private final PluginStart plugin;
    private final Downloader downloader;
    /**
     * Runs downloads off the command thread; when it rejects a task, downloadCommand releases the
     * key and reports the queue as busy.
     */
    private final Executor io;
    /**
     * Jar file name to hex digest, the second source consulted by resolveExpectedSha256 after a
     * configured pin.
     */
    private final Map<String, String> bundledChecksums;
    /**
     * Concurrent set of catalog keys with a download queued or running; add() returning false is
     * the duplicate guard, and the key is removed on every path out of downloadCommand.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    public AddonManager(PluginStart plugin) {
        // Production wiring: the HTTPS downloader, a named bounded pool from the plugin scheduler,
        // and the checksums bundled with the plugin.
        this(plugin,
                defaultDownloader(),
                plugin.getScheduler().boundedPool("Allium-Addons", 1, 16),
                AddonChecksums.loadBundled());
    }

    AddonManager(PluginStart plugin, Downloader downloader, Executor io) {
        this(plugin, downloader, io, AddonChecksums.loadBundled());
    }

    AddonManager(PluginStart plugin, Downloader downloader, Executor io,
                 Map<String, String> bundledChecksums) {
        this.plugin = plugin;
        this.downloader = downloader;
        this.io = io;
        // Null becomes an empty map, which leaves only pins and the release manifest as digest
        // sources; Map.copyOf takes an immutable snapshot, so later changes to the caller's map
        // have no effect, and it throws NullPointerException on null keys or values.
        this.bundledChecksums = bundledChecksums == null ? Map.of() : Map.copyOf(bundledChecksums);
    }

    /** Parses an addon download URL and requires it to use HTTPS with a host. */
    public static URI validateHttpsUrl(@Nullable String urlSpec) throws IOException {
        // Whitespace-only strings are rejected here as well as null and empty ones, before any
        // parsing.
        if (urlSpec == null || urlSpec.isBlank()) {
            throw new IOException("Addon download URL is blank");
        }
        URI uri;
        try {
            // URI.create signals syntax errors with IllegalArgumentException; the catch rewraps it
            // so callers only deal with IOException.
            uri = URI.create(urlSpec.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid addon download URL: " + e.getMessage(), e);
        }
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("https")) {
            throw new IOException("Addon download URL must use HTTPS (got '" + scheme + "'): " + urlSpec);
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IOException("Addon download URL has no host: " + urlSpec);
        }
        return uri;
    }

    /** HTTPS-only downloader with redirect re-validation and a hard size cap. */
    public static Downloader defaultDownloader() {
        // One client is shared by every call of the returned lambda; the connect timeout is 15
        // seconds, and each request adds its own 60-second timeout.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        return (urlSpec, target) -> {
            // The caller's URL is validated before any network traffic, because this Downloader
            // may be used directly and not only through downloadAndInstallSync.
            URI original = validateHttpsUrl(urlSpec);
            HttpRequest request = HttpRequest.newBuilder(original)
                    .GET()
                    .timeout(Duration.ofSeconds(60))
                    .header("User-Agent", "Allium-AddonManager/1.0")
                    .header("Accept", "application/octet-stream")
                    .build();
            HttpResponse<InputStream> response;
            try {
                // With ofInputStream the body is still unread when send returns, so every early
                // exit below must close it to release the connection.
                response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to IOException, so the executor
                // thread still sees the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Download interrupted", e);
            }
            // Re-validate the post-redirect URL: a 30x Location must never downgrade off HTTPS.
            if (response.uri() != null) {
                try {
                    validateHttpsUrl(response.uri().toString());
                } catch (IOException e) {
                    InputStream orphan = response.body();
                    if (orphan != null) orphan.close();
                    throw new IOException("Redirect left HTTPS: " + e.getMessage(), e);
                }
            }
            int status = response.statusCode();
            // Any non-2xx status fails with its code; for example a missing release asset gives
            // "HTTP 404 from <url>" and nothing is written to target.
            if (status < 200 || status >= 300) {
                InputStream orphan = response.body();
                if (orphan != null) orphan.close();
                throw new IOException("HTTP " + status + " from " + urlSpec);
            }
            // Files.newOutputStream truncates the existing temp file; both streams are closed even
            // when the size or empty checks throw.
            try (InputStream body = response.body();
                 OutputStream out = Files.newOutputStream(target)) {
                byte[] buffer = new byte[16384];
                long total = 0L;
                int read;
                while ((read = body.read(buffer)) != -1) {
                    total += read;
                    // The total is checked before writing, so at most 64 MiB (67,108,864 bytes)
                    // ever reaches disk; the chunk that crosses the limit is never written, and
                    // the partial file is left for the caller to delete.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw new IOException("Addon jar exceeded maximum size ("
                                + (MAX_DOWNLOAD_BYTES / (1024 * 1024)) + " MiB)");
                    }
                    out.write(buffer, 0, read);
                }
                // A 2xx response with no body is rejected, so a zero-byte file never reaches the
                // checksum step.
                if (total == 0L) {
                    throw new IOException("Downloaded file was empty");
                }
            }
        };
    }

    /**
     * AddonInventory decides which jars are accepted; putIfAbsent keeps the first jar seen for a
     * key when several share it, and LinkedHashMap keeps scan order for listing.
     */
    public static Map<String, InstalledAddon> scanInstalled(@Nullable Path addonsDir) {
        Map<String, InstalledAddon> installed = new LinkedHashMap<>();
        for (AddonInventory.ValidatedAddon a : AddonInventory.scan(addonsDir, null).accepted()) {
            installed.putIfAbsent(a.key(),
                    new InstalledAddon(a.key(), a.name(), a.version(), a.jarPath()));
        }
        return installed;
    }

    public Path addonsDir() {
        // Resolved fresh on every call and not created here; downloadAndInstallSync creates it on
        // first install.
        return plugin.getDataFolder().toPath().resolve("addons");
    }

    public Map<String, InstalledAddon> installed() {
        return scanInstalled(addonsDir());
    }

    /**
     * Catalog keys with no accepted jar on disk, in catalog order; this rescans the folder on
     * every call.
     */
    public List<String> nonInstalledOfficialKeys() {
        Map<String, InstalledAddon> installed = installed();
        List<String> missing = new ArrayList<>();
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            if (!installed.containsKey(entry.key())) {
                missing.add(entry.key());
            }
        }
        return missing;
    }

    /**
     * Keys to suggest for {@code /addon enable} (currently disabled) or {@code /addon disable}
     * (currently enabled).
     */
    public List<String> toggleCandidates(boolean enableAction) {
        FileConfiguration config = plugin.getConfig();
        Map<String, InstalledAddon> installed = installed();
        Map<String, Boolean> known = new LinkedHashMap<>();
        // Catalog entries come first and are looked up by display name, so they are suggested even
        // when no jar is installed.
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            known.put(entry.key(), AddonCatalog.isEnabledInConfig(config, entry.displayName()));
        }
        for (InstalledAddon addon : installed.values()) {
            // Non-catalog jars are added by their plugin name; putIfAbsent keeps the catalog's
            // answer when an installed key matches a catalog key.
            known.putIfAbsent(addon.key(), AddonCatalog.isEnabledInConfig(config, addon.name()));
        }
        List<String> candidates = new ArrayList<>();
        for (var entry : known.entrySet()) {
            // Enable suggests disabled keys and disable suggests enabled ones; for example catalog
            // key "a" disabled and installed key "b" enabled give ["a"] for enable and ["b"] for
            // disable.
            if (enableAction ? !entry.getValue() : entry.getValue()) {
                candidates.add(entry.getKey());
            }
        }
        return candidates;
    }

    /**
     * Download explicitly enabled official addons that are missing from disk.
     *
     * @return number of addons newly installed
     */
    public static int ensureAutoDownloaded(Path dataFolder,
                                           @Nullable FileConfiguration config,
                                           String pluginVersion,
                                           Downloader downloader,
                                           Consumer<String> info,
                                           Consumer<String> warn) {
        // Loads the bundled checksums on every call, because this static path has no instance map
        // to reuse.
        return ensureAutoDownloaded(dataFolder, config, pluginVersion, downloader,
                AddonChecksums.loadBundled(), info, warn);
    }

    static int ensureAutoDownloaded(Path dataFolder,
                                    @Nullable FileConfiguration config,
                                    String pluginVersion,
                                    Downloader downloader,
                                    Map<String, String> bundledChecksums,
                                    Consumer<String> info,
                                    Consumer<String> warn) {
        // Without a data folder or config nothing is scanned or downloaded, and 0 is returned.
        if (dataFolder == null || config == null) return 0;
        // Auto-download is opt-in and stays off when the key is absent.
        if (!config.getBoolean("addons.auto-download", false)) return 0;

        Path addonsDir = dataFolder.resolve("addons");
        // Installed state is scanned once before the loop; entries are skipped against this
        // snapshot, not against jars installed during the loop.
        Map<String, InstalledAddon> installed = scanInstalled(addonsDir);
        String baseUrl = config.getString("addons.release-base-url",
                "https://github.com/example-maintainer/Allium/releases/download");
        String releaseVersion = AddonCatalog.releaseVersion(
                pluginVersion, config.getString("addons.release-version"));
        int downloaded = 0;

        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            // Only entries explicitly enabled in config and missing from disk are fetched.
            if (!AddonCatalog.isExplicitlyEnabled(config, entry)) continue;
            if (installed.containsKey(entry.key())) continue;

            String url = AddonCatalog.downloadUrl(baseUrl, releaseVersion, entry);
            info.accept("Auto-downloading official addon " + entry.displayName()
                    + " from " + url + "...");
            DownloadOutcome outcome;
            try {
                // configuredPin may throw for a bad pin; the catch turns that into a failed
                // outcome for this entry only, and the loop continues with the next addon.
                String pin = AddonChecksums.configuredPin(config, entry, releaseVersion).orElse(null);
                outcome = downloadAndInstallSync(addonsDir, entry, releaseVersion, baseUrl,
                        url, pin, bundledChecksums, downloader);
            } catch (IOException e) {
                outcome = new DownloadOutcome(false, null, e.getMessage());
            }
            if (outcome.success()) {
                // Only successful installs are counted, so the return value can be lower than the
                // number attempted.
                downloaded++;
                info.accept("Installed " + entry.displayName() + " -> "
                        + addonsDir.getFileName() + "/" + outcome.jarPath().getFileName());
            } else {
                warn.accept("Could not auto-download addon " + entry.displayName() + ": " + outcome.message());
            }
        }
        return downloaded;
    }

    /** Auto-download using this plugin's data folder, config and version. */
    public int ensureAutoDownloaded() {
        // Runs synchronously on the calling thread and routes progress and failures to the plugin
        // logger at info and warning level.
        return ensureAutoDownloaded(
                plugin.getDataFolder().toPath(),
                plugin.getConfig(),
                plugin.getDescription().getVersion(),
                downloader,
                bundledChecksums,
                message -> plugin.logger().info(message),
                message -> plugin.logger().warning(message));
    }

    /** Synchronous download and install using the given downloader. */
    static DownloadOutcome downloadAndInstallSync(Path addonsDir,
                                                  AddonCatalog.Entry entry,
                                                  String releaseVersion,
                                                  @Nullable String releaseBaseUrl,
                                                  String urlSpec,
                                                  @Nullable String pinnedSha256,
                                                  Map<String, String> bundledChecksums,
                                                  Downloader downloader) {
        try {
            // The URL is checked before any disk change, so a bad URL creates neither the
            // directory nor a temp file.
            validateHttpsUrl(urlSpec);
        } catch (IOException e) {
            return new DownloadOutcome(false, null, e.getMessage());
        }
        try {
            Files.createDirectories(addonsDir);
        } catch (IOException e) {
            return new DownloadOutcome(false, null, "could not create addons directory: " + e.getMessage());
        }
        Path tmp = null;
        try {
            // The digest is resolved before the jar is fetched, so a custom mirror without a pin
            // fails without downloading the jar.
            String expectedSha = resolveExpectedSha256(addonsDir, entry, releaseVersion, releaseBaseUrl,
                    pinnedSha256, bundledChecksums, downloader);
            // The temp file lives inside addonsDir so the final move stays on one file system,
            // where an atomic rename is possible.
            tmp = Files.createTempFile(addonsDir, ".addon-download-", ".tmp");
            downloader.download(urlSpec, tmp);

            String actualSha = AddonChecksums.sha256Hex(tmp);
            // The digest is checked first; the jar is opened only after its bytes match the
            // expected hash.
            if (!AddonChecksums.digestsEqual(expectedSha, actualSha)) {
                return new DownloadOutcome(false, null,
                        "SHA-256 checksum mismatch for " + entry.jarFileName(releaseVersion)
                                + " (expected " + expectedSha + ", got " + actualSha + ")");
            }

            // Preflight's verdict is final here; when it gives no reason, a generic message is
            // used instead.
            AlliumApiService.JarPreflight preflight = AlliumApiService.preflightJar(tmp);
            if (!preflight.accepted()) {
                return new DownloadOutcome(false, null,
                        preflight.error() != null ? preflight.error() : "downloaded jar failed addon preflight");
            }
            // Name matching ignores case, so "allium-foo" matches a catalog display name
            // "Allium-Foo", while any other name fails.
            if (preflight.name() == null || !preflight.name().equalsIgnoreCase(entry.displayName())) {
                return new DownloadOutcome(false, null,
                        "downloaded jar declares plugin '" + preflight.name()
                                + "', expected '" + entry.displayName() + "'");
            }
            // Versions are compared after trimming and dropping one leading v, so "v1.4.0" matches
            // release "1.4.0", but "1.4" does not match "1.4.0".
            if (preflight.version() == null
                    || !normalizeReleaseVersion(preflight.version()).equals(normalizeReleaseVersion(releaseVersion))) {
                return new DownloadOutcome(false, null,
                        "downloaded jar declares version '" + preflight.version()
                                + "', expected '" + releaseVersion + "'");
            }
            if (preflight.mainClass() == null) {
                return new DownloadOutcome(false, null,
                        "downloaded jar plugin.yml is missing main class");
            }
            // Throws IOException for a missing main class or an unreadable entry, and the catch
            // below turns that into a failed outcome.
            verifyJarContents(tmp, preflight.mainClass());
            // The target is the catalog's file name for this release, and an existing file of that
            // name is replaced.
            Path target = addonsDir.resolve(entry.jarFileName(releaseVersion));
            try {
                // An atomic move is tried first, so readers never see a half-written jar; if the
                // file system refuses it, a plain replacing move is used instead.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Clearing tmp stops the finally block from deleting the jar that now sits at target.
            tmp = null;
            return new DownloadOutcome(true, target, "installed " + target.getFileName());
        } catch (IOException | RuntimeException e) {
            // Fall back to the exception type when there is no message.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // RuntimeException is also caught, so an unchecked failure in preflight or jar parsing
            // becomes a failed outcome instead of escaping to the executor.
            return new DownloadOutcome(false, null, message);
        } finally {
            // Any path that leaves tmp set (mismatch, preflight rejection or exception) deletes
            // the partial file; delete errors are swallowed so they cannot replace the outcome.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Expected digest: the pinned value, then the bundled checksums, then {@code SHA256SUMS.txt}
     * from the official release base only. Custom mirrors must provide a pin or bundled entry.
     */
    private static String resolveExpectedSha256(Path tempDir,
                                               AddonCatalog.Entry entry,
                                               String releaseVersion,
                                               @Nullable String releaseBaseUrl,
                                               @Nullable String pinnedSha256,
                                               Map<String, String> bundledChecksums,
                                               Downloader downloader) throws IOException {
        // A non-blank pin always wins, and a malformed pin is a hard error rather than a
        // fall-through to the other sources.
        if (pinnedSha256 != null && !pinnedSha256.isBlank()) {
            if (!AddonChecksums.isValidSha256(pinnedSha256)) {
                throw new IOException("pinned SHA-256 digest for " + entry.key()
                        + " is not a valid 64-character hex string");
            }
            return AddonChecksums.normalizeSha256(pinnedSha256);
        }

        String fileName = entry.jarFileName(releaseVersion);
        if (bundledChecksums != null) {
            // Bundled digests are keyed by jar file name for this release; a missing or malformed
            // value falls through to the next source.
            String bundled = bundledChecksums.get(fileName);
            if (bundled != null && AddonChecksums.isValidSha256(bundled)) {
                return AddonChecksums.normalizeSha256(bundled);
            }
        }

        // The manifest is trusted only from the official release base; any other base must supply
        // a pin or a bundled digest.
        if (!AddonCatalog.isOfficialReleaseBase(releaseBaseUrl)) {
            throw new IOException("custom release mirror requires a pinned SHA-256 digest in addons.checksums."
                    + entry.key());
        }

        String checksumsUrl = AddonCatalog.checksumsUrl(releaseBaseUrl, releaseVersion);
        validateHttpsUrl(checksumsUrl);
        // tempDir is the addons folder, so the manifest download sits next to the jar's temp file
        // and is removed in the finally block below.
        Path checksumsTmp = Files.createTempFile(tempDir, ".addon-checksums-", ".tmp");
        try {
            downloader.download(checksumsUrl, checksumsTmp);
            // The size is checked after the download completes, so the manifest may be up to the
            // downloader's 64 MiB cap on disk before this 1 MiB limit rejects it.
            if (Files.size(checksumsTmp) > 1024 * 1024) {
                throw new IOException("SHA256SUMS.txt exceeded maximum size");
            }
            String manifest = Files.readString(checksumsTmp, StandardCharsets.UTF_8);
            Map<String, String> parsed = AddonChecksums.parseManifest(manifest);
            // The lookup uses the same file name that names the installed jar, so a manifest
            // listing other files fails here.
            String fromManifest = parsed.get(fileName);
            if (fromManifest == null) {
                throw new IOException("release SHA256SUMS.txt has no SHA-256 digest for " + fileName);
            }
            return fromManifest;
        } finally {
            try {
                Files.deleteIfExists(checksumsTmp);
            } catch (IOException ignored) {
            }
        }
    }

    /** Parse every entry in an addon jar to catch truncated or corrupt downloads before install. */
    private static void verifyJarContents(Path jarPath, String mainClass) throws IOException {
        // Maps the declared class to its entry path, for example "com.acme.Main" to
        // "com/acme/Main.class".
        String classEntry = mainClass.replace('.', '/') + ".class";
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry main = jar.getJarEntry(classEntry);
            // The main class must be a real file entry; a directory entry with that name does not
            // count.
            if (main == null || main.isDirectory()) {
                throw new IOException("downloaded jar is missing declared main class " + mainClass);
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            // Reading every entry to its end forces decompression and the CRC check, so truncated
            // or corrupt entries throw IOException here instead of failing when the server loads
            // the jar.
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // drain
                    }
                }
            }
        }
    }

    private static String normalizeReleaseVersion(String version) {
        // Trims, then drops one leading v or V; for example " V2.0 " becomes "2.0", while "vv2.0"
        // becomes "v2.0".
        String trimmed = version.trim();
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            return trimmed.substring(1);
        }
        return trimmed;
    }

    public void downloadCommand(CommandSender sender, String query) {
        // Only catalog addons can be downloaded; an unknown query is echoed back in the reply.
        Optional<AddonCatalog.Entry> maybeEntry = AddonCatalog.find(query);
        if (maybeEntry.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.ADDON_UNKNOWN, "{addon}", query);
            return;
        }
        AddonCatalog.Entry entry = maybeEntry.get();

        Map<String, InstalledAddon> installed = installed();
        // An installed addon is never re-downloaded; the reply depends on whether config currently
        // enables it.
        if (installed.containsKey(entry.key())) {
            InstalledAddon existing = installed.get(entry.key());
            if (AddonCatalog.isEnabledInConfig(plugin.getConfig(), entry.displayName())) {
                plugin.getMessageManager().send(sender, Messages.ADDON_ALREADY_INSTALLED,
                        "{addon}", entry.displayName(), "{file}", existing.jarPath().getFileName().toString());
            } else {
                plugin.getMessageManager().send(sender, Messages.ADDON_ALREADY_INSTALLED_DISABLED,
                        "{addon}", entry.displayName(), "{key}", entry.key());
            }
            return;
        }

        // Reserves the key; from here on every return path must remove it, or later downloads of
        // this addon would be refused.
        if (!inFlight.add(entry.key())) {
            plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_IN_PROGRESS,
                    "{addon}", entry.displayName());
            return;
        }

        // The config values are read on the calling thread and captured as plain strings, so the
        // worker thread never touches the config.
        FileConfiguration config = plugin.getConfig();
        String baseUrl = config.getString("addons.release-base-url",
                "https://github.com/example-maintainer/Allium/releases/download");
        String releaseVersion = AddonCatalog.releaseVersion(
                plugin.getDescription().getVersion(),
                config.getString("addons.release-version"));
        String urlSpec = AddonCatalog.downloadUrl(baseUrl, releaseVersion, entry);
        String pinnedSha256;
        try {
            // An invalid pin is reported right away, and the key is released before returning.
            pinnedSha256 = AddonChecksums.configuredPin(config, entry, releaseVersion).orElse(null);
        } catch (IOException e) {
            inFlight.remove(entry.key());
            plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_FAILED,
                    "{addon}", entry.displayName(), "{reason}", e.getMessage());
            return;
        }
        Path addonsDir = addonsDir();

        plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_STARTED,
                "{addon}", entry.displayName(), "{version}", releaseVersion);

        try {
            // The download runs on the io executor; the sender only gets the start message until
            // the outcome comes back.
            io.execute(() -> {
                DownloadOutcome outcome;
                try {
                    outcome = downloadAndInstallSync(addonsDir, entry, releaseVersion, baseUrl, urlSpec,
                            pinnedSha256, bundledChecksums, downloader);
                } finally {
                    inFlight.remove(entry.key());
                }
                // Result handling moves back to the server thread, where the config write and the
                // sender messages happen.
                plugin.getScheduler().runOnServer(() -> {
                    if (!outcome.success()) {
                        plugin.logger().warning("Addon download failed for " + entry.displayName()
                                + ": " + outcome.message());
                        UtilitySupport.send(plugin, sender, Messages.ADDON_DOWNLOAD_FAILED,
                                "{addon}", entry.displayName(), "{reason}", outcome.message());
                        return;
                    }
                    // A successful download also enables the addon; a failed config save is only
                    // logged, and the sender is still told the download completed.
                    if (!persistEnabledFlag(entry.key(), true)) {
                        plugin.logger().warning("Downloaded " + entry.displayName()
                                + " but could not save config.yml.");
                    }
                    plugin.logger().info("Downloaded addon " + entry.displayName() + " ("
                            + outcome.jarPath().getFileName() + ") and enabled addons.enabled."
                            + entry.key() + " in config.yml. Restart the server to load it.");
                    UtilitySupport.send(plugin, sender, Messages.ADDON_DOWNLOAD_COMPLETE,
                            "{addon}", entry.displayName(),
                            "{file}", outcome.jarPath().getFileName().toString(),
                            "{key}", entry.key());
                });
            });
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the reserved key is released so the addon can be
            // retried later.
            inFlight.remove(entry.key());
            plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_FAILED,
                    "{addon}", entry.displayName(), "{reason}", "download queue is busy");
        }
    }

    public void toggleCommand(CommandSender sender, String query, boolean enable) {
        Map<String, InstalledAddon> installed = installed();
        // The catalog is tried first; otherwise the query is trimmed and lower-cased and matched
        // against installed keys, so third-party jars can also be toggled.
        Optional<AddonCatalog.Entry> maybeEntry = AddonCatalog.find(query);
        String key;
        String displayName;
        if (maybeEntry.isPresent()) {
            key = maybeEntry.get().key();
            displayName = maybeEntry.get().displayName();
        } else {
            InstalledAddon fallback = installed.get(query.trim().toLowerCase(Locale.ROOT));
            if (fallback == null) {
                plugin.getMessageManager().send(sender, Messages.ADDON_UNKNOWN, "{addon}", query);
                return;
            }
            key = fallback.key();
            displayName = fallback.name();
        }

        // The current state is read from the live config by display name, while the flag written
        // below is keyed by key.
        boolean currentlyEnabled = AddonCatalog.isEnabledInConfig(plugin.getConfig(), displayName);
        boolean installedOnDisk = installed.containsKey(key);

        // No change is needed; an enabled addon that is missing from disk gets the not-installed
        // notice instead of "already enabled".
        if (currentlyEnabled == enable) {
            if (enable && !installedOnDisk) {
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_NOT_INSTALLED,
                        "{addon}", displayName, "{key}", key);
            } else {
                plugin.getMessageManager().send(sender,
                        enable ? Messages.ADDON_ALREADY_ENABLED : Messages.ADDON_ALREADY_DISABLED,
                        "{addon}", displayName);
            }
            return;
        }

        // The flag is saved before the sender is told anything, so a failed save reports failure
        // and nothing else.
        if (!persistEnabledFlag(key, enable)) {
            plugin.getMessageManager().send(sender, Messages.ADDON_CONFIG_SAVE_FAILED, "{addon}", displayName);
            return;
        }

        // Every toggle reply points to a restart; this method never loads or unloads an addon.
        if (enable) {
            if (installedOnDisk) {
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_RESTART,
                        "{addon}", displayName, "{key}", key);
            } else {
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_NOT_INSTALLED,
                        "{addon}", displayName, "{key}", key);
            }
        } else {
            plugin.getMessageManager().send(sender, Messages.ADDON_DISABLED_RESTART,
                    "{addon}", displayName, "{key}", key);
        }
    }

    public void listCommand(CommandSender sender) {
        Map<String, InstalledAddon> installed = installed();
        FileConfiguration config = plugin.getConfig();
        // A null API service is allowed, and every entry is then listed as not running.
        AlliumApiService api = plugin.getAddonApi();
        plugin.getMessageManager().send(sender, Messages.ADDON_LIST_HEADER);
        // Every catalog entry is listed, installed or not, in catalog order.
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            InstalledAddon addon = installed.get(entry.key());
            boolean enabled = AddonCatalog.isEnabledInConfig(config, entry.displayName());
            boolean running = api != null && api.isLoaded(entry.displayName());
            String status = statusLabel(addon != null, enabled, running);
            plugin.getMessageManager().send(sender, Messages.ADDON_LIST_ENTRY,
                    "{addon}", entry.displayName(),
                    "{key}", entry.key(),
                    "{status}", status,
                    "{description}", entry.description());
        }
        // Third-party jars are listed after the catalog; their description column shows the jar
        // file name.
        for (InstalledAddon addon : installed.values()) {
            // Keys that match a catalog entry are skipped here because the loop above already
            // listed them.
            if (AddonCatalog.find(addon.key()).isPresent()) continue;
            boolean enabled = AddonCatalog.isEnabledInConfig(config, addon.name());
            boolean running = api != null && api.isLoaded(addon.name());
            String status = statusLabel(true, enabled, running);
            plugin.getMessageManager().send(sender, Messages.ADDON_LIST_ENTRY,
                    "{addon}", addon.name(),
                    "{key}", addon.key(),
                    "{status}", status,
                    "{description}", addon.jarPath().getFileName().toString());
        }
    }

    /**
     * Ampersand colour codes prefix each label; for example onDisk true, enabled false, not
     * running gives "&cdisabled (jar installed)".
     */
    private static String statusLabel(boolean onDisk, boolean enabledInConfig, boolean loadedInRegistry) {
        // The loaded state takes precedence, so a running addon disabled in config shows as
        // disabling after restart whether or not its jar is on disk.
        if (loadedInRegistry) {
            return enabledInConfig ? "&aenabled (running)" : "&edisabling after restart";
        }
        if (onDisk && enabledInConfig) return "&eenabled (restart to load)";
        if (onDisk) return "&cdisabled (jar installed)";
        if (enabledInConfig) return "&7not installed (enabled in config)";
        return "&7not installed";
    }

    /** Persist a toggle to {@code addons.enabled} in memory and in config.yml on disk. */
    boolean persistEnabledFlag(String key, boolean enabled) {
        // The in-memory config is updated first, so the running plugin sees the change even if the
        // disk write below fails.
        plugin.getConfig().set("addons.enabled." + key, enabled);
        Path configPath = plugin.getDataFolder().toPath().resolve("config.yml");
        try {
            YamlConfiguration current = new YamlConfiguration();
            // The file is reloaded from disk and only one key is changed, so other edits made to
            // config.yml since startup are kept.
            if (Files.isRegularFile(configPath)) {
                current.load(configPath.toFile());
            } else {
                // With no config.yml on disk, the file is seeded from the whole in-memory config.
                current.loadFromString(plugin.getConfig().saveToString());
            }
            current.set("addons.enabled." + key, enabled);
            Files.createDirectories(configPath.getParent());
            YamlFiles.replace(configPath, current);
            return true;
        } catch (Exception e) {
            plugin.logger().warning("Could not save addons.enabled." + key + " to config.yml: " + e.getMessage());
            return false;
        }
    }

    @Nullable
    static YamlConfiguration readPluginYml(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) return null;
            try (var stream = jar.getInputStream(entry)) {
                return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        // Null and blank values become null; anything else is returned trimmed, so "  x " gives
        // "x".
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
