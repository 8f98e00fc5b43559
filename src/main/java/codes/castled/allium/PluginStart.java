/*
 * Boots, reloads and shuts down the Allium runtime as a Bukkit Plugin, either wrapping a host
 * JavaPlugin or standing alone. onEnable builds services in a fixed order: logger and scheduler,
 * configuration and language, item signing and the core item manifest, protection hooks, database,
 * name index, commands, listeners and modules, placeholders, then addons. When a required step
 * fails it disables the plugin and returns early. Resource pack state is shared by onLoad, the
 * startup report, reloads and refreshResourcePack through activePackGeneration, packDelivery and
 * the owner frozen at startup. Reloads go through a coordinator with named, numbered participants,
 * and onDisable releases the services in roughly the reverse order.
 */
package codes.castled.allium;

import codes.castled.allium.command.AlliumCommand;
import codes.castled.allium.command.CommandManager;
import codes.castled.allium.command.HelpCommand;
import codes.castled.allium.command.SettingsCommand;
import codes.castled.allium.config.ConfigManager;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.config.ReloadReport;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.listener.ListenerManager;
import codes.castled.allium.message.LanguageManager;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.placeholder.AlliumPlaceholders;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.restart.AutoRestart;
import codes.castled.allium.scheduler.AlliumScheduler;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.util.AlliumLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Plugin directly instead of extending JavaPlugin, so every Plugin method below either
 * forwards to host or returns a fixed value.
 */
public class PluginStart implements Plugin, AlliumRuntime {
    /**
     * Set at the very start of onEnable and cleared at the very end of onDisable. An early return
     * from a failed startup leaves it set.
     */
    private static PluginStart instance;

    /**
     * The Bukkit plugin hosting Allium, or null when there is none. Host-owned
     * Bukkit resources — data folder, config, logger, server, commands, the
     * services manager — go through it; {@link #bukkitPlugin()} returns the
     * host when present and this instance otherwise.
     */
    private final org.bukkit.plugin.java.JavaPlugin host;

    private AlliumLogger logger;
    private ConfigManager configManager;
    private AutoRestart autoRestart;
    private LanguageManager languageManager;
    private MessageManager messageManager;
    /**
     * Null when enabling the name index threw an SQLException during startup.
     */
    private codes.castled.allium.naming.PlayerNameService playerNames;
    private AlliumPlaceholders placeholders;
    private DatabaseManager databaseManager;
    private ItemService itemService;
    private ProtectionService protectionService;
    private ModuleManager moduleManager;
    private CommandManager commandManager;
    private ListenerManager listenerManager;
    private AssetManifest packManifest;
    private AlliumScheduler scheduler;
    /**
     * Created only when the startup owner sends a URL and the generation has a core artifact, or
     * lazily by a later standalone refresh. Otherwise it stays null.
     */
    private codes.castled.allium.pack.delivery.PackDelivery packDelivery;
    /** The most recently assembled pack generation. */
    private volatile codes.castled.allium.pack.delivery.PackGeneration activePackGeneration;

    /** Delegates host-owned Bukkit resources to {@code host}. */
    public PluginStart(org.bukkit.plugin.java.JavaPlugin host) {
        // The host is final, so every delegating method below always targets the same object for
        // this instance's lifetime.
        this.host = host;
    }

    /** Creates an instance without a host; {@link #bukkitPlugin()} then returns this instance. */
    protected PluginStart() {
        // Without a host, bukkitPlugin returns this, namespace falls back to "allium", getCommand
        // returns null and isEnabled reports false.
        this.host = null;
    }

    /** The {@link Plugin} Bukkit collaborators must be handed. */
    public org.bukkit.plugin.Plugin bukkitPlugin() {
        return host != null ? host : this;
    }

    /** Static-context variant of {@link #bukkitPlugin()}. */
    public static org.bukkit.plugin.Plugin bukkitPlugin(org.bukkit.plugin.Plugin plugin) {
        // A PluginStart that has a host is swapped for that host. Any other Plugin, including a
        // hostless PluginStart, is returned unchanged, and null stays null because instanceof
        // fails.
        return plugin instanceof PluginStart start && start.host != null ? start.host : plugin;
    }

    /**
     * The namespace this instance owns platform resources under —
     * the host's lowercased name, or {@code allium} without a named host.
     */
    public String namespace() {
        // Only a host with a non-null, non-empty name contributes. For example, a host named
        // "Allium" yields "allium".
        if (host != null) {
            String name = host.getName();
            if (name != null && !name.isEmpty()) {
                // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
                // the namespace is the same on every machine.
                return name.toLowerCase(java.util.Locale.ROOT);
            }
        }
        // Reached both with no host and with a host whose name is null or empty.
        return "allium";
    }

    /** The host plugin, or null when there is none. */
    @Nullable
    public org.bukkit.plugin.java.JavaPlugin javaPlugin() {
        return host;
    }

