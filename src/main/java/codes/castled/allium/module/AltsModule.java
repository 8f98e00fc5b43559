/*
 * Starts alt detection. An AltRepository and a PlayerNameRepository share the plugin's connection
 * source, SQL dialect and wall clock, and an AltService runs on a one-worker pool; its enable
 * migrates the schema, registers the join listener and checks players already online, so /altexempt
 * is registered only after it succeeds. A reload swaps the "alts" settings in on the apply phase.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltRepository;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.alts.AltExemptCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.bukkit.configuration.file.FileConfiguration;

/** Wires alt-account detection and {@code /altexempt}. */
public final class AltsModule extends AbstractModule {
    private AltService alts;

    public AltsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "alts";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        AltRepository repository = new AltRepository(plugin.getDatabaseManager().connectionSource(), dialect,
                System::currentTimeMillis);
        PlayerNameRepository names = new PlayerNameRepository(plugin.getDatabaseManager().connectionSource(),
                dialect, System::currentTimeMillis);
        ThreadPoolExecutor executor = plugin.getScheduler().boundedPool("Allium-Alts", 1, 512);
        alts = new AltService(plugin, repository, names, executor);
        try {
            alts.enable();
        } catch (SQLException e) {
            alts = null;
            executor.shutdown();
            throw new IllegalStateException("alt storage is unavailable: " + e.getMessage(), e);
        }
        plugin.getCommandManager().register(new AltExemptCommand(plugin, alts));
        plugin.logger().info("Alt detection enabled: /altexempt.");
    }

    @Override
    public void onDisable() {
        if (alts != null) {
            alts.disable();
        }
        alts = null;
    }

    /** The alt service, or {@code null} while the module is not running. */
    public AltService alts() {
        return alts;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config) {
        return alts == null ? null : alts.prepareReload(config);
    }
}
