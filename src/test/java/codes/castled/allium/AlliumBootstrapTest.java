/*
 * Checks how AlliumBootstrap picks a runtime from a Bukkit version string, a Java major version
 * and two flags for which runtimes the jar carries (modern first, legacy second), as the refusal
 * texts show. choose and refusal wrap the version parsing so each assertion reads as one server
 * setup. refusal feeds choose's result back in with plug-in version 1.0.0, so both steps are
 * checked together; a null refusal means the server may run.
 */
package codes.castled.allium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import codes.castled.allium.AlliumBootstrap.Choice;
import org.junit.jupiter.api.Test;

/** The runtime choice and its refusal text by server and Java version. */
class AlliumBootstrapTest {

    private static Choice choose(String bukkit, int java, boolean modern, boolean legacy) {
        return AlliumBootstrap.choose(ServerVersion.parse(bukkit), java, modern, legacy);
    }

    private static String refusal(String bukkit, int java, boolean modern, boolean legacy) {
        ServerVersion server = ServerVersion.parse(bukkit);
        return AlliumBootstrap.refusal(AlliumBootstrap.choose(server, java, modern, legacy), server, java, "1.0.0");
    }

    @Test
    void modernServersRunTheModernRuntime() {
        assertEquals(Choice.MODERN, choose("1.21.4-R0.1-SNAPSHOT", 21, true, true));
        assertEquals(Choice.MODERN, choose("26.1-R0.1-SNAPSHOT", 25, true, false));
        // A modern-only jar on 1.20 with Java 17 gets no refusal, the lower edge of the modern
        // range.
        assertNull(refusal("1.20-R0.1-SNAPSHOT", 17, true, false));
    }

    @Test
    void olderServersRunTheLegacyRuntimeOrAreToldWhichJar() {
        assertEquals(Choice.LEGACY, choose("1.16.5-R0.1-SNAPSHOT", 21, true, true));
        assertEquals(Choice.LEGACY, choose("1.12.2-R0.1-SNAPSHOT", 8, false, true));
        // With only the modern runtime present, a 1.16.5 server is pointed to the legacy jar,
        // whose name is built from the version passed to refusal.
        assertEquals("This Allium JAR runs Minecraft 1.20 to 26.3. For Minecraft 1.16.5, install "
                        + "Allium-Legacy-1.0.0.jar instead: " + AlliumBootstrap.DOWNLOADS,
                refusal("1.16.5-R0.1-SNAPSHOT", 21, true, false));
        assertEquals(Choice.NEEDS_PAPER_JAR, choose("1.21-R0.1-SNAPSHOT", 21, false, true));
        // The parsed 1.21.0 is printed as 1.21 in this message.
        assertEquals("This is Allium-Legacy, for Minecraft 1.12.2 to 1.19.4. For Minecraft 1.21, install "
                        + "Allium-Paper-1.0.0.jar instead: " + AlliumBootstrap.DOWNLOADS,
                refusal("1.21.0-R0.1-SNAPSHOT", 21, false, true));
    }

    @Test
    void unsupportedServersAndOldJavaAreRefused() {
        // Below 1.12.2 the raw version string is echoed back in full.
        assertEquals("Allium requires Minecraft 1.12.2 or newer (detected 1.12.1-R0.1-SNAPSHOT). Disabling plugin.",
                refusal("1.12.1-R0.1-SNAPSHOT", 21, true, true));
        assertEquals(Choice.UNSUPPORTED_VERSION, choose("unknown", 21, true, true));
        // Java 16 on 1.20.4 falls back to the legacy runtime when the jar has it; without it, the
        // Java refusal below results.
        assertEquals(Choice.LEGACY, choose("1.20.4-R0.1-SNAPSHOT", 16, true, true));
        assertEquals("Allium needs Java 17 or newer on Minecraft 1.20.4 (this server runs Java 16).",
                refusal("1.20.4-R0.1-SNAPSHOT", 16, true, false));
    }
}