    /**
     * The owner frozen for the session. It stays NONE until reportCorePack reads the settings, and
     * it also stays NONE when the bundled pack info is missing or unreadable. Reloads and
     * refreshes compare against this value.
     */
    private codes.castled.allium.pack.ResourcePackSettings.Owner startupPackOwner =
            codes.castled.allium.pack.ResourcePackSettings.Owner.NONE;
    private codes.castled.allium.addon.AlliumApiService addonApi;
    private codes.castled.allium.addon.AddonManager addonManager;
    private codes.castled.allium.importer.ImportApplyCoordinator importApplyCoordinator;
    /**
     * Only read by displayEnabledHeader to report how long onEnable took.
     */
    private long startupStartTime;

    @Override
    public void onEnable() {
        // Taken first so the reported boot time covers every step below.
        startupStartTime = System.currentTimeMillis();
        // Published before any component is constructed, so getInstance returns this instance for
        // the rest of onEnable.
        instance = this;
        // Startup uses this logger throughout; onLoad runs before it exists and therefore uses
        // getLogger instead.
        logger = new AlliumLogger(this);

        logger.info("Starting Allium...");
        // Built early because the name index pool, the provider diagnostics and the signing-key
        // audit below all draw on it. onDisable closes it with a five-second bound.
        scheduler = new codes.castled.allium.scheduler.AlliumScheduler(
                codes.castled.allium.scheduler.BukkitServerThread.global(this), logger::severe);
        // Only logs a warning; startup continues either way.
        if (codes.castled.allium.core.FaultInjection.enabled()) {
            logger.warning(
                    "Fault injection is enabled (-Dallium.fault-injection=true). "
                            + "This is for disposable test servers only: armed fault points make Allium operations fail on purpose.");
        }

        // Configuration must be loaded first: the language manager takes its sync manager and
        // reads locale settings from it.
        configManager = new ConfigManager(this);
        configManager.loadAll();

        // The language manager is loaded before the message manager is built on top of it, and
        // startup message lookups depend on it.
        languageManager = new LanguageManager(this, configManager.getSyncManager());
        languageManager.load();

        // Requires the language manager to be already loaded.
        messageManager = new MessageManager(this, languageManager);

        // Called after messages are ready and before any item or database setup.
        codes.castled.allium.compat.GodModeCompatProvider.init(this);

        // The HMAC secret signs Allium item stacks; without it startup stops.
        codes.castled.allium.item.ItemHmacSigner signer;
        // On an IOException the plugin is disabled and onEnable returns, leaving itemService, the
        // database, the managers and every later field null.
        try {
            signer = codes.castled.allium.item.ItemHmacSigner.loadOrGenerate(
                    getDataFolder().toPath().resolve(".item-hmac-secret"));
        } catch (IOException e) {
            logger.severe("Failed to initialize item HMAC secret: " + e.getMessage());
            // Disabling goes through bukkitPlugin(), so Bukkit disables the host when there is
            // one, and the return skips all remaining setup.
            getServer().getPluginManager().disablePlugin(bukkitPlugin());
            return;
        }
        // Item service warnings are routed to the Allium logger's warning level.
        itemService = new ItemService(signer, logger::warning);
        // IllegalArgumentException is caught together with IOException, so a malformed manifest
        // stops startup just like an unreadable one.
        try {
            // The one manifest feeds three consumers in order: item registration, the core tool
            // models and the GUI icons.
            packManifest = codes.castled.allium.pack.CoreItems.loadManifest(getClassLoader());
            codes.castled.allium.pack.CoreItems
                    .definitions(packManifest)
                    .forEach(itemService::registerAlliumItem);
            itemService.setCoreToolModels(packManifest);
            codes.castled.allium.gui.GuiIcons.init(this, packManifest);
        } catch (IOException | IllegalArgumentException e) {
            // Without the manifest no core item can be registered, so this
            // is a hard stop.
            logger.severe("Failed to load the core item manifest: " + e.getMessage());
            // Same hard stop as the signing secret, but the item service already exists at this
            // point.
            getServer().getPluginManager().disablePlugin(bukkitPlugin());
            return;
        }

        // Surface pack health up front; problems here warn without failing startup.
        reportCorePack();

        // Item provider adapters register into the ItemService registry.
        codes.castled.allium.item.provider.ProviderAdapterBootstrap.registerAll(
                bukkitPlugin(), getServer().getPluginManager(), itemService, logger::info, logger::warning);

        // World-protection hooks.
        protectionService = new codes.castled.allium.protection.ProtectionService(
                codes.castled.allium.protection.ProtectionHookBootstrap.loadAll(
                        getServer().getPluginManager(), logger::info, logger::warning),
                getServer().getPluginManager(),
                logger::warning);

        // Any exception from construction or connect is fatal. Placed before the name index, which
        // needs the connection source and dialect.
        try {
            databaseManager = new DatabaseManager(this);
            databaseManager.connect();
        } catch (Exception e) {
            logger.severe("Failed to initialize database: " + e.getMessage());
            // Commands, listeners, modules and addons are never created when the database fails.
            getServer().getPluginManager().disablePlugin(bukkitPlugin());
            return;
        }

        // The name index is not fatal when it cannot be enabled: mail and
        // offline-name completion are then off.
        playerNames = new codes.castled.allium.naming.PlayerNameService(
                this,
                new codes.castled.allium.naming.PlayerNameRepository(
                        databaseManager.connectionSource(),
                        databaseManager.dialect(),
                        System::currentTimeMillis),
                Math.max(1, Math.min(
                        1_000_000, getConfig().getInt("player-names.cache-size", 10_000))),
                scheduler.boundedPool("Allium-Names", 1, 1024));
        // The cache size passed above is clamped into 1..1,000,000 with a default of 10,000. For
        // example, 0 becomes 1 and 5,000,000 becomes 1,000,000. Only an SQLException is absorbed
        // here; other exceptions from enable propagate out of onEnable.
        try {
            playerNames.enable();
        } catch (java.sql.SQLException e) {
            logger.warning("The player name index is unavailable (mail and offline-name completion are off): " + e.getMessage());
            // Nulling the field is what makes getPlayerNames report the index as unavailable.
            playerNames = null;
        }

        // Both managers exist before modules load. Every register call below precedes the single
        // registerAll call for each manager.
        commandManager = new CommandManager(this);
        listenerManager = new ListenerManager(this);

        // Registered ahead of the modules.
        importApplyCoordinator =
                new codes.castled.allium.importer.ImportApplyCoordinator(this);
        // Registered before moduleManager.loadModules runs. The listener manager only registers
        // with Bukkit later, in registerAll.
        listenerManager.register(importApplyCoordinator);

        moduleManager = new ModuleManager(this);
        // Modules load before the core commands are registered, so module commands and core
        // commands both go through the single registerAll below.
        moduleManager.loadModules();

        commandManager.register(new AlliumCommand(this));
        commandManager.register(new HelpCommand(this));
        // Two SettingsCommand instances are registered, differing only in the boolean flag.
        commandManager.register(new SettingsCommand(this, true));
        commandManager.register(new SettingsCommand(this, false));
        // The redeem command is registered both as a command and as a listener, so one object
        // serves both roles.
        var redeemCommand = new codes.castled.allium.command.RedeemCommand(this);
        commandManager.register(redeemCommand);
        listenerManager.register(redeemCommand);
        listenerManager.register(new codes.castled.allium.chat.JoinQuitMessages(this));
        autoRestart = new codes.castled.allium.restart.AutoRestart(this);
        // reload runs before registration, so auto-restart state is loaded before its command and
        // vote command are registered.
        autoRestart.reload();
        commandManager.register(autoRestart);
        commandManager.register(autoRestart.voteCommand());
        // Called once after every core and module command is added. A register call made after
        // this point is not covered by this call.
        commandManager.registerAll();
        codes.castled.allium.command.CoreLabelClaim.install(this);
        // Listeners are registered with Bukkit after the commands.
        listenerManager.registerAll();

        // Restart placeholders answered by the auto-restart scheduler.
        placeholders = new AlliumPlaceholders(this);
        // Each of the three names gets its own lambda, which captures that name. The player
        // argument is ignored, and autoRestart is already non-null here.
        for (String placeholderName :
                java.util.List.of("restart_time", "restart_seconds", "restart_scheduled")) {
            placeholders.register(placeholderName, player -> autoRestart.placeholder(placeholderName));
        }
        // Started only after all three restart placeholders are registered.
        placeholders.start();

        // Diagnostics run on the scheduler after provider adapters and all commands and listeners
        // are in place.
        new codes.castled.allium.item.provider.ProviderStartupDiagnostics(
                        itemService, getServer().getPluginManager(), logger::warning)
                .install(scheduler);

        // Signing-key audit: loaded inventories carrying a key id the
        // keyring cannot verify are reported.
        new codes.castled.allium.item.ItemSigningKeyAudit(signer, logger::severe)
                .install(bukkitPlugin(), scheduler);

        // Addons: fetch auto-downloaded addons, then register the core
        // services and install the addon API. A refreshed pack is exported
        // when anything was fetched.
        addonManager = new codes.castled.allium.addon.AddonManager(this);
        // The returned count of fetched addons decides below whether the pack is exported again.
        int autoFetched = addonManager.ensureAutoDownloaded();
        // The API object is created before the core services are registered but installed only
        // after them, so both services exist when install runs.
        addonApi = new codes.castled.allium.addon.AlliumApiService(this);
        // Registered under bukkitPlugin(), so with a host, onDisable's unregisterAll(host) removes
        // it.
        getServer()
                .getServicesManager()
                .register(
                        codes.castled.allium.api.MenuData.class,
                        new codes.castled.allium.addon.CoreMenuData(this),
                        bukkitPlugin(),
                        org.bukkit.plugin.ServicePriority.Normal);
        // The trade catalog is backed by the same item service that holds the core items
        // registered above.
        getServer()
                .getServicesManager()
                .register(
                        codes.castled.allium.api.TradeItemCatalog.class,
                        new codes.castled.allium.addon.CoreTradeItemCatalog(itemService),
                        bukkitPlugin(),
                        org.bukkit.plugin.ServicePriority.Normal);
        // Installed only after both core services are registered.
        addonApi.install();
        if (autoFetched > 0) {
            // The refresh reply goes to the info log, since there is no command sender at boot.
            refreshResourcePack(logger::info);
        }

        // One-line posture summary so a missing key shows up in the boot log
        logger.info("Item signing keyring loaded: active=" + signer.activeKeyId()
                        + ", verification keys=" + signer.keyIds()
                        + ". Loaded inventories are audited for unknown key IDs.");

        // The version comes from the host's plugin description.
        logger.info("Allium v" + getDescription().getVersion() + " enabled.");

        // Runs last, so its counts reflect every module, command and addon set up above.
        displayEnabledHeader();
    }

