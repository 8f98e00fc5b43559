/*
 * Builds the staff moderation services on a shared ModerationRepository and links them together.
 * ModerationService handles vanish and mute, and is also given to the messaging module as its
 * vanish and mute source. DisciplineService decides whether moderation actions are allowed, and
 * both services send their notices to StaffFeeds. ReportService reuses the moderation worker pool.
 * Discipline and inspection each get a single-worker pool of their own. Startup order matters:
 * storage migrates first, then moderation and discipline load, then the links are made, then
 * inspection, spy and the commands follow. Shutdown removes the cross-module links before stopping
 * services in reverse dependency order.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.moderation.CommandSpyCommand;
import codes.castled.allium.command.moderation.DisciplineCommand;
import codes.castled.allium.command.moderation.EnderchestCommand;
import codes.castled.allium.command.moderation.InvseeCommand;
import codes.castled.allium.command.moderation.MuteCommand;
import codes.castled.allium.command.moderation.MutesCommand;
import codes.castled.allium.command.moderation.ReportCommand;
import codes.castled.allium.command.moderation.SpectateCommand;
import codes.castled.allium.command.moderation.SpyCommand;
import codes.castled.allium.command.moderation.UnmuteCommand;
import codes.castled.allium.command.moderation.VanishCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.discord.DiscordFeeds;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.moderation.DisciplineService;
import codes.castled.allium.moderation.InspectionService;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.moderation.ReportService;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Wires staff tooling — vanish, mute, discipline, inspection, staff spy, and reports. Mute and
 * vanish feed the messaging module via late-bound sources.
 */
public final class ModerationModule extends AbstractModule {
    private ModerationRepository repository;
    private ModerationService moderation;
    private DisciplineService discipline;
    private InspectionService inspection;
    private StaffSpyService spy;
    private StaffFeeds feeds;
    private ReportService reports;

