/*
 * Sets up the player information service and registers the player information commands against it.
 * Two repositories share the plugin's connection source, the SQL dialect and the wall clock: one
 * for player info and one for player names. Both are handed to a single PlayerInfoService that
 * runs on a one-worker pool. Storage setup happens inside info.enable(), so commands are
 * registered only after enable succeeds. Every command shares that one service instance, and a
 * reload simply re-reads its settings.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.info.AfkCommand;
import codes.castled.allium.command.info.ListCommand;
import codes.castled.allium.command.info.NearCommand;
import codes.castled.allium.command.info.PlaytimeCommand;
import codes.castled.allium.command.info.SeenCommand;
import codes.castled.allium.command.info.WhoisCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.info.PlayerInfoRepository;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Wires the public player-information utilities: {@code /seen}, {@code /list}, {@code /whois},
 * {@code /near}, {@code /afk}, and {@code /playtime}.
 */
public final class PlayerInfoModule extends AbstractModule {
    private PlayerInfoRepository repository;
    private PlayerNameRepository nameRepository;
    private PlayerInfoService info;

    public PlayerInfoModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "info";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        // No migration is run here. Any storage failure comes from info.enable() below.
        repository = new PlayerInfoRepository(plugin.getDatabaseManager().connectionSource(), dialect,
                System::currentTimeMillis);
        nameRepository = new PlayerNameRepository(
                plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);
        // A single worker handles all player info jobs, so they run one at a time in submission
        // order.
        ThreadPoolExecutor executor =
                plugin.getScheduler().boundedPool("Allium-PlayerInfo", 1, 512);
        info = new PlayerInfoService(plugin, repository, nameRepository, executor, System::currentTimeMillis);
        try {
            // A SQL failure is wrapped unchecked, which aborts enable before any command is
            // registered.
            info.enable();
        } catch (SQLException e) {
            throw new IllegalStateException("player info storage is unavailable: " + e.getMessage(), e);
        }
        plugin.getCommandManager().register(new ListCommand(plugin, info));
        plugin.getCommandManager().register(new SeenCommand(plugin, info));
        plugin.getCommandManager().register(new WhoisCommand(plugin, info));
        plugin.getCommandManager().register(new NearCommand(plugin, info));
        plugin.getCommandManager().register(new AfkCommand(plugin, info));
        plugin.getCommandManager().register(new PlaytimeCommand(plugin, info));
        plugin.logger().info("Player info utilities enabled: /list, /seen, /whois, /near, /afk.");
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that threw before the service was created.
        if (info != null) {
            info.disable();
        }
    }

    public PlayerInfoService info() {
        return info;
    }

    public PlayerInfoRepository repository() {
        return repository;
    }

    @Override
    public int reloadOrder() {
        // This is this module's place in the reload sequence, next to moderation at 70 and
        // modguard at 150.
        return 75;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config) {
        // The shared config is not read here. Null means this module has no reload step while it
        // is not running, and otherwise the apply phase calls the service's reloadSettings.
        return info == null ? null : ReloadCoordinator.Prepared.of(info::reloadSettings);
    }
}
