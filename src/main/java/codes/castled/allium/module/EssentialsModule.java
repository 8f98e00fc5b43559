/*
 * Builds the essentials feature set on enable. It starts the flight-restoration, timed-flight,
 * paid-command, pvp, glow, recipe, broadcast and custom-text services, registers every command
 * with the plugin's command manager, and registers listener objects with the server's plugin
 * manager only when one exists. Commands that need a service that may be null get a supplier
 * lambda such as () -> paidCommands, which reads the field on each call. onDisable closes or
 * unregisters each held object and nulls its field. Reloads prepare the paid-command and pvp
 * settings first, then publish them together and call reloadSettings.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.broadcast.BroadcastService;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.essentials.BlockToolCommand;
import codes.castled.allium.command.essentials.BookCommand;
import codes.castled.allium.command.essentials.BroadcastCommand;
import codes.castled.allium.command.essentials.BurnCommand;
import codes.castled.allium.command.essentials.ClearInventoryCommand;
import codes.castled.allium.command.essentials.CompassCommand;
import codes.castled.allium.command.essentials.CondenseCommand;
import codes.castled.allium.command.essentials.CoordsCommand;
import codes.castled.allium.command.essentials.CustomTextCommandRegistry;
import codes.castled.allium.command.essentials.EditSignCommand;
import codes.castled.allium.command.essentials.EnchantCommand;
import codes.castled.allium.command.essentials.ExtCommand;
import codes.castled.allium.command.essentials.FeedCommand;
import codes.castled.allium.command.essentials.FireworkCommand;
import codes.castled.allium.command.essentials.FlyCommand;
import codes.castled.allium.command.essentials.GamemodeCommand;
import codes.castled.allium.command.essentials.GcCommand;
import codes.castled.allium.command.essentials.GlowCommand;
import codes.castled.allium.command.essentials.GodCommand;
import codes.castled.allium.command.essentials.HatCommand;
import codes.castled.allium.command.essentials.HealCommand;
import codes.castled.allium.command.essentials.InformCommand;
import codes.castled.allium.command.essentials.ItemDbCommand;
import codes.castled.allium.command.essentials.ItemFlagCommand;
import codes.castled.allium.command.essentials.ItemTextCommand;
import codes.castled.allium.command.essentials.LoreClipboard;
import codes.castled.allium.command.essentials.MoreCommand;
import codes.castled.allium.command.essentials.MotdOnJoin;
import codes.castled.allium.command.essentials.NvCommand;
import codes.castled.allium.command.essentials.PingCommand;
import codes.castled.allium.command.essentials.PlayerTimeCommand;
import codes.castled.allium.command.essentials.PlayerUtilityCommand;
import codes.castled.allium.command.essentials.PlayerWeatherCommand;
import codes.castled.allium.command.essentials.PotionCommand;
import codes.castled.allium.command.essentials.PvpCommand;
import codes.castled.allium.command.essentials.RecipeCommand;
import codes.castled.allium.command.essentials.RemoveCommand;
import codes.castled.allium.command.essentials.ScaleCommand;
import codes.castled.allium.command.essentials.SkullCommand;
import codes.castled.allium.command.essentials.SmiteCommand;
import codes.castled.allium.command.essentials.SpawnMobCommand;
import codes.castled.allium.command.essentials.SpeedCommand;
import codes.castled.allium.command.essentials.SudoCommand;
import codes.castled.allium.command.essentials.TextFileCommand;
import codes.castled.allium.command.essentials.ThunderCommand;
import codes.castled.allium.command.essentials.TimeCommand;
import codes.castled.allium.command.essentials.TimePauseCoordinator;
import codes.castled.allium.command.essentials.ToggleSlowFallCommand;
import codes.castled.allium.command.essentials.TreeCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.essentials.UtilityCommand;
import codes.castled.allium.command.essentials.WeatherCommand;
import codes.castled.allium.command.essentials.XpBottleCommand;
import codes.castled.allium.command.essentials.XpCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.CommandCooldownRepository;
import codes.castled.allium.economy.PaidCommandService;
import codes.castled.allium.flight.FlightTimeRepository;
import codes.castled.allium.glow.GlowService;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.player.FlightRestoration;
import codes.castled.allium.player.PvpService;
import codes.castled.allium.player.TimedFlight;
import codes.castled.allium.recipe.RecipeViewer;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;

public final class EssentialsModule extends AbstractModule {

    private FlightRestoration flights;
    private TimePauseCoordinator timePauseCoordinator;
    /**
     * Kept in a field only so onDisable can remove it from every handler list. It is registered as
     * a listener but never as a command.
     */
    private UtilityCommand.DisposalListener disposalListener;
    private UnlimitedCommand unlimited;
    private LoreClipboard loreClipboard;
    private XpBottleCommand xpBottle;
    private MotdOnJoin motdOnJoin;
    /**
     * Stays null when there is no database manager or when its storage failed to start. FlyCommand
     * gets a supplier of this field, so it can receive null.
     */
    private TimedFlight timedFlight;
    private GlowService glow;
    private RecipeViewer recipes;
    private PaidCommandService paidCommands;
    private PvpService pvp;
    private BroadcastService broadcasts;
    private CustomTextCommandRegistry customTextCommands;
    /**
     * Created on the first skull lookup made while the items module cannot supply profiles. It is
     * then reused until onDisable closes it.
     */
    private SkullProfiles fallbackSkulls;

    public FlightRestoration flights() {
        return flights;
    }

    public PaidCommandService paidCommands() {
        return paidCommands;
    }

    public PvpService pvp() {
        return pvp;
    }

    public GlowService glow() {
        return glow;
    }

    /** The timed-flight service, or {@code null} when its storage is unavailable. */
    public TimedFlight timedFlight() {
        return timedFlight;
    }

    /**
     * Opens a flight-time repository on the database manager's connection source and dialect,
     * migrates it, then builds and enables the service on a bounded pool named "Allium-Flight"
     * with the shared flight restoration. It returns null when there is no database, or when any
     * of these steps throws SQLException or a RuntimeException.
     */
    private TimedFlight startTimedFlight() {
        if (plugin.getDatabaseManager() == null) {
            // Without a database there is no storage, so timed flight stays off.
            return null;
        }
        try {
            FlightTimeRepository storage = new FlightTimeRepository(plugin.getDatabaseManager().connectionSource(),
                    plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
            // Migration runs before the service is built. A failing migration therefore lands in
            // the catch below, and no service is enabled.
            storage.migrate();
            TimedFlight service = new TimedFlight(plugin, storage,
                    plugin.getScheduler().boundedPool("Allium-Flight", 1, 1024), flights);
            service.enable();
            return service;
        } catch (SQLException | RuntimeException exception) {
            // A storage failure must not keep the rest of the module from enabling.
            plugin.logger().warning(
                    "Timed flight is unavailable: its storage could not start (" + exception.getMessage() + ").");
            return null;
        }
    }

    /** Reloads the settings of the services this module owns. */
    public void reloadSettings() {
        // Every service is null-checked for three reasons: this can run before onEnable, it can
        // run after onDisable has cleared the fields, and timedFlight may be null even while the
        // module is enabled.
        if (broadcasts != null) {
            broadcasts.reload();
        }
        if (customTextCommands != null) {
            customTextCommands.sync();
        }
        if (timedFlight != null) {
            timedFlight.reload();
        }
        if (glow != null) {
            glow.reload();
        }
        if (pvp != null) {
            pvp.reloadSettings();
        }
    }

    public EssentialsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "essentials";
    }

    @Override
    public void onEnable() {
        // Created first because startTimedFlight and ToggleSlowFallCommand both take it.
        flights = new FlightRestoration(plugin);
        flights.enable();
        timedFlight = startTimedFlight();
        // Built before the commands that charge for use.
        paidCommands = startPaidCommands();
        plugin.getCommandManager().register(new ToggleSlowFallCommand(flights));

        // A single coordinator is shared by GcCommand and the three TimeCommand variants, and it
        // is exposed through timePauseCoordinator(). onDisable closes it.
        timePauseCoordinator = new TimePauseCoordinator(plugin);
        disposalListener = new UtilityCommand.DisposalListener();
        // Listeners are only registered when a server and its plugin manager are present.
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(disposalListener, PluginStart.bukkitPlugin(plugin));
        }
        // Registers one UtilityCommand per spec in UTILITY_SPECS. Each one gets a lookup of
        // paidCommands rather than the service object itself.
        for (CommandSpec spec : CoreCommandSpecs.UTILITY_SPECS) {
            plugin.getCommandManager().register(
                    new UtilityCommand(plugin, spec, () -> paidCommands));
        }

        plugin.getCommandManager().register(new HealCommand(plugin, () -> paidCommands));
        plugin.getCommandManager().register(new FeedCommand(plugin, () -> paidCommands));
        // timedFlight may be null here. The supplier hands FlyCommand whatever the field holds at
        // call time.
        plugin.getCommandManager().register(new FlyCommand(plugin, () -> timedFlight));
        plugin.getCommandManager().register(new GodCommand(plugin));
        // The pvp service is enabled before /pvp is registered.
        pvp = new PvpService(plugin);
        pvp.enable();
        plugin.getCommandManager().register(new PvpCommand(plugin));
        plugin.getCommandManager().register(new GamemodeCommand(plugin));
        plugin.getCommandManager().register(new SpeedCommand(plugin));
        plugin.getCommandManager().register(new ScaleCommand(plugin));
        plugin.getCommandManager().register(new PingCommand(plugin));
        // One command per player utility action.
        for (PlayerUtilityCommand.Action action : PlayerUtilityCommand.Action.values()) {
            plugin.getCommandManager().register(new PlayerUtilityCommand(plugin, action));
        }
        plugin.getCommandManager().register(new CoordsCommand(plugin));
        plugin.getCommandManager().register(new CompassCommand(plugin));
        // /glow reads the glow service through a lookup rather than capturing it.
        glow = new GlowService(plugin);
        glow.enable();
        plugin.getCommandManager().register(new GlowCommand(plugin, () -> glow));
        plugin.getCommandManager().register(new ExtCommand(plugin, () -> paidCommands));
        plugin.getCommandManager().register(new BurnCommand(plugin));

        // The same command classes are registered twice, each time with a different constant:
        // BREAK and SPAWNER for block tools, TREE and BIG_TREE for trees.
        plugin.getCommandManager().register(new BlockToolCommand(plugin, BlockToolCommand.BREAK));
        plugin.getCommandManager().register(new BlockToolCommand(plugin, BlockToolCommand.SPAWNER));
        plugin.getCommandManager().register(new TreeCommand(plugin, TreeCommand.TREE));
        plugin.getCommandManager().register(new TreeCommand(plugin, TreeCommand.BIG_TREE));
        plugin.getCommandManager().register(new RemoveCommand(plugin));
        plugin.getCommandManager().register(new CondenseCommand(plugin));
        plugin.getCommandManager().register(new BookCommand(plugin));
        plugin.getCommandManager().register(new EditSignCommand(plugin));
        // /unlimited is both a command and a listener.
        unlimited = new UnlimitedCommand(plugin);
        plugin.getCommandManager().register(unlimited);
        // Registration as a listener is skipped without a plugin manager. The command above is
        // registered either way, and onDisable still closes the object.
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(unlimited, PluginStart.bukkitPlugin(plugin));
        }
        plugin.getCommandManager().register(new SmiteCommand(plugin));

        // The viewer is always constructed, even when the guard below skips enable. onDisable
        // therefore always finds it and calls close.
        recipes = new RecipeViewer(plugin);
        // The viewer is only enabled when a server is attached.
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            recipes.enable();
        }
        plugin.getCommandManager().register(new RecipeCommand(plugin, () -> recipes));
        plugin.getCommandManager().register(new PotionCommand(plugin));
        plugin.getCommandManager().register(new FireworkCommand(plugin));
        plugin.getCommandManager().register(new NvCommand(plugin));

        // /clearinventory and its confirmation toggle.
        ClearInventoryCommand inventoryClear = new ClearInventoryCommand(plugin);
        plugin.getCommandManager().register(inventoryClear);
        // The confirmation toggle is a second command object obtained from the same instance, so
        // both commands share its state.
        plugin.getCommandManager().register(inventoryClear.confirmationToggle());
        plugin.getCommandManager().register(new MoreCommand(plugin));
        plugin.getCommandManager().register(new HatCommand(plugin, () -> paidCommands));

        // Skull lookups delegate to the items module's shared skull profiles when
        // it is enabled; a standalone essentials module keeps its own.
        plugin.getCommandManager().register(new SkullCommand(plugin, this::resolveSkullProfiles));
        plugin.getCommandManager().register(new ItemDbCommand(plugin));
        plugin.getCommandManager().register(new GcCommand(plugin, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.TIME, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.DAY, timePauseCoordinator));
        plugin.getCommandManager().register(new TimeCommand(plugin, CoreCommandSpecs.NIGHT, timePauseCoordinator));
        plugin.getCommandManager().register(new WeatherCommand(plugin));
        plugin.getCommandManager().register(new PlayerTimeCommand(plugin));
        plugin.getCommandManager().register(new PlayerWeatherCommand(plugin));

        plugin.getCommandManager().register(new EnchantCommand(plugin));
        plugin.getCommandManager().register(new ItemFlagCommand(plugin));
        // ItemTextCommand serves both /rename, here without a clipboard, and /lore, further down
        // with the shared clipboard.
        plugin.getCommandManager().register(new ItemTextCommand(plugin, CoreCommandSpecs.RENAME));
        // Lore editing shares one clipboard.
        loreClipboard = new LoreClipboard();
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(
                    loreClipboard, PluginStart.bukkitPlugin(plugin));
        }
        plugin.getCommandManager().register(new ItemTextCommand(plugin, CoreCommandSpecs.LORE, loreClipboard));
        plugin.getCommandManager().register(new XpCommand(plugin));
        // Kept in a field so its listener registration can be removed in onDisable.
        xpBottle = new XpBottleCommand(plugin);
        plugin.getCommandManager().register(xpBottle);
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(xpBottle,
                    PluginStart.bukkitPlugin(plugin));
        }

        // Text file commands install their default file before they are registered.
        TextFileCommand motdFile = TextFileCommand.motd(plugin);
        TextFileCommand infoFile = TextFileCommand.info(plugin);
        TextFileCommand customTextFile = TextFileCommand.customText(plugin);
        // Each file installs its default before it is registered. The rules file is created inline
        // because nothing else uses it. The other three are reused: infoFile by InformCommand,
        // customTextFile by the registry, and motdFile by MotdOnJoin.
        for (TextFileCommand seeded : List.of(infoFile, customTextFile, motdFile,
                TextFileCommand.rules(plugin))) {
            seeded.installDefault();
            plugin.getCommandManager().register(seeded);
        }
        // Built only after the custom-text file has installed its default, since the registry is
        // given that file.
        customTextCommands = new CustomTextCommandRegistry(plugin, customTextFile);
        customTextCommands.install();
        plugin.getCommandManager().register(new InformCommand(plugin, infoFile));
        // Runs after the text-file commands are registered, because it looks for "info" among the
        // rendered commands.
        claimAbout();

        // Started before the three BroadcastCommand variants that share it. onDisable stops it.
        broadcasts = new BroadcastService(plugin);
        broadcasts.start();
        plugin.getCommandManager().register(new BroadcastCommand(plugin,
                CoreCommandSpecs.BROADCAST, broadcasts));
        plugin.getCommandManager().register(new SudoCommand(plugin));
        plugin.getCommandManager().register(new BroadcastCommand(plugin,
                CoreCommandSpecs.BROADCASTWORLD, broadcasts));
        plugin.getCommandManager().register(new ThunderCommand(plugin));
        plugin.getCommandManager().register(new BroadcastCommand(plugin,
                CoreCommandSpecs.BROADCASTS, broadcasts));
        plugin.getCommandManager().register(new SpawnMobCommand(plugin));
        // Reuses the same motd file object that was registered as a command above.
        motdOnJoin = new MotdOnJoin(plugin, motdFile);
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(motdOnJoin, PluginStart.bukkitPlugin(plugin));
        }
    }

    // Points the server's /about alias at /info when /info is one of our rendered commands.
    private void claimAbout() {
        // Both a server and a rendered "info" entry are required. getCommand can still return
        // null, so that case is checked on the next line.
        if (plugin.getServer() != null && plugin.getCommandManager().getRenderedCommands().containsKey("info")) {
            PluginCommand about = plugin.getCommand("info");
            // The log line appears only when claimServerAlias reports that it took the "about"
            // alias.
            if (about != null && CommandMapBridge.claimServerAlias(plugin.getServer(), about, "about")) {
                plugin.logger().info("/about now shows /info; /version and /ver still show the server version.");
            }
        }
    }

    // Resolve skull profiles through the items module when it is enabled; else
    // use a module-local cache.
    private SkullProfiles resolveSkullProfiles() {
        // If any of the four conditions fails, the local cache is used: no module manager, no
        // module named "items" of type ItemsModule, the module not enabled, or it has no skulls.
        // Once the items module qualifies, its profiles win again, while any local cache stays
        // open until disable.
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("items") instanceof ItemsModule items
                && items.isEnabled()
                && items.skulls() != null) {
            return items.skulls();
        }
        if (fallbackSkulls == null) {
            // Built once with its own bounded pool, "Allium-EssentialsSkull". A profile counts as
            // having a skin only when both its textures and the skin are non-null.
            fallbackSkulls = new SkullProfiles(
                    Bukkit::getPlayerExact,
                    Bukkit::createPlayerProfile,
                    name -> Bukkit.createPlayerProfile(name).update(),
                    3000L,
                    3600000L,
                    256,
                    System::currentTimeMillis,
                    30,
                    profile -> profile.getTextures() != null && profile.getTextures().getSkin() != null,
                    plugin.getScheduler().boundedPool("Allium-EssentialsSkull", 2, 32));
        }
        return fallbackSkulls;
    }

    public TimePauseCoordinator timePauseCoordinator() {
        return timePauseCoordinator;
    }

    @Override
    public void onDisable() {
        // Each step null-checks its field and then clears it. A second call, or a call after
        // onEnable failed partway, skips anything already cleared or never built.
        if (unlimited != null) {
            unlimited.close();
            unlimited = null;
        }
        // Closed before flights, the restoration object it was built with.
        if (timedFlight != null) {
            timedFlight.close();
            timedFlight = null;
        }
        if (paidCommands != null) {
            paidCommands.close();
            paidCommands = null;
        }
        if (pvp != null) {
            pvp.close();
            pvp = null;
        }
        if (glow != null) {
            glow.close();
            glow = null;
        }
        if (recipes != null) {
            recipes.close();
            recipes = null;
        }
        if (flights != null) {
            flights.close();
            flights = null;
        }
        // Objects that only listen are removed from all handler lists rather than closed.
        if (disposalListener != null) {
            HandlerList.unregisterAll(disposalListener);
            disposalListener = null;
        }
        if (loreClipboard != null) {
            HandlerList.unregisterAll(loreClipboard);
            loreClipboard = null;
        }
        if (xpBottle != null) {
            HandlerList.unregisterAll(xpBottle);
            xpBottle = null;
        }
        if (motdOnJoin != null) {
            HandlerList.unregisterAll(motdOnJoin);
            motdOnJoin = null;
        }
        if (broadcasts != null) {
            broadcasts.stop();
            broadcasts = null;
        }
        if (customTextCommands != null) {
            customTextCommands.unregisterAll();
            customTextCommands = null;
        }
        if (timePauseCoordinator != null) {
            timePauseCoordinator.close();
            timePauseCoordinator = null;
        }
        if (fallbackSkulls != null) {
            fallbackSkulls.close();
            fallbackSkulls = null;
        }
    }

    // Opens the paid-command storage and builds the service. Storage is
    // best-effort: without a database, or when it fails, the cooldowns fall
    // back to memory.
    private PaidCommandService startPaidCommands() {
        // A null store is passed to the service when there is no database or when opening the
        // store fails.
        CommandCooldownRepository cooldownStore = null;
        if (plugin.getDatabaseManager() != null) {
            try {
                cooldownStore = new CommandCooldownRepository(
                        plugin.getDatabaseManager().connectionSource(),
                        plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
                cooldownStore.migrate();
            } catch (SQLException | RuntimeException exception) {
                plugin.logger().warning("Persistent command cooldown storage unavailable ("
                        + exception.getMessage() + "); using in-memory cooldowns.");
                // Reset because the repository may have been constructed before migrate threw. A
                // half-started store is therefore never handed to the service.
                cooldownStore = null;
            }
        }
        // With no scheduler the pool is null, and the service is built with a null executor.
        ThreadPoolExecutor pool = plugin.getScheduler() == null
                ? null
                : plugin.getScheduler().boundedPool("Allium-PaidCommand", 1, 256);
        PaidCommandService service = new PaidCommandService(
                plugin, cooldownStore, pool, System::currentTimeMillis);
        service.enable();
        return service;
    }

    @Override
    public int reloadOrder() {
        // Returns 100. The other modules here return 90 for hide and 140 for explosions.
        return 100;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(
            FileConfiguration candidate) {
        // Prepare both before either publishes.
        ReloadCoordinator.Prepared paidPlan =
                paidCommands == null ? null : paidCommands.prepareReload(candidate);
        ReloadCoordinator.Prepared pvpPlan =
                pvp == null ? null : pvp.prepareReload(candidate);
        // When the coordinator runs the plan, it publishes paid then pvp, runs reloadSettings, and
        // returns an empty list. reloadSettings also calls pvp.reloadSettings after pvp's plan has
        // been published. A null plan means that service was not running when the reload was
        // prepared.
        return () -> {
            if (paidPlan != null) {
                paidPlan.publish();
            }
            if (pvpPlan != null) {
                pvpPlan.publish();
            }
            reloadSettings();
            return List.of();
        };
    }

}