    /**
     * Null-guards every manager so it can still run after partial setup. The defaults are en_US,
     * an empty version, zero counts, SQLITE and OFF.
     */
    private void displayEnabledHeader() {
        String activeLocale = languageManager != null ? languageManager.getActiveLocale() : "en_US";
        String pluginVersion = getDescription() != null ? getDescription().getVersion() : "";

        String authorTag = getStartupMessage(Messages.STARTUP_AUTHOR_TAG);
        String pluginTag = getStartupMessage(Messages.STARTUP_PLUGIN_TAG);
        String startupDetails = getStartupMessage(Messages.STARTUP_DETAILS, "");
        // Clamped at zero in case the wall clock moved backwards. For example, 1840 elapsed
        // milliseconds gives "&a1840ms"; &a is a legacy colour code.
        String elapsedTime = "&a" + Math.max(0, System.currentTimeMillis() - startupStartTime) + "ms";
        String bootFinished = getStartupMessage(Messages.STARTUP_BOOT_FINISHED, elapsedTime);

        // The header shows enabled over registered modules. For example, 12 registered with 9
        // enabled shows "9/12".
        int registeredModules = moduleManager != null ? moduleManager.getModules().size() : 0;
        int enabledModules = 0;
        if (moduleManager != null) {
            for (AbstractModule module : moduleManager.getModules().values()) {
                if (module.isEnabled()) {
                    enabledModules++;
                }
            }
        }
        int commandCount = commandManager != null ? commandManager.getCommands().size() : 0;
        // Counts the Messages enum constants, not the strings actually present in the loaded
        // locale.
        int messageCount = Messages.values().length;
        String databaseType = databaseManager != null && databaseManager.getType() != null
                ? databaseManager.getType().name() : "SQLITE";
        int addonCount = addonManager != null ? addonManager.installed().size() : 0;
        String statusOn = "&aON";
        String statusOff = "&cOFF";
        // A module shows ON only when it exists and is enabled; an unregistered module shows OFF.
        String economyState = (moduleManager != null && moduleManager.getModule("economy") != null && moduleManager.getModule("economy").isEnabled()) ? statusOn : statusOff;
        String modGuardState = (moduleManager != null && moduleManager.getModule("modguard") != null && moduleManager.getModule("modguard").isEnabled()) ? statusOn : statusOff;

        // Each addRow pairs two label/value columns. Colour prefixes are embedded in the values.
        StartupHeader.StartupInfo info = StartupHeader.StartupInfo.builder()
                .locale(activeLocale)
                .version(pluginVersion)
                .authorTag(authorTag)
                .pluginTag(pluginTag)
                .startupDetailsHeader(startupDetails)
                .bootFinished(bootFinished)
                .hexColorSupported(StartupHeader.supportsHexColors(getServer()))
                .addRow("Platform:", "&a" + StartupHeader.detectPlatformVersion(getServer()), "Runtime:", "&aModern (Java " + ServerVersion.currentJavaMajor() + ")")
                .addRow("Modules:", "&a" + enabledModules + "/" + registeredModules, "Commands:", "&a" + commandCount)
                .addRow("Economy:", economyState, "ModGuard:", modGuardState)
                .addRow("Locale:", "&a" + activeLocale, "Messages loaded:", "&a" + messageCount)
                .addRow("Storage:", "&a" + databaseType, "Addons:", "&a" + addonCount)
                .build();

        // Displayed through bukkitPlugin(), so with a host the header is tied to the host.
        StartupHeader.display(bukkitPlugin(), info);
    }

