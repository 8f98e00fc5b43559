/*
 * Migrates teleport and onboarding storage, then wires three services together. Companion
 * teleports come first, then the teleport service, which reports arrivals to them, then
 * onboarding, which is built on the teleport service. Enable runs service, companions, onboarding,
 * and disable runs the reverse. Other modules reach the teleport service through teleports(), and
 * reloads are handed to that service alone.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.teleport.TeleportCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.spawn.OnboardingRepository;
import codes.castled.allium.spawn.OnboardingService;
import codes.castled.allium.teleport.CompanionTeleports;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.teleport.TeleportService;

import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The teleport module: sets up teleport and onboarding storage, the {@link TeleportService}, companion
 * teleports and onboarding, and registers the teleport commands.
 */
public final class TeleportModule extends AbstractModule {

    private TeleportService service;
    private CompanionTeleports companions;
    private OnboardingService onboarding;

    public CompanionTeleports companions() {
        return this.companions;
    }

    public OnboardingService onboarding() {
        return this.onboarding;
    }

    public TeleportModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "teleport";
    }

    @Override
    public void onEnable() {
        final TeleportRepository repository = new TeleportRepository(
                this.plugin.getDatabaseManager().connectionSource(),
                this.plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        final OnboardingRepository onboarding = new OnboardingRepository(
                this.plugin.getDatabaseManager().connectionSource(), this.plugin.getDatabaseManager().dialect(),
                System::currentTimeMillis);
        // Both migrations run before any service exists, so either failure aborts the enable with
        // nothing created.
        try {
            repository.migrate();
            onboarding.migrate();
        } catch (final SQLException ex) {
            throw new IllegalStateException("teleport storage unavailable", ex);
        }
        // Created first because the teleport service takes its arrived method as a callback.
        this.companions = new CompanionTeleports(this.plugin);
        this.service = new TeleportService(this.plugin, repository,
                this.plugin.getScheduler().boundedPool("Allium-Teleport", 1, 512), this.companions::arrived);
        this.onboarding = new OnboardingService(this.plugin, onboarding, this.service);
        this.service.enable();
        this.companions.enable();
        this.onboarding.enable();
        // One TeleportCommand is registered per spec, all sharing the same service.
        for (final CommandSpec spec : CoreCommandSpecs.TELEPORT_SPECS) {
            this.plugin.getCommandManager().register(new TeleportCommand(this.plugin, this.service, spec));
        }
    }

    @Override
    public void onDisable() {
        if (this.onboarding != null) this.onboarding.close();
        if (this.companions != null) this.companions.close();
        if (this.service != null) this.service.disable();
    }

    public TeleportService teleports() {
        return this.service;
    }

    @Override
    public int reloadOrder() {
        // Other modules order their reloads against this 50: travel reloads at 60 and rtp at 120.
        return 50;
    }

    /** Reload participation is delegated to the teleport service. */
    @Override
    public ReloadCoordinator.Prepared prepareReload(
            final FileConfiguration stagedConfig) throws Exception {
        // Returns null instead of a prepared step while the service does not exist; otherwise the
        // service handles the staged config itself.
        return this.service == null ? null : this.service.prepareReload(stagedConfig);
    }
}
