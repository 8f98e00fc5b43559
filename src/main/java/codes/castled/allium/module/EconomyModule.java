/*
 * Wires the economy into the plugin's module lifecycle. onEnable builds the EconomyRuntime on the
 * shared database and enables it, registers one EconomyCommands per economy spec and, when Vault
 * is present, offers a VaultEconomyProvider as Vault's Economy service; onDisable withdraws the
 * provider and closes the runtime. A reload re-reads the economy settings through the live runtime.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.EconomyCommands;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.EconomyUnavailableException;
import codes.castled.allium.economy.VaultEconomyProvider;
import codes.castled.allium.naming.NameCache;

import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.ServicePriority;

public final class EconomyModule extends AbstractModule {

    private EconomyRuntime runtime;
    /** The provider offered to Vault, or null when Vault is absent or the module is off. */
    private VaultEconomyProvider vault;

    public EconomyModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "economy";
    }

    @Override
    public void onEnable() {
        if (plugin.getDatabaseManager() == null) {
            throw new IllegalStateException("economy requires the database");
        }
        try {
            runtime = new EconomyRuntime(plugin);
        } catch (SQLException exception) {
            throw new IllegalStateException("economy storage is unavailable: " + exception.getMessage(), exception);
        }
        runtime.enable();
        for (CommandSpec definition : CoreCommandSpecs.ECONOMY_SPECS) {
            plugin.getCommandManager().register(new EconomyCommands(definition, runtime));
        }
        // Vault's API classes are present only with Vault installed, so the provider is offered
        // only then.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            vault = new VaultEconomyProvider(runtime, this::vaultAccount);
            plugin.getServer().getServicesManager().register(Economy.class, vault,
                    PluginStart.bukkitPlugin(plugin), ServicePriority.Normal);
        }
        plugin.logger().info("Economy enabled on " + plugin.getDatabaseManager().getType()
                + (vault != null ? "; registered as Vault's economy." : "."));
    }

    /**
     * Vault asks by name and waits for the answer: an online player first, then the name index.
     * A name the index cannot answer in time makes the economy unavailable for that call.
     */
    private UUID vaultAccount(String name) {
        var names = plugin.getPlayerNames();
        if (names == null) {
            throw new EconomyUnavailableException("player names are unavailable");
        }
        try {
            Optional<NameCache.Entry> found = names.resolve(name).get(5, TimeUnit.SECONDS);
            return found.map(NameCache.Entry::uuid).orElse(null);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new EconomyUnavailableException("player name lookup interrupted", exception);
        } catch (Exception exception) {
            throw new EconomyUnavailableException("player name lookup failed", exception);
        }
    }

    @Override
    public void onDisable() {
        // The provider is withdrawn first, so Vault stops handing it out before the runtime
        // refuses work. The null checks make a second call, or one after a failed enable, do
        // nothing.
        if (vault != null) {
            plugin.getServer().getServicesManager().unregister(Economy.class, vault);
            vault = null;
        }
        if (runtime != null) {
            runtime.close();
            runtime = null;
        }
    }

    public EconomyRuntime runtime() {
        return runtime;
    }

    @Override
    public int reloadOrder() {
        return 40;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        var current = runtime;
        return current == null ? null : current.prepareReload(configuration);
    }
}
