/*
 * Wires the worth feature into the plugin's module lifecycle. onEnable builds a WorthService, then
 * a SellService built on it, registers the three worth commands and logs a summary of what loaded.
 * onDisable tears both down in reverse order and clears the fields. The reload hooks delegate to
 * the WorthService and treat a module that never loaded as having nothing to reload.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.worth.SellCommand;
import codes.castled.allium.command.worth.SetWorthCommand;
import codes.castled.allium.command.worth.WorthCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

public final class WorthModule extends AbstractModule {

    private WorthService worth;
    private SellService sell;

    public WorthModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "worth";
    }

    @Override
    public void onEnable() {
        worth = new WorthService(plugin);
        try {
            worth.enable();
        } catch (Exception exception) {
            worth = null;
            throw new IllegalStateException("worth.yml could not be read", exception);
        }

        sell = new SellService(plugin, worth);
        sell.enable();
        plugin.getCommandManager().register(new WorthCommand(plugin, worth, sell));
        plugin.getCommandManager().register(new SellCommand(plugin, worth, sell));
        plugin.getCommandManager().register(new SetWorthCommand(plugin, worth));
        // The bulk clause reads confirmBulkSeconds: 10 gives "confirmed within 10s.", while 0 or
        // less gives "sold at once.". The economy note is appended only when
        // PaidWorkflowSupport.ready returns false.
        plugin.logger().info("Worth enabled: " + worth.settings().prices().size() + " item prices, "
                + worth.settings().multipliers().size() + " multiplier(s), bulk sales "
                + (worth.settings().confirmBulkSeconds() > 0
                ? "confirmed within " + worth.settings().confirmBulkSeconds() + "s."
                : "sold at once.")
                + (PaidWorkflowSupport.ready(plugin) ? "" : " The economy is not running, so /sell is unavailable."));
    }

    @Override
    public void onDisable() {
        // Sell is closed before worth because it was constructed from the WorthService. The null
        // checks make a second call, or a call after a failed enable, do nothing.
        if (sell != null) {
            sell.close();
            sell = null;
        }
        if (worth != null) {
            worth.disable();
            worth = null;
        }
    }

    public WorthService worth() {
        return worth;
    }

    public SellService sell() {
        return sell;
    }

    @Override
    public int reloadOrder() {
        return 130;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration)
            throws IOException, InvalidConfigurationException {
        return prepareReload();
    }

    /**
     * With no WorthService loaded this returns a prepared step with an empty action, so a
     * coordinated reload still goes ahead. The override above ignores its configuration argument.
     */
    public ReloadCoordinator.Prepared prepareReload() throws IOException, InvalidConfigurationException {
        return worth == null ? ReloadCoordinator.Prepared.of(() -> {
        }) : worth.prepareReload();
    }

    public boolean reloadSettings() {
        return worth == null || worth.reload();
    }
}
