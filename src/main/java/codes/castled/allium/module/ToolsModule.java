/*
 * Loads the tool definitions kept in tools/, sorts the enabled ones by behavior id and builds one
 * runtime and one event listener for each behavior that has tools: disarm, phantom obliteration
 * and tree felling. Powertool definitions go into a shared registry instead. onEnable builds the
 * powertool runtime, rides, claim bans and commands once. Every later reload only tears down and
 * rebuilds the file-defined tools, using the lists of registered items, permissions and model
 * selectors that the module keeps. Restraint changes reported by Rides are written into item state
 * marks, and the restraining selectors read those marks to pick a model.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.tools.PowerToolCommand;
import codes.castled.allium.command.tools.UnrestrainCommand;
import codes.castled.allium.command.tools.VoucherCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.creative.manage.CreativeAccess;
import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.pack.CoreItems;
import codes.castled.allium.ride.ClaimBans;
import codes.castled.allium.ride.GpExpansionClaims;
import codes.castled.allium.ride.RideActions;
import codes.castled.allium.ride.Rides;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.tool.BukkitToolEnvironment;
import codes.castled.allium.tool.ToolCarrierSuppressionListener;
import codes.castled.allium.tool.ToolDefinitionLoader;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.disarmer.DisarmBehavior;
import codes.castled.allium.tool.disarmer.DisarmBehaviorType;
import codes.castled.allium.tool.disarmer.DisarmListener;
import codes.castled.allium.tool.disarmer.DisarmParameters;
import codes.castled.allium.tool.disarmer.DisarmTool;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerVisualState;
import codes.castled.allium.tool.felltree.FellTreeBehavior;
import codes.castled.allium.tool.felltree.FellTreeBehaviorType;
import codes.castled.allium.tool.felltree.FellTreeListener;
import codes.castled.allium.tool.felltree.FellTreeParameters;
import codes.castled.allium.tool.felltree.FellTreeTool;
import codes.castled.allium.tool.obliterator.ObliterateBehavior;
import codes.castled.allium.tool.obliterator.ObliterateBehaviorType;
import codes.castled.allium.tool.obliterator.ObliterateListener;
import codes.castled.allium.tool.obliterator.ObliterateParameters;
import codes.castled.allium.tool.obliterator.ObliterateTool;
import codes.castled.allium.tool.powertool.LegacyVoucherListener;
import codes.castled.allium.tool.powertool.PermissionGrantAction;
import codes.castled.allium.tool.powertool.PowerToolBehavior;
import codes.castled.allium.tool.powertool.PowerToolBehaviorType;
import codes.castled.allium.tool.powertool.PowerToolListener;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSettings;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Wires the configurable tools in {@code tools/}.
 *
 * <p>One definition per tool under {@code tools/}; every
 * {@code enabled: false} definition stays inert. Rejected and disabled
 * definitions are logged at load.
 */
public final class ToolsModule extends AbstractModule {

    /** Behavior ids usable from definitions in {@code tools/}. */
    private static final Map<String, ToolBehaviorType<?>> BEHAVIORS = Map.of(
            "allium:disarm", new DisarmBehaviorType(),
            "allium:obliterate_phantoms", new ObliterateBehaviorType(),
            "allium:fell_tree", new FellTreeBehaviorType(),
            "allium:powertool", new PowerToolBehaviorType());

    /** Bundled definitions installed by the loader. */
    static final List<String> BUNDLED_DEFAULTS = List.of(
            "mob_disarmer.yml",
            "phantom_obliterator.yml",
            "lazy_axe.yml",
            "handcuffs.yml",
            "claim_handcuffs.yml");

    /** Item state key marking whether a restraint tool currently restrains someone. */
    static final String STATE_RESTRAINING = "restraining";

    /**
     * Local ids of items registered by register(); unloadStapleTools unregisters exactly these, so
     * a reload does not leave stale item registrations behind.
     */
    private final List<String> registeredItems = new ArrayList<>();
    /**
     * Only the permission nodes this module created; nodes that already existed are never recorded
     * here, so unload never removes them.
     */
    private final List<String> registeredPermissions = new ArrayList<>();
    /** Tool item ids whose model selectors this module installed. */
    private final List<String> modelSelectors = new ArrayList<>();
    /**
     * The disarm listener and runtime are both null until an enabled allium:disarm definition
     * loads, and they are reset by every unload.
     */
    private DisarmListener disarmListener;
    private DisarmBehavior disarm;
    private ObliterateListener obliterateListener;
    private ObliterateBehavior obliterate;
    private FellTreeListener fellTreeListener;
    private FellTreeBehavior fellTree;
    /**
     * Created once in onEnable and kept across reloads; a reload only replaces its settings and
     * clears its registry. It is null before enable and after disable.
     */
    private PowerToolBehavior powerTools;
    private PowerToolListener powerToolListener;
    private LegacyVoucherListener legacyVouchers;
    private ToolCarrierSuppressionListener carrierSuppression;
    /**
     * The rides engine guards powertool activation and sends the restraint-change events that
     * drive showRestraining.
     */
    private Rides rides;
    private ClaimBans claimBans;
    /** Items carrying one of these behaviors render as {@code restrained}
     *  or {@code default} depending on whether their holder restrains someone. */
    private final Set<String> restrainingTools = ConcurrentHashMap.newKeySet();
    /**
     * The result of the last load. It is null before the first load and after each unload, and the
     * query methods then answer with empty results.
     */
    private ToolDefinitionLoader.Loaded loaded;
    /**
     * Core-pack item ids read once in onEnable. Reloads and validatePowerTool reuse this snapshot
     * instead of reading the manifest again.
     */
    private Set<String> cachedCoreItems = Set.of();

