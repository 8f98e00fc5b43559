/*
 * Routes Allium's console output through the hosting plugin's java.util.logging Logger. info,
 * warning and severe always log; debug logs at INFO with a "[debug]" prefix, and only while the
 * root config's "debug" key is true. That key is read on every debug call rather than cached,
 * because this logger exists before the configuration is loaded and must follow reloads. Each
 * level method takes one String, so a method reference such as logger::warning serves as a
 * Consumer<String>.
 */
package codes.castled.allium.util;

import codes.castled.allium.PluginStart;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Allium's leveled console logger, with debug output switched by configuration. */
public final class AlliumLogger {
    /** Root config key that turns debug output on; absent or false keeps it off. */
    public static final String DEBUG_KEY = "debug";

    private final PluginStart plugin;

    public AlliumLogger(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void info(String message) {
        log(Level.INFO, message);
    }

    public void warning(String message) {
        log(Level.WARNING, message);
    }

    public void severe(String message) {
        log(Level.SEVERE, message);
    }

    /**
     * Logs only while debug output is enabled. The message is logged at INFO, since most server
     * consoles drop anything finer than that.
     */
    public void debug(String message) {
        if (isDebugEnabled()) log(Level.INFO, "[debug] " + message);
    }

    /**
     * Reads the config each time, so a reload that flips the key takes effect at once. Any failure
     * to reach the configuration, for example before it can be loaded, counts as disabled.
     */
    public boolean isDebugEnabled() {
        try {
            var config = plugin.getConfig();
            return config != null && config.getBoolean(DEBUG_KEY, false);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    private void log(Level level, String message) {
        Logger logger = logger();
        // A null message is logged as the text "null" rather than dropped.
        String text = String.valueOf(message);
        if (logger != null) {
            logger.log(level, text);
        } else {
            // Without a host logger the line still reaches the console through stderr.
            System.err.println("[Allium] [" + level.getName() + "] " + text);
        }
    }

    private Logger logger() {
        try {
            return plugin.getLogger();
        } catch (RuntimeException unavailable) {
            return null;
        }
    }
}
