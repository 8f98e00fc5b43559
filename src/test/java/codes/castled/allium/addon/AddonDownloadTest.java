/*
 * Runs an end-to-end addon download against a local HTTPS server. The test makes a self-signed key
 * with the JDK's keytool, serves a freshly built addon jar, and points the plugin's release base
 * and checksum pin at that server and jar. The client trust is installed as the JVM default
 * SSLContext for the first server start and restored afterwards. A second start in the same folder
 * then shows the installed jar loading and connecting through the API.
 */
package codes.castled.allium.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.StandInHarness;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /allium addon download fetches the release named by addons.release-base-url from an HTTPS server on
 * this machine (self-signed, trusted through the JVM's default SSL context, as a server owner would
 * with javax.net.ssl.trustStore), checks the pinned SHA-256 and installs it; the next start loads it, and it
 * connects through the AlliumApi service until it disables.
 */
class AddonDownloadTest {

    @TempDir
    Path folder;

    @Test
    void downloadsOverHttpsAndInstalls() throws Exception {
        Path store = folder.resolve("local.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust side is built from the same keystore, so the client trusts exactly this
        // self-signed certificate.
        tmf.init(keys);
        SSLContext clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, tmf.getTrustManagers(), null);

        byte[] jar = addonJar();
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        // Only this path is served: the release base plus tag v1.0.0 plus the jar name built from
        // the version, so any other URL gets no jar.
        https.createContext("/v1.0.0/Allium-Importer-1.0.0.jar", exchange -> {
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jar);
            }
        });
        https.start();
        // sha256Hex reads a file, so the bytes are written out once to compute the digest that
        // gets pinned in the config.
        String sha = AddonChecksums.sha256Hex(write(folder.resolve("addon.jar"), jar));
        SSLContext before = SSLContext.getDefault();
        // The default SSL context is swapped so the download trusts the self-signed server; the
        // finally block restores it so later tests in the same JVM see the old one.
        SSLContext.setDefault(clientSsl);
        // The replacements point the release base at the local port and fill the empty checksums
        // map with the computed pin for importer.
        try (StandInHarness server = StandInHarness.start(folder, "", StandInHarness.replace(
                "https://github.com/example-maintainer/Allium/releases/download", "https://localhost:" + https.getAddress().getPort(),
                "  checksums: {}", "  checksums:\n    importer: " + sha))) {
            server.said("allium addon download importer", "Downloading Importer...",
                    "Downloaded Importer to Allium-Importer-1.0.0.jar and enabled it (importer). Restart the server to load it.");
            // The addon is listed as enabled but waiting for a restart, since until the next start
            // the jar is only on disk.
            server.said("allium addon list", "- Importer (importer) enabled (restart to load)");
        } finally {
            SSLContext.setDefault(before);
            https.stop(0);
        }
        // The installed jar is the one served; the next start loads it from plugins/Allium/addons/.
        assertEquals(sha, AddonChecksums.sha256Hex(folder.resolve("plugins/Allium/addons/Allium-Importer-1.0.0.jar")));
        // Null replacements reuse the config written by the first start, release base and pin
        // included.
        try (StandInHarness server = StandInHarness.start(folder, "", null)) {
            // The line is logged by ImporterAddon through the scheduler of its AddonConnection, so
            // its appearance shows the connect call succeeded.
            server.expect("[Importer] Importer addon connected to Allium").close();
            // Closing the server disables the addon, and Allium logs that the addon's connection
            // was released.
            StandInHarness.assertSaid(server.server.output(), "[Allium] Released Importer's Allium connection");
        }
    }

    /**
     * Builds a minimal plugin jar in a temp file and returns its bytes, deleting the file
     * afterwards.
     */
    private static byte[] addonJar() throws Exception {
        Path jar = Files.createTempFile("addon", ".jar");
        // The class resource path is the binary name with dots turned into slashes.
        String main = ImporterAddon.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream classFile = ImporterAddon.class.getClassLoader().getResourceAsStream(main)) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            // plugin.yml declares allium-api "^1.0" and depends on Allium, which marks the jar as
            // an addon that loads after Allium.
            out.write(("name: Importer\nversion: 1.0.0\nmain: " + ImporterAddon.class.getName() + "\nallium-api: \"^1.0\"\ndepend: [Allium]\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Only the ImporterAddon class is copied from the test classpath, so at runtime it can
            // use nothing beyond Bukkit and the Allium API.
            out.putNextEntry(new JarEntry(main));
            classFile.transferTo(out);
        }
        byte[] bytes = Files.readAllBytes(jar);
        Files.delete(jar);
        return bytes;
    }

    /**
     * Returns the path so the write can be chained into sha256Hex.
     */
    private static Path write(Path file, byte[] bytes) throws Exception {
        return Files.write(file, bytes);
    }
}