    /**
     * Creates the module.
     *
     * @param plugin host context
     */
    public ToolsModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "tools";
    }

    @Override
    public void onEnable() {
        // The loader gets the data folder, a lookup for bundled resources, the names of the
        // bundled defaults and two log sinks for info and warnings.
        final ToolDefinitionLoader loader = new ToolDefinitionLoader(
                plugin.getDataFolder(),
                plugin::getResource,
                BUNDLED_DEFAULTS,
                plugin.logger()::info,
                plugin.logger()::warning);
        try {
            // install receives the tools.mob-disarmer config section. When creating tools/ fails,
            // only a warning is logged and enable continues, so the load below still runs against
            // whatever directory exists.
            loader.install(plugin.getConfig().getConfigurationSection("tools.mob-disarmer"));
        } catch (final IOException ex) {
            plugin.logger().warning("Could not create tools/: " + ex.getMessage());
        }

        final ItemService itemService = plugin.getItemService();
        // Carrier suppression is enabled before any tool loads and is torn down only in onDisable,
        // never on reload.
        carrierSuppression = new ToolCarrierSuppressionListener(plugin, itemService);
        carrierSuppression.enable();

        // Core-pack item ids, taken once at enable and reused by reloads.
        cachedCoreItems = CoreItems.definitions(plugin.getPackManifest())
                .stream().map(AlliumItemDefinition::id).collect(Collectors.toSet());
        // The powertool runtime must exist before the first load, because loadAndActivateTools
        // checks powerTools for addon ownership and registers powertool definitions only when it
        // is non-null.
        initPowerToolsRuntime(itemService, loader.directory(), cachedCoreItems);
        loadAndActivateTools(loader, itemService, cachedCoreItems);
    }

    /** Starts the powertool runtime, its actions, rides and claim bans,
     *  and registers the powertool listeners and commands. */
    private void initPowerToolsRuntime(
            final ItemService itemService,
            final File toolsDirectory,
            final Set<String> coreItems) {
        final PowerToolSettings settings = PowerToolSettings.fromConfig(
                plugin.getConfig().getConfigurationSection("powertools"));
        // The environment supplier builds a new BukkitToolEnvironment on each call, capturing the
        // core-item set passed in, which is the same snapshot held in cachedCoreItems.
        powerTools = new PowerToolBehavior(
                plugin,
                itemService,
                plugin.getProtectionService(),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                toolsDirectory,
                () -> new BukkitToolEnvironment(coreItems, plugin.getLanguageManager()::hasKey),
                settings);
        // The grant action gets singleUseCopy, so it can hand out a one-use item of a registered
        // powertool, or nothing when no such tool qualifies.
        powerTools.actions().register("grant", new PermissionGrantAction(
                plugin,
                () -> CreativeAccess.current(plugin.getServer()),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::info,
                plugin.logger()::warning,
                new Random(),
                this::singleUseCopy));
        // Restrained players cannot activate powertools.
        rides = new Rides(plugin);
        rides.enable();
        // Lambdas capture this local rather than the field, so the activation guard and the
        // actions keep the same Rides instance even after onDisable nulls the field.
        final Rides active = rides;
        powerTools.setActivationGuard(active::isRestrained);
        // The plugin manager is fetched through a supplier each time it is needed, not captured at
        // construction.
        final GpExpansionClaims claims =
                new GpExpansionClaims(() -> plugin.getServer().getPluginManager());
        final RideActions rideActions = new RideActions(
                active,
                plugin.getProtectionService(),
                plugin.getMessageManager()::send,
                this::title,
                CommandSender::getName,
                claims);
        // Claim bans share the rides engine and claim lookup with the ride actions, and their
        // action is registered under the name claim_ban.
        claimBans = new ClaimBans(
                plugin,
                active,
                claims,
                plugin.getScheduler(),
                plugin.getServer()::getPlayer,
                plugin.getMessageManager()::send,
                this::title,
                plugin.logger()::info);
        powerTools.actions().register("claim_ban", claimBans.action());
        rides.addListener(new Rides.RideListener() {
            @Override
            public void restraintsChanged(final UUID playerId) {
                // A player who is no longer online when restraints change gets no refresh.
                final Player wielder = plugin.getServer().getPlayer(playerId);
                if (wielder == null) {
                    return;
                }
                // Refresh the restraint marks on the player's owning thread,
                // and once more through a scheduled run.
                BukkitServerThread.onOwner(
                        plugin, plugin.getScheduler(), wielder, () -> showRestraining(playerId));
                BukkitServerThread.runFor(
                        plugin,
                        plugin.getScheduler(),
                        wielder,
                        () -> showRestraining(playerId),
                        () -> { },
                        0L);
            }
        });
        // Action names used by powertool definitions map to the three ride actions built above.
        powerTools.actions().register("ride", rideActions.ride());
        powerTools.actions().register("mount", rideActions.mount());
        powerTools.actions().register("release", rideActions.release());
        powerToolListener = new PowerToolListener(powerTools);
        plugin.getServer().getPluginManager()
                .registerEvents(powerToolListener, PluginStart.bukkitPlugin(plugin));
        legacyVouchers = new LegacyVoucherListener(
                plugin,
                powerTools,
                itemService,
                plugin.getMessageManager()::send,
                plugin.logger()::info,
                plugin.logger()::warning);
        plugin.getServer().getPluginManager()
                .registerEvents(legacyVouchers, PluginStart.bukkitPlugin(plugin));
        // The commands receive suppliers, not values, so they always see the current powerTools
        // field, including null after disable.
        plugin.getCommandManager().register(
                new PowerToolCommand(plugin, () -> powerTools, () -> this));
        plugin.getCommandManager().register(
                new VoucherCommand(plugin, () -> powerTools, () -> this));
        plugin.getCommandManager().register(
                new UnrestrainCommand(plugin));
    }

    /**
     * Loads {@code tools/} against the supplied core-item ids and
     * activates every enabled and valid definition.
     *
     * @param loader    the definition loader
     * @param itemService item and behavior registry
     * @param coreItems core-pack item ids
     */
    private void loadAndActivateTools(
            final ToolDefinitionLoader loader,
            final ItemService itemService,
            final Set<String> coreItems) {
        // Each load builds a new environment from the given core-item ids, the same kind
        // validatePowerTool uses, so both check definitions against the same core items.
        final BukkitToolEnvironment environment =
                new BukkitToolEnvironment(coreItems, plugin.getLanguageManager()::hasKey);
        // The loader gets the full behavior map and the item service's resolver for bound behavior
        // ids. The result keeps all definitions, the enabled subset and the rejected files.
        loaded = loader.load(BEHAVIORS, environment, itemService::resolveBoundBehaviorId);
        // Each rejected file is logged once, followed by its diagnostics indented by two spaces.
        for (final ToolDefinitionParser.Result rejected : loaded.rejected()) {
            plugin.logger().warning("Tool definition " + rejected.file()
                    + " is invalid and was not loaded:");
            rejected.diagnostics().forEach(line -> plugin.logger().warning("  " + line));
        }
        // Disabled definitions are logged here but stay in loaded.definitions(), which is where
        // disabledDefinitionFor and loadReport find them.
        for (final ToolDefinition definition : loaded.definitions()) {
            if (!definition.enabled()) {
                plugin.logger().info(definition.name() + " is disabled ("
                        + definition.file() + ": enabled: false).");
            }
        }

        // Partition the enabled definitions by behavior.
        final List<DisarmTool> disarmTools = new ArrayList<>();
        final List<ObliterateTool> obliterateTools = new ArrayList<>();
        final List<FellTreeTool> fellTreeTools = new ArrayList<>();
        final List<ToolDefinition> powerToolDefinitions = new ArrayList<>();
        // Only enabled definitions are sorted into behavior lists; disabled ones receive no items,
        // permissions or runtime.
        for (final ToolDefinition definition : loaded.enabled()) {
            // Ids owned by an addon are not taken over by file definitions.
            if (powerTools != null && powerTools.isAddonTool(definition.id())) {
                plugin.logger().warning("Ignoring " + definition.file() + ": "
                        + definition.id() + " belongs to an addon.");
                continue;
            }
            // Powertool definitions get their permissions here but skip register(), so they
            // receive no item registration or charge visuals. The runtime handles them after the
            // loop.
            if ("allium:powertool".equals(definition.behavior())) {
                registerPermissions(definition);
                powerToolDefinitions.add(definition);
                continue;
            }
            // Every other enabled definition gets its item, behavior binding and permissions
            // before being wrapped in its behavior's tool object.
            register(itemService, definition);
            if ("allium:disarm".equals(definition.behavior())) {
                // Disarm and obliterate tools take a nanoTime clock, while their runtimes below
                // take currentTimeMillis.
                disarmTools.add(new DisarmTool(definition, System::nanoTime));
            } else if ("allium:obliterate_phantoms".equals(definition.behavior())) {
                obliterateTools.add(new ObliterateTool(definition, System::nanoTime));
            } else if ("allium:fell_tree".equals(definition.behavior())) {
                fellTreeTools.add(new FellTreeTool(definition));
            }
        }

        if (powerTools != null) {
            for (final ToolDefinition definition : powerToolDefinitions) {
                // The restraining selector is installed before the definition enters the registry.
                // It applies only to allium-provided appearances that have both manifest states.
                installRestrainingSelector(itemService, definition);
                powerTools.registerDefinition(definition);
            }
            // The summary line joins local ids in load order, for example "Loaded 2 powertool
            // definition(s): handcuffs, claim_handcuffs."
            if (!powerToolDefinitions.isEmpty()) {
                plugin.logger().info("Loaded " + powerToolDefinitions.size()
                        + " powertool definition(s): "
                        + powerToolDefinitions.stream()
                                .map(ToolDefinition::localId)
                                .collect(Collectors.joining(", ")) + '.');
            }
        }

        // Obliterate and fell-tree are enabled before the disarm check, so the early return when
        // no disarm tool is enabled does not skip them.
        enableObliterate(itemService, obliterateTools);
        enableFellTree(itemService, fellTreeTools);
        if (disarmTools.isEmpty()) {
            plugin.logger().info("No allium:disarm tool is enabled.");
            return;
        }

        // A single disarm runtime serves every enabled disarm tool, and one listener is registered
        // for it.
        disarm = new DisarmBehavior(
                itemService,
                plugin.getProtectionService(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                disarmTools);
        disarmListener = new DisarmListener(disarm);
        plugin.getServer().getPluginManager().registerEvents(
                disarmListener, PluginStart.bukkitPlugin(plugin));

        // The recharge time is printed by integer division, so 90500 ms shows as "recharge 90s".
        for (final DisarmTool tool : disarmTools) {
            final DisarmParameters parameters = tool.parameters();
            plugin.logger().info(tool.name() + " enabled ("
                    + tool.definition().file() + ", " + tool.id()
                    + " -> allium:disarm): appearance "
                    + tool.definition().appearance() + ", "
                    + parameters.rules().maxCharges() + " charges, recharge "
                    + parameters.rules().rechargeMillis() / 1000L
                    + "s, radius " + parameters.radius()
                    + ", protection hooks " + plugin.getProtectionService().hookNames()
                    + " + check event.");
        }
    }

    /**
     * Unloads the file-defined tools, re-reads the powertool settings,
     * clears the powertool registry and loads {@code tools/} again.
     */
    public void reloadAllTools() {
        // The file-defined tools are unloaded before anything loads again. registerPermissions
        // skips nodes that already exist, so without this removal first, renamed or changed nodes
        // would keep their old registration.
        unloadStapleTools();
        if (powerTools != null) {
            // The powertool settings are read from the current config and the registry is emptied,
            // so powertool definitions removed from tools/ disappear when the load below refills
            // the registry.
            powerTools.updateSettings(PowerToolSettings.fromConfig(
                    plugin.getConfig().getConfigurationSection("powertools")));
            powerTools.clearRegistry();
        }
        // A new loader is built without calling install, so bundled defaults are not copied again
        // on reload. The core-item ids cached at enable are reused.
        loadAndActivateTools(new ToolDefinitionLoader(
                plugin.getDataFolder(),
                plugin::getResource,
                BUNDLED_DEFAULTS,
                plugin.logger()::info,
                plugin.logger()::warning),
                plugin.getItemService(),
                cachedCoreItems);
    }

    /** Reloads every tool; run by the reload coordinator. */
    public void reloadPowerTools() {
        // Both reload entry points do the same work: every file tool and the powertool registry
        // are rebuilt.
        reloadAllTools();
    }

    /** The powertool runtime, or {@code null} when the module is disabled. */
    public PowerToolBehavior powerTools() {
        return powerTools;
    }

    /**
     * A one-use item of a registered powertool for the grant action.
     * {@code null} when the tool is gone or is not single-use
     * (max 1 use and consumed when empty).
     */
    @Nullable
    private ItemStack singleUseCopy(final String localId) {
        // The field is read once into a local, so the whole lookup uses one runtime instance.
        final PowerToolBehavior runtime = powerTools;
        if (runtime == null) {
            return null;
        }
        // A registered tool qualifies only with max uses of exactly 1 and consumeOnEmpty set. For
        // example, a tool with max 3 or one that is kept when empty yields null. An empty result
        // from createToolItem also yields null.
        return runtime.registryTool(localId)
                .filter(definition -> {
                    final PowerToolUses uses = definition.parameters(PowerToolParameters.class).uses();
                    return uses.max() == 1 && uses.consumeOnEmpty();
                })
                .flatMap(definition -> runtime.createToolItem(definition.localId(), 1).itemStack())
                .orElse(null);
    }

    /**
     * Validates a would-be powertool definition without touching the
     * loaded set.
     *
     * @param localId      the id the definition would be saved under
     * @param contents     the candidate definition
     * @return parser errors; empty when the definition is valid
     */
    public List<String> validatePowerTool(final String localId, final Map<String, Object> contents) {
        // The definition is parsed under the path tools/<localId>.yml with only the powertool
        // behavior known, against the cached core items. Nothing is written, and the loaded set
        // and registry are not touched.
        final ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse(
                "tools/" + localId + ".yml",
                contents,
                Map.of("allium:powertool", new PowerToolBehaviorType()),
                new BukkitToolEnvironment(cachedCoreItems, plugin.getLanguageManager()::hasKey));
        // The errors are returned only for an invalid parse, so callers can treat an empty list as
        // valid.
        return parsed.valid() ? List.of() : parsed.errors();
    }

    /**
     * Every tool currently live, sorted: the enabled file definitions
     * plus the powertool registry.
     */
    public List<String> enabledToolLocalIds() {
        // Enabled file definitions come first, then registry ids not already present. The contains
        // check removes duplicates between the two sources, and the final sort orders the ids as
        // plain strings.
        final List<String> ids = new ArrayList<>();
        if (loaded != null) {
            loaded.enabled().forEach(definition -> ids.add(definition.localId()));
        }
        if (powerTools != null) {
            for (final String id : powerTools.registryLocalIds()) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Wires the validated phantom obliterator definitions into their
     * runtime when one is enabled.
     *
     * @param itemService   item and behavior registry
     * @param obliterateTools enabled obliterator tools
     */
    private void enableObliterate(
            final ItemService itemService, final List<ObliterateTool> obliterateTools) {
        // With no obliterator enabled, no runtime or listener is created and obliterate() keeps
        // the null left by the last unload.
        if (obliterateTools.isEmpty()) {
            return;
        }
        obliterate = new ObliterateBehavior(
                itemService,
                plugin.getProtectionService(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                obliterateTools);
        obliterateListener = new ObliterateListener(obliterate);
        plugin.getServer().getPluginManager().registerEvents(
                obliterateListener, PluginStart.bukkitPlugin(plugin));
        for (final ObliterateTool tool : obliterateTools) {
            // Besides charges and radius, the line shows the target entity types and whether kills
            // are made as the player or silently.
            final ObliterateParameters parameters = tool.parameters();
            plugin.logger().info(tool.name() + " enabled ("
                    + tool.definition().file() + ", " + tool.id()
                    + " -> allium:obliterate_phantoms): appearance "
                    + tool.definition().appearance() + ", "
                    + parameters.rules().maxCharges() + " charges, recharge "
                    + parameters.rules().rechargeMillis() / 1000L
                    + "s, radius " + parameters.radius()
                    + ", targets " + parameters.entityTypes()
                    + (parameters.attributedKill() ? ", kills as the player"
                            : ", silent kills")
                    + '.');
        }
    }

    /**
     * Wires the validated fell-tree definitions into their runtime
     * when one is enabled.
     *
     * @param itemService item and behavior registry
     * @param fellTreeTools validated tree-felling tools
     */
    private void enableFellTree(
            final ItemService itemService, final List<FellTreeTool> fellTreeTools) {
        // With no fell-tree tool enabled, fellTree stays null and no listener is registered.
        if (fellTreeTools.isEmpty()) {
            return;
        }
        // Unlike the disarm and obliterate runtimes, this runtime also receives the plugin and
        // scheduler, and unload calls its disable() before dropping it.
        fellTree = new FellTreeBehavior(
                plugin,
                itemService,
                plugin.getProtectionService(),
                plugin.getScheduler(),
                plugin.getMessageManager()::send,
                plugin.logger()::warning,
                System::currentTimeMillis,
                new Random(),
                fellTreeTools);
        fellTreeListener = new FellTreeListener(fellTree);
        plugin.getServer().getPluginManager().registerEvents(
                fellTreeListener, PluginStart.bukkitPlugin(plugin));
        for (final FellTreeTool tool : fellTreeTools) {
            final FellTreeParameters parameters = tool.parameters();
            // The line shows the block limit, the blocks-per-tick speed and whether blocks are
            // broken as the player or directly.
            plugin.logger().info(tool.name() + " enabled ("
                    + tool.definition().file() + ", " + tool.id()
                    + " -> allium:fell_tree): appearance "
                    + tool.definition().appearance() + ", max blocks "
                    + parameters.maxBlocks() + ", speed "
                    + parameters.blocksPerTick() + " b/t, mode "
                    + (parameters.breakAsPlayer() ? "break-as-player" : "direct")
                    + ".");
        }
    }

    private void register(final ItemService itemService, final ToolDefinition definition) {
        // A definition without a declared item registers no Allium item of its own. It still gets
        // its behavior, appearance, bindings and permissions below.
        final BuiltInItemSpec item = definition.item();
        if (item != null) {
            final Material material = Material.matchMaterial(item.material());
            itemService.registerAlliumItem(new AlliumItemDefinition(
                    definition.localId(),
                    material,
                    definition.id(),
                    false,
                    item.customModelData(),
                    item.name(),
                    Map.of(),
                    true,
                    item.lore(),
                    item.enchantments(),
                    item.unbreakable(),
                    item.hideFlags()));
            // The local id is recorded only when an item was actually registered, so unload
            // unregisters only items this method created.
            registeredItems.add(definition.localId());
        }
        // The behavior id is registered as signed, given its preferred appearance, and bound to
        // every listed appearance, so items from those providers resolve to this tool.
        itemService.registerSignedBehavior(definition.id());
        itemService.setPreferredAppearanceForBehavior(definition.id(), definition.appearance());
        for (final ProviderKey bound : definition.boundAppearances()) {
            itemService.bindAppearanceToBehavior(bound, definition.id());
        }
        registerPermissions(definition);
        // Charge visuals are installed only for the two charge-based behaviors, each using its own
        // maxCharges; fell-tree tools get none.
        if ("allium:disarm".equals(definition.behavior())) {
            final DisarmParameters parameters = definition.parameters(DisarmParameters.class);
            installChargeVisuals(itemService, definition, parameters.rules().maxCharges());
        } else if ("allium:obliterate_phantoms".equals(definition.behavior())) {
            final ObliterateParameters parameters =
                    definition.parameters(ObliterateParameters.class);
            installChargeVisuals(itemService, definition, parameters.rules().maxCharges());
        }
    }

    /** Registers a definition's behavior permission nodes once per node. */
    private void registerPermissions(final ToolDefinition definition) {
        final PluginManager manager = plugin.getServer().getPluginManager();
        // The permission slots come from the behavior type, so every definition of a behavior
        // exposes the same set of slot keys.
        final ToolBehaviorType<?> type = BEHAVIORS.get(definition.behavior());
        // EVERYONE slots default to true, all others to op.
        for (final var slot : type.permissionSlots().entrySet()) {
            // The definition maps each slot key to its own node name.
            final String node = definition.permission(slot.getKey());
            if (manager.getPermission(node) != null) {
                // Nodes that already exist are left untouched.
                continue;
            }
            // The description reads as the tool name followed by the slot key in brackets.
            manager.addPermission(new Permission(node,
                    definition.name() + " (" + slot.getKey() + ")",
                    slot.getValue() == PermissionDefault.EVERYONE
                            ? org.bukkit.permissions.PermissionDefault.TRUE
                            : org.bukkit.permissions.PermissionDefault.OP));
            // Only nodes created here are recorded, which keeps unload from removing nodes that
            // other code had registered first.
            registeredPermissions.add(node);
        }
    }

    /**
     * Installs the per-charge model selector for a core-pack tool,
     * using the states listed in the core pack manifest. A broken tool
     * shows the empty model.
     *
     * @param itemService item and behavior registry
     * @param definition the tool definition
     * @param maxCharges fully-charged charge count
     */
    private void installChargeVisuals(
            final ItemService itemService,
            final ToolDefinition definition,
            final int maxCharges) {
        if (definition.item() != null) {
            // A declared item keeps its own model.
            return;
        }
        // The manifest is looked up by the definition's local id. A tool missing from the manifest
        // silently gets no selector.
        final Optional<AssetManifest.Tool> entry =
                plugin.getPackManifest().tool(definition.localId());
        if (entry.isEmpty()) {
            return;
        }
        if (entry.get().states().isEmpty()) {
            plugin.logger().warning("The core pack manifest has no "
                    + definition.localId() + " visuals; built-in "
                    + definition.name() + "s keep one model.");
            return;
        }
        // Maps each manifest state key to its custom model data.
        final Map<String, Integer> models = new HashMap<>();
        entry.get().states().forEach(state -> models.put(state.key(), state.customModelData()));
        // The selector turns the item state into a charge count, then into a visual state; BROKEN
        // reuses the EMPTY model. Map.get returns null for a visual key the manifest does not
        // list.
        itemService.setModelSelector(definition.localId(), state -> {
            final DisarmerCharges charges = DisarmerCharges.fromState(state, maxCharges);
            final DisarmerVisualState visual = DisarmerVisualState.of(charges, maxCharges);
            return models.get((visual == DisarmerVisualState.BROKEN
                    ? DisarmerVisualState.EMPTY : visual).key());
        });
        // Recorded so unload can clear this selector.
        modelSelectors.add(definition.localId());
    }

    /** Removes the selectors, item registrations, permissions and
     *  runtimes of the file-defined tools. */
    private void unloadStapleTools() {
        final ItemService itemService = plugin.getItemService();
        // Passing null removes each selector this module installed.
        modelSelectors.forEach(item -> itemService.setModelSelector(item, null));
        modelSelectors.clear();
        // Once cleared, showRestraining returns at once until the next load reinstalls restraining
        // selectors.
        restrainingTools.clear();
        registeredItems.forEach(itemService::unregisterAlliumItem);
        registeredItems.clear();

        final PluginManager manager = plugin.getServer().getPluginManager();
        // Only nodes this module created are removed, as recorded by registerPermissions.
        registeredPermissions.forEach(manager::removePermission);
        registeredPermissions.clear();

        if (disarmListener != null) {
            HandlerList.unregisterAll(disarmListener);
            disarmListener = null;
        }
        if (obliterateListener != null) {
            HandlerList.unregisterAll(obliterateListener);
            obliterateListener = null;
        }
        // The fell-tree runtime is disabled before its listener is unregistered; the disarm and
        // obliterate runtimes are only dropped.
        if (fellTree != null) {
            fellTree.disable();
            fellTree = null;
        }
        if (fellTreeListener != null) {
            HandlerList.unregisterAll(fellTreeListener);
            fellTreeListener = null;
        }
        // The accessors return null from here until a later load enables these behaviors again.
        disarm = null;
        obliterate = null;
        fellTree = null;
        // With loaded null, loadReport is empty, disabledDefinitionFor returns empty and
        // enabledToolLocalIds lists only registry ids.
        loaded = null;
    }

    @Override
    public void onDisable() {
        // The file-defined tools are unloaded first, then the pieces built once in onEnable. Claim
        // bans are disabled before the rides engine they use.
        unloadStapleTools();
        if (carrierSuppression != null) {
            carrierSuppression.disable();
            carrierSuppression = null;
        }
        if (powerToolListener != null) {
            HandlerList.unregisterAll(powerToolListener);
            powerToolListener = null;
        }
        if (legacyVouchers != null) {
            HandlerList.unregisterAll(legacyVouchers);
            legacyVouchers = null;
        }
        // After this, singleUseCopy returns null and the command suppliers hand out null.
        if (powerTools != null) {
            powerTools.disable();
            powerTools = null;
        }
        if (claimBans != null) {
            claimBans.disable();
            claimBans = null;
        }
        if (rides != null) {
            rides.disable();
            rides = null;
        }
    }

    /**
     * Shows a title built from two messages; a message that resolves
     * to nothing shows as an empty line.
     *
     * @param player   the receiving player
     * @param title    title line message
     * @param subtitle subtitle message
     * @param fadeIn   fade-in ticks
     * @param stay     hold ticks
     * @param fadeOut  fade-out ticks
     * @param args     placeholder arguments
     */
    private void title(
            final Player player,
            final Messages title,
            final Messages subtitle,
            final int fadeIn,
            final int stay,
            final int fadeOut,
            final String... args) {
        final MessageManager messages = plugin.getMessageManager();
        // Both messages are resolved with the same arguments. A null result becomes an empty line,
        // and any other result is converted to legacy formatting.
        final String titleText = messages.resolve(title, args);
        final String subtitleText = messages.resolve(subtitle, args);
        player.sendTitle(
                titleText == null ? "" : TextFormatter.toLegacy(titleText),
                subtitleText == null ? "" : TextFormatter.toLegacy(subtitleText),
                fadeIn,
                stay,
                fadeOut);
    }

    /**
     * Registers the two-state model selector (default and restrained)
     * for a core-pack powertool, keyed by its restraint mark. Tools
     * without both states in the core pack manifest are left alone.
     */
    private void installRestrainingSelector(
            final ItemService itemService, final ToolDefinition definition) {
        final ProviderKey appearance = definition.appearance();
        // Only appearances whose provider is "allium" are looked up in the core pack manifest.
        if (!"allium".equals(appearance.provider())) {
            // Only core-pack appearances have manifest states.
            return;
        }
        // Unlike installChargeVisuals, the manifest is keyed by the appearance id here, not by the
        // definition's local id.
        final Optional<AssetManifest.Tool> entry =
                plugin.getPackManifest().tool(appearance.id());
        if (entry.isEmpty()) {
            return;
        }
        final Map<String, Integer> models = new HashMap<>();
        entry.get().states().forEach(state -> models.put(state.key(), state.customModelData()));
        // Both the "default" and "restrained" states must be present; if either is missing, no
        // selector is installed and the tool is not tracked as restraining.
        final Integer base = models.get("default");
        final Integer restrained = models.get("restrained");
        if (base == null || restrained == null) {
            return;
        }
        // Only the mark "true" renders as restrained; anything else renders the default model.
        itemService.setModelSelector(appearance.id(), state ->
                "true".equals(state.get(STATE_RESTRAINING)) ? restrained : base);
        // The selector is stored under the appearance id, while restrainingTools stores the
        // behavior id that showRestraining matches items against.
        modelSelectors.add(appearance.id());
        restrainingTools.add(definition.id());
    }

    /**
     * Writes the player's current restraint state into the
     * {@code restraining} marks of matching items in their inventory.
     * Only marks that actually change are written.
     *
     * @param playerId the player whose inventory is updated
     */
    private void showRestraining(final UUID playerId) {
        // The player is looked up again because they may have left between the scheduling and this
        // run.
        final Player player = plugin.getServer().getPlayer(playerId);
        // The rides field is read once so the whole pass uses one engine even if disable runs
        // meanwhile.
        final Rides engine = rides;
        if (player == null || engine == null || restrainingTools.isEmpty()) {
            return;
        }
        final ItemService itemService = plugin.getItemService();
        final PlayerInventory inventory = player.getInventory();
        // Every slot the inventory reports through getSize is visited.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            // Items the item service cannot identify, or that carry no behavior id, are skipped,
            // as are behaviors without a restraining selector.
            final ItemRef ref = itemService.identify(stack).orElse(null);
            final String behavior = ref == null ? null : ref.behaviorId().orElse(null);
            if (behavior == null || !restrainingTools.contains(behavior)) {
                continue;
            }
            // Restraint is checked per behavior, so two different restraint tools held by the same
            // player can show different marks.
            final boolean marked = engine.restrains(playerId, behavior);
            // A missing mark counts as false. For example, an item with no mark while the player
            // restrains nobody is left unwritten; only a true/false mismatch falls through.
            if (marked == "true".equals(ref.stateData().get(STATE_RESTRAINING))) {
                continue;
            }
            // The stack is written back to its slot only when updateState reports a change.
            if (itemService.updateState(stack, Map.of(
                    STATE_RESTRAINING, Boolean.toString(marked)))) {
                inventory.setItem(slot, stack);
            }
        }
    }

    /**
     * @return the enabled obliterator runtime, or {@code null} when no
     *         phantom obliterator definition is enabled
     */
    public ObliterateBehavior obliterate() {
        return obliterate;
    }

    /**
     * Finds a disabled definition bound to the given appearance.
     *
     * @param appearance the bound appearance to look for
     * @return the first disabled definition bound to it, if any
     */
    public Optional<ToolDefinition> disabledDefinitionFor(final ProviderKey appearance) {
        // Before the first load and after unload there is nothing to search.
        if (loaded == null) {
            return Optional.empty();
        }
        // Only disabled definitions whose bound appearances contain the key match, and the first
        // one in load order is returned.
        return loaded.definitions().stream()
                .filter(definition -> !definition.enabled()
                        && definition.boundAppearances().contains(appearance))
                .findFirst();
    }

    /**
     * @return the enabled fell-tree runtime, or {@code null} when no
     *         tree-felling definition is enabled
     */
    public FellTreeBehavior fellTree() {
        return fellTree;
    }

    /**
     * @return the enabled disarm runtime, or {@code null} when no
     *         disarmer definition is enabled
     */
    public DisarmBehavior disarm() {
        return disarm;
    }

    /**
     * Per-file outcome of the last load: enabled or disabled with the
     * id for loaded definitions, diagnostics for rejected ones.
     *
     * @return {@code "<file>" -> [line, ...]}
     */
    public Map<String, List<String>> loadReport() {
        // A LinkedHashMap keeps loaded definitions before rejected files. If a file appeared in
        // both, the rejected diagnostics would replace its entry while keeping its position.
        final LinkedHashMap<String, List<String>> report = new LinkedHashMap<>();
        if (loaded != null) {
            // Each loaded file maps to a single line, for example "enabled allium:handcuffs".
            loaded.definitions().forEach(definition -> report.put(definition.file(),
                    List.of(definition.enabled()
                            ? "enabled " + definition.id()
                            : "disabled " + definition.id())));
            loaded.rejected().forEach(rejected -> report.put(rejected.file(), rejected.diagnostics()));
        }
        return report;
    }

    @Override
    public int reloadOrder() {
        return 105;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(final FileConfiguration config) {
        // The passed config is not used here; the reload reads plugin.getConfig() when it actually
        // runs reloadPowerTools.
        return ReloadCoordinator.Prepared.of(this::reloadPowerTools);
    }
}
