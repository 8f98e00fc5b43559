/*
 * Builds three sign services first and then a SignService that receives all of them, which is why
 * SignService is constructed last. Paid repairs and trade signs may each be null when their setup
 * fails, and that null is passed on; paid signs are always created. A reload replaces only the
 * SignService and reuses the three services.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.sign.PaidRepairService;
import codes.castled.allium.sign.PaidSignService;
import codes.castled.allium.sign.SignService;
import codes.castled.allium.sign.TradeSignRepository;
import codes.castled.allium.sign.TradeSignService;

import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

public final class SignsModule extends AbstractModule {
    private SignService signs;
    private PaidRepairService paidRepairs;
    private PaidSignService paidSigns;
    private TradeSignService tradeSigns;

    public SignsModule(final PluginStart plugin) { super(plugin); }
    @Override public String getName() { return "signs"; }

    @Override
    public void onEnable() {
        // Only an IllegalStateException is caught here. In that case enabling continues with paid
        // repairs null and a warning logged.
        try { paidRepairs = new PaidRepairService(plugin); paidRepairs.enable(); }
        catch (IllegalStateException ex) { paidRepairs = null; plugin.logger().warning("Paid repair signs are unavailable: " + ex.getMessage()); }
        paidSigns = new PaidSignService(plugin);
        tradeSigns = startTradeSigns();
        signs = new SignService(plugin, paidRepairs, paidSigns, tradeSigns);
        signs.enable();
    }

    private TradeSignService startTradeSigns() {
        // Without a database manager, trade signs are skipped and no warning is logged.
        if (plugin.getDatabaseManager() == null) return null;
        try {
            final TradeSignRepository repository = new TradeSignRepository(plugin.getDatabaseManager().connectionSource(),
                    plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
            repository.migrate();
            return new TradeSignService(plugin, repository);
        } catch (SQLException | RuntimeException ex) {
            plugin.logger().warning("Trade signs are unavailable: " + ex.getMessage());
            return null;
        }
    }

    public void reloadSettings() {
        // The replacement is built before the old service is closed, so if construction throws,
        // the running service stays in place.
        final SignService replacement = new SignService(plugin, paidRepairs, paidSigns, tradeSigns);
        if (signs != null) signs.close();
        signs = replacement;
        signs.enable();
    }

    @Override public void onDisable() {
        // SignService is closed first, before the services it was given.
        if (signs != null) signs.close();
        if (tradeSigns != null) { tradeSigns.close(); tradeSigns = null; }
        if (paidSigns != null) { paidSigns.close(); paidSigns = null; }
        if (paidRepairs != null) { paidRepairs.close(); paidRepairs = null; }
    }

    public SignService signs() { return signs; }
    public PaidRepairService paidRepairs() { return paidRepairs; }
    public PaidSignService paidSigns() { return paidSigns; }
    public TradeSignService tradeSigns() { return tradeSigns; }
    @Override public int reloadOrder() { return 80; }
    @Override public ReloadCoordinator.Prepared prepareReload(final FileConfiguration config) {
        return ReloadCoordinator.Prepared.of(this::reloadSettings);
    }
}
