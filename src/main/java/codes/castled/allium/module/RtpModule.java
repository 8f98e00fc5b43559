/*
 * Checks once at enable that the teleport module is enabled. It then builds the rtp service with a
 * supplier that re-resolves the teleport service on each use, and registers /rtp and /settpr
 * against that service. A failed rtp.yml read leaves rtp null and fails the enable; disable and
 * reload both treat a null rtp as not running.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.teleport.RtpCommand;
import codes.castled.allium.command.teleport.SetTprCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.teleport.TeleportService;

import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.WorldInfo;

/**
 * Owns the random-teleport locations and /rtp and /settpr. Requires the teleport module, whose
 * service is looked up live on each use.
 */
public final class RtpModule extends AbstractModule {

    private RtpService rtp;

    public RtpModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "rtp";
    }

    @Override
    public void onEnable() {
        // This check guards only the enable. Later lookups go through teleports(), which returns
        // null once the teleport module is missing or disabled.
        if (!(this.plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleports)
                || !teleports.isEnabled()) {
            throw new IllegalStateException("random teleport needs the teleport module");
        }
        this.rtp = new RtpService(this.plugin, this::teleports);
        // A broken rtp.yml fails the enable.
        try {
            this.rtp.enable();
        } catch (final Exception ex) {
            // Cleared before rethrowing so that onDisable does not call disable on a service that
            // never finished enabling.
            this.rtp = null;
            throw new IllegalStateException("rtp.yml could not be read", ex);
        }
        this.plugin.getCommandManager().register(new RtpCommand(this.plugin, this.rtp));
        this.plugin.getCommandManager().register(
                new SetTprCommand(this.rtp, () -> this.plugin.getServer().getWorlds().stream()
                        .map(WorldInfo::getName).toList()));
        this.plugin.logger().info("Random teleport enabled: " + this.rtp.settings().locations().size()
                + " named location(s), default '" + this.rtp.settings().defaultLocation()
                + "', " + this.rtp.settings().findAttempts() + " tries per search, "
                + (this.rtp.settings().firstJoin() ? "first-join RTP on." : "first-join RTP off."));
    }

    @Override
    public void onDisable() {
        if (this.rtp != null) {
            this.rtp.disable();
            this.rtp = null;
        }
    }

    private TeleportService teleports() {
        // Returns null rather than throwing, so users of the supplier receive null whenever the
        // teleport module is absent or disabled.
        return this.plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleports
                && teleports.isEnabled() ? teleports.teleports() : null;
    }

    public RtpService rtp() {
        return this.rtp;
    }

    @Override
    public int reloadOrder() {
        // 120 places this module after the teleport module's 50 in the reload order.
        return 120;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(
            final FileConfiguration stagedConfig)
            throws IOException, InvalidConfigurationException {
        // The staged configuration is ignored; the reload reads rtp.yml through the no-argument
        // overload.
        return this.prepareReload();
    }

    /** Prepares a reload of rtp.yml; a no-op when the service is not running. */
    public ReloadCoordinator.Prepared prepareReload() throws IOException, InvalidConfigurationException {
        return this.rtp == null ? ReloadCoordinator.Prepared.of(() -> { })
                : this.rtp.prepareReload();
    }

    /** Reloads the settings; true when the service is not running. */
    public boolean reloadSettings() {
        // Returns the service's own reload result while it runs.
        return this.rtp == null || this.rtp.reload();
    }
}