    private String getStartupMessage(Messages key, String... args) {
        // Falls back to the key's default both when there is no language manager and when the
        // lookup returns null.
        String msg = languageManager != null ? languageManager.get(key) : key.getDefault();
        if (msg == null) {
            msg = key.getDefault();
        }
        // Placeholders are positional. For example, STARTUP_BOOT_FINISHED with "&a1840ms" replaces
        // {0}, and STARTUP_DETAILS with "" blanks {0}. A null argument is also replaced with an
        // empty string.
        for (int i = 0; i < args.length; i++) {
            msg = msg.replace("{" + i + "}", args[i] != null ? args[i] : "");
        }
        return msg;
    }

    /**
     * Reads a bundled pack resource as raw bytes, null when the jar does not
     * carry it or it cannot be read.
     */
    @Nullable
    private byte[] bundledPackResource(String path) {
        // Try-with-resources accepts a null resource, so a resource missing from the jar returns
        // null without an exception. Read errors also return null, so callers cannot tell missing
        // from unreadable.
        try (java.io.InputStream resourceIn = getResource(path)) {
            return resourceIn == null ? null : resourceIn.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs before onEnable, so the logger field is still null and the host's getLogger is used.
     * The static download step writes addons to disk before the pack export reads the data folder.
     */
    @Override
    public void onLoad() {
        // Auto-downloaded addons land on disk here, before the export below.
        codes.castled.allium.addon.AddonManager.ensureAutoDownloaded(
                getDataFolder().toPath(),
                getConfig(),
                getDescription().getVersion(),
                codes.castled.allium.addon.AddonManager.defaultDownloader(),
                getLogger()::info,
                getLogger()::warning);
        // Best-effort export; every reload exports again.
        exportPack(
                codes.castled.allium.pack.ResourcePackSettings.parse(
                        getConfig().getConfigurationSection("resource-pack")),
                new codes.castled.allium.pack.delivery.PackExport.Logs(
                        getLogger()::info, getLogger()::warning));
    }

    /**
     * Assembles a pack generation from the bundled core pack, the configured
     * command hint and the resolved settings.
     */
    private codes.castled.allium.pack.delivery.PackGeneration assemblePackGeneration(
            codes.castled.allium.pack.ResourcePackSettings settings,
            codes.castled.allium.pack.delivery.PackExport.Logs logs) {
        // The servers root is the parent of the data folder. Exports and the mixer lookup are
        // resolved against it.
        java.nio.file.Path dataFolder = getDataFolder().toPath();
        java.nio.file.Path serversRoot = dataFolder.getParent();
        // May be null when the jar lacks the core pack or reading fails; assemble receives that
        // null as is.
        byte[] coreZip = bundledPackResource("pack/allium-core-pack.zip");
        // The command hint is merged into the same pack.
        String commandHint = "";
        // The hint stays empty when reading fails with one of the listed exceptions; any other
        // exception propagates to the caller.
        try {
            commandHint = codes.castled.allium.hide.CommandHintPack.configured(this);
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException
                | IllegalArgumentException error) {
            logs.warning().accept("Could not read the configured command hint: " + error.getMessage());
        }
        return codes.castled.allium.pack.delivery.PackGeneration.assemble(
                dataFolder, serversRoot, getConfig(), settings, coreZip, commandHint, logs);
    }

    private codes.castled.allium.pack.delivery.PackGeneration.PublishOutcome exportPack(
            codes.castled.allium.pack.ResourcePackSettings settings,
            codes.castled.allium.pack.delivery.PackExport.Logs logs) {
        // Assembles, records the result as the active generation, then publishes. The generation
        // is therefore stored before publishExports runs.
        java.nio.file.Path dataFolder = getDataFolder().toPath();
        java.nio.file.Path serversRoot = dataFolder.getParent();
        codes.castled.allium.pack.delivery.PackGeneration generation =
                assemblePackGeneration(settings, logs);
        activePackGeneration = generation;
        // The mixer audit's source models: the core Allium tools, only
        // needed for the rpm-export owner.
        java.util.List coreModels =
                java.util.List.of();
        // The manifest is loaded again from the class loader, and only for rpm-export. Failure
        // leaves the list empty, and the export still proceeds.
        if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT) {
            try {
                coreModels = codes.castled.allium.pack.CoreItems.loadManifest(getClassLoader()).tools();
            } catch (java.io.IOException | RuntimeException error) {
                logs.warning().accept(
                        "Could not load core item manifest for mixer audit: " + error.getMessage());
            }
        }
        codes.castled.allium.pack.delivery.PackGeneration.PublishOutcome outcome =
                generation.publishExports(dataFolder, serversRoot, coreModels, logs);
        // Cleanup runs for NONE, STANDALONE, and RPM_EXPORT without dry run. Only RPM_EXPORT with
        // dryRun true skips it.
        final boolean rpmOwnedPublish = settings.owner()
                == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT;
        final boolean rpmOwnedDryRun = rpmOwnedPublish && settings.dryRun();
        if (!rpmOwnedDryRun) {
            // The old loose command hint pack is removed, except during an
            // rpm-export dry run.
            cleanupHintPack(settings, logs);
        }
        return outcome;
    }

    private void cleanupHintPack(codes.castled.allium.pack.ResourcePackSettings settings,
                                 codes.castled.allium.pack.delivery.PackExport.Logs logs) {
        // The mixer directory sits under the data folder of the plugin named in the lookup. When
        // that plugin is not loaded, a sibling folder with the same name under the servers root is
        // used instead.
        java.nio.file.Path serversRoot = getDataFolder().toPath().getParent();
        org.bukkit.plugin.Plugin rpm =
                getServer().getPluginManager().getPlugin("ResourcePackManager");
        java.nio.file.Path mixerRoot = rpm == null
                ? serversRoot.resolve("ResourcePackManager")
                : rpm.getDataFolder().toPath();
        java.nio.file.Path mixerDirectory = mixerRoot.resolve("mixer");
        try {
            codes.castled.allium.hide.CommandHintPack.cleanup(this, mixerDirectory);
            // For rpm-export, the configured mixer directory is resolved against the servers root
            // and normalized. It is cleaned a second time only when it differs from the one just
            // cleaned.
            if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT) {
                java.nio.file.Path configured =
                        serversRoot.resolve(settings.mixerDirectory()).normalize();
                if (!configured.equals(mixerDirectory)) {
                    codes.castled.allium.hide.CommandHintPack.cleanup(this, configured);
                }
            }
        } catch (java.io.IOException error) {
            // Only IOException is caught. A failure in the first cleanup skips the second.
            logs.warning().accept("Could not remove the old command hint pack: " + error.getMessage());
        }
    }