    public ModerationModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "moderation";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        // All of the services below share this one repository, which sits on the plugin-wide
        // connection source.
        repository = new ModerationRepository(plugin.getDatabaseManager().connectionSource(), dialect,
                System::currentTimeMillis);
        try {
            // A migration failure stops enable before any pool or service is created.
            repository.migrate();
        } catch (SQLException e) {
            throw new IllegalStateException("moderation storage is unavailable: " + e.getMessage(), e);
        }
        // Two workers on MySQL, one otherwise.
        int workers = dialect == SqlDialect.MYSQL ? 2 : 1;
        // The same executor is passed to both ModerationService and ReportService. With MySQL,
        // reports and moderation work compete for two workers, and otherwise for one.
        ThreadPoolExecutor executor =
                plugin.getScheduler().boundedPool("Allium-Moderation", workers, 512);
        moderation = new ModerationService(plugin, repository, executor, System::currentTimeMillis);
        try {
            // The moderation state is loaded here, so a SQL failure aborts enable before the
            // messaging module is pointed at this service.
            moderation.enable();
        } catch (SQLException e) {
            throw new IllegalStateException("moderation state could not be loaded: " + e.getMessage(), e);
        }
        // The link is only made when the messaging module exists and has already enabled, that is,
        // when messaging() is not null. Otherwise messaging runs without vanish or mute input, and
        // nothing is logged about it.
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule message
                && message.messaging() != null) {
            message.messaging().setVanishSource(moderation);
            message.messaging().setMuteSource(moderation);
        }
        ThreadPoolExecutor disciplineExecutor =
                plugin.getScheduler().boundedPool("Allium-Discipline", 1, 512);
        discipline = new DisciplineService(plugin, repository, disciplineExecutor, System::currentTimeMillis);
        try {
            // Any exception, not only SQLException, makes the code disable discipline before
            // rethrowing. This releases whatever discipline started before it failed.
            discipline.enable();
        } catch (Exception e) {
            discipline.disable();
            throw new IllegalStateException("discipline enforcement could not initialize", e);
        }
        // From here on, moderation actions are gated by the discipline service's authorizeAction.
        moderation.setActionPolicy(discipline::authorizeAction);
        // Staff feeds relay moderation and discipline notices to Discord.
        feeds = new StaffFeeds(plugin);
        // Both services send notices to the same feeds::moderation sink. onDisable detaches them
        // again with setNotices(null).
        moderation.setNotices(feeds::moderation);
        discipline.setNotices(feeds::moderation);
        // Reports use the staff feeds and share the moderation pool.
        reports = new ReportService(plugin, repository, feeds, executor, System::currentTimeMillis);
        // One DisciplineCommand is registered for each spec in DISCIPLINE_SPECS. All of them share
        // the single discipline service.
        for (CommandSpec spec : CoreCommandSpecs.DISCIPLINE_SPECS) {
            plugin.getCommandManager().register(new DisciplineCommand(
                    plugin, discipline, spec));
        }
        ThreadPoolExecutor inspectionExecutor =
                plugin.getScheduler().boundedPool("Allium-Inspection", 1, 256);
        // Inspection is given the discipline service, so discipline must be enabled first.
        inspection = new InspectionService(plugin, repository, discipline, inspectionExecutor);
        inspection.enable();
        spy = new StaffSpyService(plugin);
        spy.enable();
        plugin.getCommandManager().register(new VanishCommand(
                plugin, moderation));
        plugin.getCommandManager().register(new MuteCommand(
                plugin, moderation));
        plugin.getCommandManager().register(new UnmuteCommand(
                plugin, moderation));
        plugin.getCommandManager().register(new MutesCommand(
                plugin, moderation));
        plugin.getCommandManager().register(new InvseeCommand(
                plugin, inspection));
        plugin.getCommandManager().register(new EnderchestCommand(
                plugin, inspection));
        plugin.getCommandManager().register(new CommandSpyCommand(
                plugin, spy));
        plugin.getCommandManager().register(new SpyCommand(
                plugin, spy));
        plugin.getCommandManager().register(new SpectateCommand(
                plugin, spy));
        plugin.getCommandManager().register(
                ReportCommand.report(plugin, reports));
        plugin.getCommandManager().register(
                ReportCommand.escalate(plugin, reports));
        plugin.getCommandManager().register(
                ReportCommand.helpop(plugin, reports));
        plugin.logger().info("Moderation enabled: /vanish, /mute, /unmute, /mutes, /invsee, /enderchest,"
                + " /commandspy, /spy, /spectate, /report, /escalate, /helpop.");
        List<String> active = new ArrayList<>();
        // Every known feed is listed, but only feeds whose route is enabled are included. A route
        // with an empty channel is written as "<key> (webhook)" and any other route as "<key>
        // (<channel>)". An empty list produces the setup hint instead.
        for (DiscordFeeds.Feed feed : DiscordFeeds.Feed.values()) {
            DiscordFeeds.Route route = feeds.settings().route(feed);
            if (route.enabled()) {
                active.add(feed.key() + (route.channel().isEmpty() ? " (webhook)" : " (" + route.channel() + ")"));
            }
        }
        plugin.logger().info(active.isEmpty()
                ? "No Discord staff feeds are set up (discord.channels in config.yml)."
                : "Discord staff feeds: " + String.join(", ", active) + ".");
    }

    @Override
    public void onDisable() {
        // The messaging sources are detached first, so messaging stops consulting a moderation
        // service that is about to be disabled.
        if (plugin.getModuleManager().getModule("messaging") instanceof MessagingModule msg && msg.messaging() != null) {
            msg.messaging().setVanishSource(null);
            msg.messaging().setMuteSource(null);
        }
        // Services stop in reverse dependency order: spy, then inspection, which uses discipline,
        // then discipline, then moderation. Each is checked for null in case enable failed part
        // way through.
        if (spy != null) {
            spy.disable();
        }
        if (inspection != null) {
            inspection.disable();
        }
        if (discipline != null) {
            // Notices are removed before disable, so shutdown work cannot post to the staff feeds.
            discipline.setNotices(null);
            discipline.disable();
        }
        if (moderation != null) {
            moderation.setNotices(null);
            moderation.disable();
        }
    }

    /** The moderation Discord feeds, or {@code null} before enable. */
    public StaffFeeds feeds() {
        return feeds;
    }

    /** The report service, or {@code null} before enable. */
    public ReportService reports() {
        return reports;
    }

    /** Re-reads the staff Discord feed and report settings. */
    public void reloadFeeds() {
        // Each part is checked separately because enable may have stopped before creating reports.
        if (feeds != null) {
            feeds.reload();
        }
        if (reports != null) {
            reports.reloadSettings();
        }
    }

    public ModerationService moderation() {
        return moderation;
    }

    /** The discipline ledger service, or {@code null} before enable. */
    public DisciplineService discipline() {
        return discipline;
    }

    public InspectionService inspection() {
        return inspection;
    }

    public StaffSpyService spy() {
        return spy;
    }

    public ModerationRepository repository() {
        return repository;
    }

    @Override
    public int reloadOrder() {
        return 70;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config) {
        // Null means this module offers no reload step while moderation is not running.
        if (moderation == null) {
            return null;
        }
        // Re-read moderation, discipline, inspection and feed settings on the apply phase.
        return ReloadCoordinator.Prepared.of(() -> {
            // Moderation is reloaded unconditionally, because the outer check guarantees it
            // exists. Discipline and inspection are still checked, since enable may have failed
            // before creating them.
            moderation.reloadSettings();
            if (discipline != null) {
                discipline.reloadSettings();
            }
            if (inspection != null) {
                inspection.reloadSettings();
            }
            reloadFeeds();
        });
    }
}