    /**
     * Settings warnings are logged, then the JSON sidecar of the bundled zip is read. The sha1 and
     * bytes values are printed exactly as parsed. If the sidecar is absent, the owner stays NONE
     * and no delivery starts.
     */
    private void reportCorePack() {
        var settings = codes.castled.allium.pack.ResourcePackSettings.parse(
                getConfig().getConfigurationSection("resource-pack"));
        settings.warnings().forEach(logger::warning);
        try (java.io.InputStream infoIn =
                getClassLoader().getResourceAsStream("pack/allium-core-pack.zip.json")) {
            if (infoIn == null) {
                logger.warning("The core resource pack is missing from the plugin jar.");
                return;
            }
            var info = codes.castled.allium.pack.Json.parseObject(new String(infoIn.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            // The switch covers all three owners; a newly added owner constant would fail to
            // compile here.
            String delivery = switch (settings.owner()) {
                case NONE -> "none, so Allium does not send or export it";
                case STANDALONE -> settings.selfHost().enabled()
                        ? "standalone (self-hosted), so Allium serves and sends it directly"
                        : "standalone, so Allium sends it from resource-pack.standalone.url";
                case RPM_EXPORT -> "rpm-export, so ResourcePackManager merges and sends it";
            };
            logger.info("Core resource pack " + info.get("sha1")
                    + " (" + info.get("bytes") + " bytes) is bundled; delivery owner " + delivery + ".");
            // Freeze the owner for the session: owner changes take effect
            // only after a restart.
            startupPackOwner = settings.owner();
            // Start pack delivery when the owner sends a URL.
            if (settings.sendsUrl()) {
                // Reuses the generation exported during onLoad when its owner matches. Otherwise
                // it assembles a new one with logs that discard every line.
                var generation = activePackGeneration;
                if (generation == null || generation.settings().owner() != settings.owner()) {
                    generation = assemblePackGeneration(settings,
                            new codes.castled.allium.pack.delivery.PackExport.Logs(line -> {}, line -> {}));
                    activePackGeneration = generation;
                }
                // Delivery starts only when the generation has a core artifact; otherwise
                // packDelivery stays null.
                if (generation.coreArtifact() != null) {
                    packDelivery = new codes.castled.allium.pack.delivery.PackDelivery(this, generation);
                    packDelivery.enable();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Covers a sidecar that cannot be read or parsed. Startup continues, and the startup
            // owner is left at its previous value.
            logger.warning("Could not read the bundled core resource pack info: " + e.getMessage());
        }
    }

    /** {@code /allium reload} entry point: the full coordinated config reload. */
    public boolean reloadConfiguration(Consumer<String> reply) {
        // True only when the coordinated reload reported success. Details are available through
        // reloadConfigurationReport.
        return reloadConfigurationReport(reply).success();
    }

    /**
     * A null or blank scope makes this a full reload, the same as the single-argument form.
     */
    public boolean reloadConfiguration(@Nullable String scope, Consumer<String> reply) {
        return reloadConfigurationReport(scope, reply).success();
    }

    /**
     * Passing a null scope selects the full, untargeted reload.
     */
    public ReloadReport reloadConfigurationReport(Consumer<String> reply) {
        return reloadConfigurationReport(null, reply);
    }

    /**
     * The coordinated reload: the root config source and the participants
     * (auto-restart, language, commands, enabled modules, resource pack)
     * are handed to the coordinator, targeted when a scope is given.
     */
    public ReloadReport reloadConfigurationReport(
            @Nullable String scope, Consumer<String> reply) {
        // prepareRoot builds a candidate root config. publishRoot applies the reload and returns
        // entries for changes that only take effect after a restart.
        var rootSource = new ReloadCoordinator.RootConfigSource() {
            @Override
            public org.bukkit.configuration.file.FileConfiguration prepareRoot()
                    throws Exception {
                return configManager.prepareRootConfig();
            }

            @Override
            public List<ReloadReport.Entry> publishRoot(
                    org.bukkit.configuration.file.FileConfiguration prepared) {
                // Captured before reloadAll runs, so the comparison holds the pre-reload document
                // on one side.
                var oldDocument = getConfig();
                configManager.reloadAll();
                return ConfigManager.detectRestartOnlyChanges(
                        oldDocument, getConfig());
            }
        };
        // Participants are added only for managers that exist. Each gets a name and an order
        // number: autorestart 10, language 25, commands 40, each module its own reloadOrder,
        // resource-pack 200.
        List<ReloadCoordinator.Participant> participants = new ArrayList<>();
        if (autoRestart != null) {
            participants.add(ReloadCoordinator.Participant.of(
                    "autorestart", 10, autoRestart::prepareReload));
        }
        if (languageManager != null) {
            participants.add(ReloadCoordinator.Participant.of(
                    "language", 25, document -> {
                        languageManager.validateLocaleFiles(document);
                        return ReloadCoordinator.Prepared.of(languageManager::reload);
                    }));
        }
        if (commandManager != null) {
            participants.add(ReloadCoordinator.Participant.of(
                    "commands", 40, commandManager::prepareReload));
        }
        if (moduleManager != null) {
            for (AbstractModule module : moduleManager.getModules().values()) {
                // Disabled modules are not reloaded and are not addressable by a targeted scope.
                if (!module.isEnabled()) {
                    continue;
                }
                participants.add(ReloadCoordinator.Participant.of(
                        module.getName(),
                        module.reloadOrder(),
                        module::prepareReload));
            }
        }
        participants.add(ReloadCoordinator.Participant.of(
                "resource-pack",
                200,
                prepared -> {
            // Settings are parsed from the prepared document at preparation time. The apply step
            // compares that owner against the startup owner.
            var settings = codes.castled.allium.pack.ResourcePackSettings.parse(
                    prepared.getConfigurationSection("resource-pack"));
            return () -> {
                // An owner change is reported as a report entry instead of refreshing, and the new
                // owner waits for a restart.
                if (settings.owner() != startupPackOwner) {
                    String message = "resource-pack.owner changed from "
                            + startupPackOwner.configName() + " to " + settings.owner().configName()
                            + "; owner changes take effect after a restart.";
                    logger.warning(message);
                    return List.of(new ReloadReport.Entry("resource-pack", message));
                }
                // refreshResourcePack parses settings from getConfig again and replies through the
                // same reply consumer as the reload.
                refreshResourcePack(reply);
                return List.of();
            };
        }));
        // A scope of only whitespace counts as blank. For example, "  " runs the full reload, and
        // "language" runs a targeted one.
        ReloadReport report = scope == null || scope.isBlank()
                ? ReloadCoordinator.execute(
                        rootSource, participants, reply, logger::warning)
                : ReloadCoordinator.executeTargeted(
                        rootSource, participants, scope, reply, logger::warning);
        if (!report.success()) {
            // The failed report is still returned, so callers can read the rejections.
            logger.severe("Reload failed: " + report.rejected());
        }
        return report;
    }

    /**
     * Re-assembles and re-exports the core pack, then replies with the
     * rpm-export result or updates the standalone pack delivery.
     */
    public void refreshResourcePack(Consumer<String> reply) {
        // Settings are parsed again from the live config on every call, and their warnings are
        // logged each time.
        var settings = codes.castled.allium.pack.ResourcePackSettings.parse(
                getConfig().getConfigurationSection("resource-pack"));
        settings.warnings().forEach(logger::warning);
        // The owner stays the startup value until restart.
        if (settings.owner() != startupPackOwner) {
            // On an owner change nothing is exported, and the sender and the log both receive the
            // same message.
            String message = "resource-pack.owner changed from "
                    + startupPackOwner.configName() + " to "
                    + settings.owner().configName()
                    + "; owner changes take effect after a restart.";
            logger.warning(message);
            reply.accept(message);
            return;
        }
        var outcome = exportPack(settings,
                new codes.castled.allium.pack.delivery.PackExport.Logs(logger::info, logger::warning));
        // rpm-export replies with the formatted mixer results. STANDALONE with a core artifact
        // creates or reloads the delivery. NONE, or STANDALONE without an artifact, exports only
        // and leaves the existing delivery untouched.
        if (settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.RPM_EXPORT) {
            reply.accept(codes.castled.allium.pack.delivery.PackExport.formatRpmReloadReply(
                            outcome.coreMixer(), outcome.addonMixer()));
        } else if (outcome.generation().coreArtifact() != null
                && settings.owner() == codes.castled.allium.pack.ResourcePackSettings.Owner.STANDALONE) {
            // Created here when the startup report did not create one, for example when there was
            // no core artifact at boot.
            if (packDelivery == null) {
                packDelivery = new codes.castled.allium.pack.delivery.PackDelivery(
                        this, outcome.generation());
                packDelivery.enable();
            } else {
                // Later refreshes hand the new generation to the existing delivery instead of
                // building another.
                packDelivery.reload(outcome.generation(), reply);
            }
        }
    }

    /** The most recently assembled pack generation, or null. */
    @Nullable
    public codes.castled.allium.pack.delivery.PackGeneration getActivePackGeneration() {
        // Set by every export and by the startup report, and read without locking because the
        // field is volatile.
        return activePackGeneration;
    }

    @Nullable
    public codes.castled.allium.pack.delivery.PackDelivery getPackDelivery() {
        // Null unless delivery was started at startup or by a standalone refresh.
        return packDelivery;
    }

    @Override
    public void onDisable() {
        // Teardown runs addons first, then pack delivery, placeholders, auto-restart and modules,
        // then the database, and the scheduler last.
        if (addonApi != null) {
            // Close addon providers before the rest is torn down.
            addonApi.closeAll();
        }
        if (packDelivery != null) {
            packDelivery.disable();
        }
        if (placeholders != null) {
            placeholders.stop();
            // Nulled so getPlaceholders reports nothing after shutdown.
            placeholders = null;
        }
        if (autoRestart != null) {
            autoRestart.close();
        }
        if (moduleManager != null) {
            // Modules unload before the database shuts down.
            moduleManager.unloadModules();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (scheduler != null) {
            // Shutdown must be bounded; a stuck worker must not hang the
            // server forever, so report whatever is still alive.
            var stillRunning = scheduler.close(5_000L);
            if (!stillRunning.isEmpty()) {
                logger.warning("Stopped Allium worker pools that were still busy at shutdown: " + stillRunning);
            }
        }
        // Clears listeners registered under this instance and, with a host, under the host
        // identity, along with its services.
        HandlerList.unregisterAll(this);
        if (host != null) {
            // Listeners and services registered under the host identity
            // go down with us.
            HandlerList.unregisterAll(host);
            getServer().getServicesManager().unregisterAll(host);
        }
        logger.info("Allium disabled.");
        // Cleared last, so getInstance still returns this instance during every teardown step
        // above.
        instance = null;
    }

    public PluginCommand getCommand(String name) {
        // Returns null without a host; there is no command table of its own.
        return host != null ? host.getCommand(name) : null;
    }

    public ClassLoader getClassLoader() {
        // Uses the class loader of this class rather than the host's; the manifest and pack
        // sidecar are read through it.
        return getClass().getClassLoader();
    }

    @Override
    public File getDataFolder() {
        // This and the following delegates forward straight to host and assume it is present.
        return host.getDataFolder();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return host.getDescription();
    }

    public FileConfiguration getConfig() {
        return host.getConfig();
    }

    @Override
    public InputStream getResource(String filename) {
        return host.getResource(filename);
    }

    public void saveConfig() {
        host.saveConfig();
    }

    public void saveDefaultConfig() {
        host.saveDefaultConfig();
    }

    public void saveResource(String resourcePath, boolean replace) {
        host.saveResource(resourcePath, replace);
    }

    public void reloadConfig() {
        host.reloadConfig();
    }

    public org.bukkit.plugin.PluginLoader getPluginLoader() {
        return host.getPluginLoader();
    }

    @Override
    public Server getServer() {
        return host.getServer();
    }

    @Override
    public boolean isEnabled() {
        // Reports false without a host; otherwise mirrors the host's state.
        return host != null && host.isEnabled();
    }

    public boolean isNaggable() {
        return host.isNaggable();
    }

    public void setNaggable(boolean canNag) {
        host.setNaggable(canNag);
    }

    public org.bukkit.generator.ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return host.getDefaultWorldGenerator(worldName, id);
    }

    public org.bukkit.generator.BiomeProvider getDefaultBiomeProvider(String worldName, String id) {
        return host.getDefaultBiomeProvider(worldName, id);
    }

    @Override
    public Logger getLogger() {
        return host.getLogger();
    }

    @Override
    public String getName() {
        return host.getName();
    }

    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // Returns false for every command, so nothing is handled through this Plugin object
        // itself.
        return false;
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // Always an empty list, so this object offers no completions.
        return java.util.Collections.emptyList();
    }

    public AlliumPlaceholders getPlaceholders() {
        return placeholders;
    }

    /**
     * Exposes the scheduler through the TaskScheduler type only.
     */
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public static PluginStart getInstance() {
        // Null before the first onEnable and after onDisable completes.
        return instance;
    }

    public AlliumLogger logger() {
        return logger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /** The name index; null when it could not be enabled. */
    @Nullable
    public codes.castled.allium.naming.PlayerNameService getPlayerNames() {
        return playerNames;
    }

    public DatabaseManager getDatabaseManager() {
        // Null when startup stopped before the database was created.
        return databaseManager;
    }

    public ItemService getItemService() {
        // Null when the signing secret could not be loaded.
        return itemService;
    }

    /** The core item asset manifest. */
    public AssetManifest getPackManifest() {
        // Null when startup stopped before the manifest loaded.
        return packManifest;
    }

    public ProtectionService getProtectionService() {
        return protectionService;
    }

    public ModuleManager getModuleManager() {
        // Null when startup stopped before modules loaded; the header and the reload path guard
        // against that.
        return moduleManager;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    /** The add-on API; null until onEnable creates it. */
    @Nullable
    public codes.castled.allium.addon.AlliumApiService getAddonApi() {
        return addonApi;
    }

    /** The add-on manager; null until onEnable creates it. */
    @Nullable
    public codes.castled.allium.addon.AddonManager getAddonManager() {
        return addonManager;
    }

    /** The import apply coordinator; null until onEnable creates it. */
    @Nullable
    public codes.castled.allium.importer.ImportApplyCoordinator getImportApplyCoordinator() {
        return importApplyCoordinator;
    }
}
