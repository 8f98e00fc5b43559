/*
 * Connects one addon plugin to Allium and hands it facades for items, commands, text, power tools,
 * economy and scheduling, all keyed by the addon's lowercased name. Each registering call first
 * checks that the session is still open. It then records what it added in per-session lists of
 * item ids, commands, recipe keys and cleanup handles. close() sets the volatile closed flag,
 * which makes later API calls throw and silences command handlers and power-tool actions already
 * handed out, and then walks those lists to undo everything. The scheduling helpers use per-entity
 * or per-region threads on Folia and the single server thread otherwise.
 */
package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonCommands;
import codes.castled.allium.api.AddonConnection;
import codes.castled.allium.api.AddonEconomy;
import codes.castled.allium.api.AddonItems;
import codes.castled.allium.api.AddonPowerTools;
import codes.castled.allium.api.AddonText;
import codes.castled.allium.api.ItemDefinition;
import codes.castled.allium.api.ItemIdentity;
import codes.castled.allium.api.ItemResult;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.economy.AddonMoney;
import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.scheduler.AlliumScheduler;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;

/**
 * There is one instance per connected addon, and its useful life ends with close(). After that,
 * every method that calls requireOpen throws IllegalStateException.
 */
final class AddonSession implements AddonConnection {

    /**
     * Keeps the spec together with its Bukkit command object, so close() can unregister through
     * the command manager or clear the executor and tab completer directly.
     */
    private record RegisteredAddonCommand(CommandSpec spec, PluginCommand command) {}

    private final PluginStart allium;
    private final Plugin addon;
    /**
     * Lowercased with Locale.ROOT so the prefix does not depend on the server locale; an addon
     * named MyShop gets namespace myshop, and its item widget gets behavior myshop:widget.
     */
    private final String namespace;
    private final AlliumScheduler scheduler;
    /**
     * Holds the bare ids, without namespace, of the items this session defined. The ownership
     * checks in hideFromGive, decorate, setWorth and updateState rely on it, and close()
     * unregisters each entry.
     */
    private final List<String> definedItems = new ArrayList<>();
    private final List<RegisteredAddonCommand> commands = new ArrayList<>();
    private final List<org.bukkit.NamespacedKey> recipes = new ArrayList<>();
    /**
     * Each entry is the handle returned by a power-tool registration; close() runs them newest
     * first.
     */
    private final List<Runnable> powerToolCleanup = new ArrayList<>();
    /**
     * Volatile because command handlers, completers and power-tool actions read it on whatever
     * thread runs them, possibly after close() set it on another thread.
     */
    private volatile boolean closed;
    private final AddonEconomy economy;

    AddonSession(PluginStart allium, Plugin addon) {
        this.allium = allium;
        this.addon = addon;
        this.namespace = addon.getName().toLowerCase(java.util.Locale.ROOT);
        this.economy = AddonMoney.of(allium, addon.getName());
        // Errors reported by the scheduler go to the addon's own logger at severe level, not to
        // Allium's logger.
        this.scheduler = new AlliumScheduler(BukkitServerThread.global(addon),
                message -> addon.getLogger().severe(message));
    }

    @Override
    public Plugin plugin() {
        return addon;
    }

    @Override
    public TaskScheduler scheduler() {
        return scheduler;
    }

    @Override
    public AddonItems items() {
        return items;
    }

    @Override
    public AddonCommands commands() {
        return commandApi;
    }

    @Override
    public AddonText text() {
        return text;
    }

    @Override
    public AddonEconomy economy() {
        return economy;
    }

    @Override
    public java.util.List<java.nio.file.Path> legacyConfigSources() {
        // The sources are looked up under Allium's data folder, not the addon's.
        requireOpen();
        return codes.castled.allium.importer.LegacyTidy.legacyConfigSources(
                allium.getDataFolder().toPath());
    }

    @Override
    public boolean isFolia() {
        return BukkitServerThread.isFolia();
    }

    @Override
    public boolean ownsEntity(org.bukkit.entity.Entity entity) {
        // True when the current thread is the one that owns the entity's scheduling context.
        return BukkitServerThread.entity(addon, entity).isServerThread();
    }

    @Override
    public boolean ownsRegion(org.bukkit.World world, int chunkX, int chunkZ) {
        return BukkitServerThread.region(addon, world, chunkX, chunkZ).isServerThread();
    }

    @Override
    public codes.castled.allium.scheduler.TaskHandle runForEntity(
            org.bukkit.entity.Entity entity, Runnable task,
            @org.jetbrains.annotations.Nullable Runnable retired, long delayTicks) {
        // On Folia the task goes to the entity's own context. A null retired callback is swapped
        // for an empty Runnable so runOn never receives null.
        if (BukkitServerThread.isFolia()) {
            return scheduler.runOn(BukkitServerThread.entity(addon, entity), task,
                    retired != null ? retired : () -> {}, delayTicks);
        }
        // Off Folia the entity plays no part and the task runs on the server thread. A delay of
        // zero or less means no delay: delayTicks 0 goes to runOnServer and 5 goes to
        // runOnServerLater.
        return delayTicks > 0
                ? scheduler.runOnServerLater(task, delayTicks)
                : scheduler.runOnServer(task);
    }

    @Override
    public codes.castled.allium.scheduler.TaskHandle repeatForEntity(
            org.bukkit.entity.Entity entity, java.util.function.BooleanSupplier task,
            long delayTicks, long periodTicks) {
        // Off Folia the entity is ignored and the BooleanSupplier is handed unchanged to the
        // server-thread repeater.
        if (BukkitServerThread.isFolia()) {
            return scheduler.repeatOn(BukkitServerThread.entity(addon, entity), task,
                    delayTicks, periodTicks);
        }
        return scheduler.repeatOnServer(task, delayTicks, periodTicks);
    }

    @Override
    public codes.castled.allium.scheduler.TaskHandle runForRegion(
            org.bukkit.World world, int chunkX, int chunkZ, Runnable task, long delayTicks) {
        if (BukkitServerThread.isFolia()) {
            // Region tasks take no retired callback from the caller, so an empty one is passed.
            return scheduler.runOn(BukkitServerThread.region(addon, world, chunkX, chunkZ),
                    task, () -> {}, delayTicks);
        }
        return delayTicks > 0
                ? scheduler.runOnServerLater(task, delayTicks)
                : scheduler.runOnServer(task);
    }

    @Override
    public codes.castled.allium.scheduler.TaskHandle runForSender(
            org.bukkit.command.CommandSender sender, Runnable task,
            @org.jetbrains.annotations.Nullable Runnable retired, long delayTicks) {
        // BukkitServerThread.runFor decides which thread serves the sender; a null retired
        // callback is replaced with an empty one, as in runForEntity.
        return BukkitServerThread.runFor(addon, scheduler, sender, task,
                retired != null ? retired : () -> {}, delayTicks);
    }

    @Override
    public void onOwner(org.bukkit.command.CommandSender sender, Runnable task) {
        BukkitServerThread.onOwner(addon, scheduler, sender, task);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> teleport(
            org.bukkit.entity.Entity entity, org.bukkit.Location target,
            org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause) {
        // Off Folia, entity.teleport runs right away on the calling thread and its result is
        // wrapped in an already completed future. On Folia the future comes from teleportRegional.
        return BukkitServerThread.isFolia()
                ? BukkitServerThread.teleportRegional(entity, target, cause)
                : java.util.concurrent.CompletableFuture.completedFuture(
                        entity.teleport(target, cause));
    }

    /**
     * Guard at the top of every registering call. Getters such as items() and scheduler() skip it,
     * so an addon can still reach the facades after close, but the guarded methods on them will
     * throw.
     */
    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException(
                    addon.getName() + "'s Allium connection is closed (the addon was disabled)");
        }
    }

    @Override
    public boolean canEditInventory(org.bukkit.entity.Player player) {
        requireOpen();
        // Inverts UtilitySupport's busy check: true means no Allium feature currently marks the
        // player's inventory as busy.
        return !codes.castled.allium.command.essentials.UtilitySupport
                .isInventoryBusy(allium, player);
    }

    @Override
    public boolean hiddenFrom(org.bukkit.entity.Player viewer,
                              org.bukkit.entity.Player target) {
        requireOpen();
        // Defers to the moderation module only when it is a ModerationModule, is enabled and has a
        // non-null moderation object; otherwise the interface's default answer is used.
        if (allium.getModuleManager()
                .getModule("moderation") instanceof codes.castled.allium.module
                .ModerationModule moderation && moderation.isEnabled()
                && moderation.moderation() != null) {
            return moderation.moderation().hiddenFrom(viewer, target);
        }
        return AddonConnection.super.hiddenFrom(viewer, target);
    }

    @Override
    public AddonPowerTools powerTools() {
        return powerTools;
    }

    private final AddonPowerTools powerTools = new AddonPowerTools() {
        // Resolved on every call rather than cached, so the current state of the tools module is
        // always used; null means the tools module is missing or disabled.
        private codes.castled.allium.tool.powertool.PowerToolBehavior runtime() {
            return allium.getModuleManager().getModule("tools")
                    instanceof codes.castled.allium.module.ToolsModule tools
                    && tools.isEnabled() ? tools.powerTools() : null;
        }

        @Override
        public boolean available() {
            requireOpen();
            return runtime() != null;
        }

        @Override
        public void registerAction(String name, Action action) {
            requireOpen();
            // Names may hold only lowercase letters, digits and underscores; give_gold passes,
            // while Give-Gold throws.
            if (!name.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Invalid action name: " + name);
            }
            var runtime = Objects.requireNonNull(runtime(), "Allium tools are disabled");
            Objects.requireNonNull(action, "action");
            // Prefixes the addon namespace, so give_gold from addon shop becomes shop:give_gold
            // and two addons cannot collide on a bare name.
            String qualified = namespace + ":" + name;
            // The wrapper checks closed before each run and returns false once the session is
            // closed, without calling the addon's action. Otherwise it copies the runtime context
            // into the public Context, passing the trigger as its enum name.
            powerToolCleanup.add(runtime.actions().registerAddon(qualified,
                    (context, config) -> !closed && action.run(new AddonPowerTools.Context(
                    context.player(), context.toolId(), context.item(), context.hand(),
                    context.trigger().name(), context.block(), context.targetEntity(),
                    context.causeEvent()), config.value(), config.params())));
        }

        @Override
        public void registerTool(ConfigurationSection section) {
            requireOpen();
            var runtime = Objects.requireNonNull(runtime(), "Allium tools are disabled");
            // Tools are registered under the addon's plain name, not the lowercased namespace.
            powerToolCleanup.add(runtime.registerAddonTool(addon.getName(), section));
        }

        @Override
        public boolean mayModify(org.bukkit.entity.Player player, org.bukkit.block.Block block,
                                 String type, @org.jetbrains.annotations.Nullable Event event) {
            // Delegates to the session-level method so both entry points share one protection
            // check.
            return AddonSession.this.mayModify(player, block, type, event);
        }
    };

    @Override
    public boolean mayModify(org.bukkit.entity.Player player, org.bukkit.block.Block block,
                             String type,
                             @org.jetbrains.annotations.Nullable Event cause) {
        requireOpen();
        // Reuses the block-break protection check with the caller's type namespaced; type harvest
        // from addon shop is checked as shop:harvest. Only the allowed flag is returned.
        return allium.getProtectionService().checkBlockBreak(player, block.getLocation(),
                        namespace + ":" + type, cause)
                .allowed();
    }

    /**
     * Ids passed to these methods are bare. define registers an item as allium:id with behavior
     * namespace:id, and the other methods accept only ids this session defined.
     */
    private final AddonItems items = new AddonItems() {

        @Override
        public void define(ItemDefinition definition) {
            define(definition, false);
        }

        @Override
        public void defineStackableSigned(ItemDefinition definition) {
            define(definition, true);
        }

        @Override
        public void hideFromGive(String id) {
            requireOpen();
            // Only items this session defined can be hidden; ids defined by Allium or by another
            // addon are refused.
            if (!definedItems.contains(id)) {
                throw new IllegalArgumentException("Define your item first: " + id);
            }
            allium.getItemService().hideFromGive(id);
        }

        @Override
        public void defineVariants(
                String id,
                java.util.Collection<String> variantIds,
                BiConsumer<ItemStack, String> variantPath) {
            requireOpen();
            if (!definedItems.contains(id)) {
                throw new IllegalArgumentException("Define your item before its variants: " + id);
            }
            allium.getItemService().registerVariants(id, variantIds, variantPath);
        }

        @Override
        public void decorate(String id, Consumer<ItemStack> decorator) {
            requireOwnedItem(id);
            allium.getItemService().decorate(id, decorator);
        }

        @Override
        public void registerRecipe(Recipe recipe) {
            registerRecipe(recipe, java.util.List.of());
        }

        @Override
        public void registerRecipe(Recipe recipe, java.util.Collection<String> preservedProviders) {
            requireOpen();
            // The recipe must implement Keyed and carry the addon's namespace. Non-keyed or
            // foreign-keyed recipes throw before anything is registered.
            if (!(recipe instanceof org.bukkit.Keyed keyed)
                    || !keyed.getKey().getNamespace().equals(namespace)) {
                throw new IllegalArgumentException("Addon recipes must be keyed in " + namespace);
            }
            java.util.List<codes.castled.allium.item.ItemRef> providers =
                    new java.util.ArrayList<>();
            if (preservedProviders != null) {
                for (String raw : preservedProviders) {
                    // Null or blank provider strings are skipped. All references are parsed before
                    // the server sees the recipe, so if parsing throws, no recipe has been added.
                    if (raw == null || raw.isBlank()) {
                        continue;
                    }
                    providers.add(allium.getItemService().parseRef(raw));
                }
            }
            // When Bukkit refuses the recipe, nothing is recorded and close() will not try to
            // remove it.
            if (!allium.getServer().addRecipe(recipe)) {
                throw new IllegalArgumentException("Recipe registration failed: " + keyed.getKey());
            }
            // Without providers the two-argument overload is used; an all-blank provider list
            // counts as empty.
            if (providers.isEmpty()) {
                allium.getItemService().registerRecipe(keyed.getKey(), recipe);
            } else {
                allium.getItemService().registerRecipe(keyed.getKey(), recipe, providers);
            }
            // The key is recorded only after both the server and the item service have accepted
            // the recipe.
            recipes.add(keyed.getKey());
        }

        @Override
        public void setWorth(String id, java.math.BigDecimal value) {
            requireOwnedItem(id);
            // No worth is stored when the worth module is absent or its worth object is null.
            // Values are keyed by namespace:id, the same key close() removes.
            if (allium.getModuleManager().getModule("worth")
                    instanceof WorthModule worth
                    && worth.worth() != null) {
                worth.worth().setAddonWorth(namespace + ":" + id, value);
            }
        }

        private void requireOwnedItem(String id) {
            requireOpen();
            if (!definedItems.contains(id)) {
                throw new IllegalArgumentException("Define your item first: " + id);
            }
        }

        private void define(ItemDefinition definition, boolean stackableSigned) {
            requireOpen();
            ItemService service = allium.getItemService();
            // All item ids share one global allium: space, so defining an id that already exists
            // throws, whoever defined it first.
            if (service.getAlliumItem(definition.id()).isPresent()) {
                throw new IllegalArgumentException("allium:" + definition.id()
                        + " is already defined (by Allium or another addon)");
            }
            // Display names are parsed by TextFormatter and stored in legacy form; a null name
            // stays null.
            String name = definition.displayName() == null ? null
                    : TextFormatter.parse(definition.displayName()).toLegacy();
            // The behavior id is namespace:id, and the stackableSigned and signed flags are passed
            // separately.
            AlliumItemDefinition legacy = new AlliumItemDefinition(
                    definition.id(), definition.carrier(), namespace + ":" + definition.id(),
                    stackableSigned, definition.customModelData(), name,
                    definition.defaultState(), definition.signed());
            if (stackableSigned) {
                service.registerStackableSignedItem(legacy);
            } else {
                service.registerAlliumItem(legacy);
            }
            definedItems.add(definition.id());
            // Only plain items are logged; stackable signed items register without a log line.
            if (!stackableSigned) {
                allium.logger().info(addon.getName() + " defined allium:" + definition.id()
                        + " (behavior " + namespace + ":" + definition.id()
                        + (definition.signed() ? ", signed" : "") + ").");
            }
        }

        @Override
        public ItemResult create(String itemRef, int amount) {
            requireOpen();
            ItemService service = allium.getItemService();
            String[] legacyPaths;
            codes.castled.allium.item.ItemRef parsed;
            try {
                // A semicolon splits the reference from a variant, and the limit of 2 keeps later
                // semicolons in the variant; a;b;c becomes reference a and variant b;c.
                legacyPaths = itemRef.split(";", 2);
                // Amounts below 1 are raised to 1, so 0 or -3 each request one item.
                parsed = service.parseRef(legacyPaths[0]).withAmount(Math.max(1, amount));
            } catch (RuntimeException e) {
                // Any runtime failure while splitting or parsing is returned as INVALID_REFERENCE
                // with its message instead of being thrown.
                return new ItemResult(ItemResult.Status.INVALID_REFERENCE,
                        java.util.Optional.empty(), String.valueOf(e.getMessage()));
            }
            var result = service.create(parsed);
            ItemResult.Status status;
            // Statuses with matching names map one to one; any other service status becomes
            // REJECTED.
            switch (result.status()) {
                case RESOLVED -> status = ItemResult.Status.CREATED;
                case UNKNOWN_ID -> status = ItemResult.Status.UNKNOWN_ID;
                case PROVIDER_ABSENT -> status = ItemResult.Status.PROVIDER_ABSENT;
                case PROVIDER_LOADING -> status = ItemResult.Status.PROVIDER_LOADING;
                case PROVIDER_FAILED -> status = ItemResult.Status.PROVIDER_FAILED;
                default -> status = ItemResult.Status.REJECTED;
            }
            // An item is carried forward only with CREATED.
            java.util.Optional<ItemStack> item = status == ItemResult.Status.CREATED
                    ? result.itemStack() : java.util.Optional.empty();
            if (legacyPaths.length == 2 && item.isPresent()) {
                // The variant is lowercased with Locale.ROOT. If applyVariant returns false, the
                // whole result becomes REJECTED with no item.
                if (!service.applyVariant(item.get(),
                        legacyPaths[1].toLowerCase(java.util.Locale.ROOT))) {
                    return new ItemResult(ItemResult.Status.REJECTED,
                            java.util.Optional.empty(), "Unknown item variant");
                }
            }
            // CREATED with an empty stack is downgraded to REJECTED, so CREATED always comes with
            // an item.
            if (item.isEmpty() && status == ItemResult.Status.CREATED) {
                status = ItemResult.Status.REJECTED;
            }
            // String.valueOf turns a null diagnostic into the text null.
            return new ItemResult(status, item, String.valueOf(result.diagnosticMessage()));
        }

        @Override
        public boolean updateState(ItemStack item, java.util.Map<String, String> values) {
            requireOpen();
            ItemService service = allium.getItemService();
            // Only items whose behavior is namespace:id, for an id this session defined, can be
            // updated. Any other item returns false, and because of && the service's updateState
            // is never called for it.
            return service.identifyBehavior(item)
                    .filter(id -> id.startsWith(namespace + ":"))
                    .map(id -> definedItems.contains(id.substring(namespace.length() + 1)))
                    .orElse(false) && service.updateState(item, values);
        }

        @Override
        public java.util.Optional<ItemIdentity> identify(@org.jetbrains.annotations.Nullable ItemStack item) {
            // Works on any Allium item, not just this addon's, and needs no open session. State
            // data is copied into an unmodifiable map.
            return allium.getItemService().identify(item).map(reference -> new ItemIdentity(
                    reference.appearance().toString(), reference.behaviorId(),
                    java.util.Map.copyOf(reference.stateData())));
        }

    };

    private final AddonCommands commandApi = new AddonCommands() {
        @Override
        public void register(CommandSpec spec, Handler handler) { register(spec, handler, null); }

        @Override
        public void register(CommandSpec spec, Handler handler,
                             @org.jetbrains.annotations.Nullable Completer completer) {
            requireOpen();
            // The spec's namespace must equal the lowercased addon name, the prefix Bukkit gives
            // this addon's commands.
            if (!namespace.equals(spec.namespace())) {
                throw new IllegalArgumentException(
                        "command /" + spec.canonicalName() + " must use namespace '"
                                + namespace + "' (the prefix Bukkit gives " + addon.getName()
                                + "'s commands), not '" + spec.namespace() + "'");
            }
            // The command must already be declared by this addon's plugin.yml and belong to it. An
            // addon that is not a JavaPlugin always fails this check.
            org.bukkit.command.PluginCommand bukkit = addon instanceof org.bukkit.plugin.java.JavaPlugin java
                    ? java.getCommand(spec.canonicalName()) : null;
            if (bukkit == null || bukkit.getPlugin() != addon) {
                throw new IllegalArgumentException(
                        "declare /" + spec.canonicalName() + " under commands: in "
                                + addon.getName()
                                + "'s plugin.yml; Allium runs it, but Bukkit registers it");
            }
            codes.castled.allium.command.SpecCommandHandler specHandler =
                    new codes.castled.allium.command.SpecCommandHandler() {
                        @Override
                        public codes.castled.allium.command.spec.CommandSpec spec() {
                            return spec;
                        }

                        @Override
                        public void execute(codes.castled.allium.command.BukkitCommandContext ctx) {
                            // Once the session is closed the handler does nothing, so a command
                            // Bukkit still routes here never reaches the unloaded addon.
                            if (closed) {
                                return;
                            }
                            // Wraps the runtime context in the public Context view for the addon's
                            // handler.
                            handler.execute(new AddonCommands.Context() {
                                @Override
                                public org.bukkit.command.CommandSender sender() {
                                    return ctx.sender();
                                }

                                @Override
                                public String label() {
                                    return ctx.label();
                                }

                                @Override
                                public String[] args() {
                                    return ctx.args();
                                }

                                @Override
                                public CommandSpec spec() {
                                    return spec;
                                }
                            });
                        }

                        @Override
                        public java.util.Optional<java.util.List<String>> customCompletions(
                                org.bukkit.command.CommandSender sender, String label, String[] args) {
                            // A closed session offers an empty list. With no completer an empty
                            // Optional is returned; otherwise the completer's list is returned
                            // inside the Optional.
                            if (closed) {
                                return java.util.Optional.of(java.util.List.of());
                            }
                            if (completer == null) {
                                return java.util.Optional.empty();
                            }
                            java.util.List<String> values = completer.complete(new AddonCommands.Context() {
                                @Override
                                public org.bukkit.command.CommandSender sender() {
                                    return sender;
                                }

                                @Override
                                public String label() {
                                    return label;
                                }

                                @Override
                                public String[] args() {
                                    return args;
                                }

                                @Override
                                public CommandSpec spec() {
                                    return spec;
                                }
                            });
                            // A null from the completer becomes an empty list.
                            return java.util.Optional.of(values == null ? java.util.List.of() : values);
                        }
                    };

            codes.castled.allium.command.CommandManager manager = allium.getCommandManager();
            // With a command manager, registration goes through it. Otherwise a renderer with a
            // one-spec policy becomes the command's executor and tab completer, which close()
            // later resets to null.
            if (manager != null) {
                manager.registerAddonCommand(addon, bukkit, specHandler);
            } else {
                codes.castled.allium.command.spec.CommandFamilyPolicy policy =
                        new codes.castled.allium.command.spec.CommandFamilyPolicy();
                policy.registerSpec(spec);
                codes.castled.allium.command.BukkitCommandRenderer renderer =
                        new codes.castled.allium.command.BukkitCommandRenderer(allium, policy, specHandler);
                bukkit.setExecutor(renderer);
                bukkit.setTabCompleter(renderer);
            }
            // Recorded only after every check above has passed, so close() sees exactly the
            // commands that were wired up.
            commands.add(new RegisteredAddonCommand(spec, bukkit));
            allium.logger().info(addon.getName() + " registered /" + spec.canonicalName()
                    + " through Allium's command spec.");
        }
    };

    private final AddonText text = new AddonText() {
        @Override
        public void send(org.bukkit.command.CommandSender recipient, String body) {
            // Delivery is done by BukkitServerThread.onOwner for this recipient, through this
            // session's scheduler.
            BukkitServerThread.onOwner(addon, scheduler, recipient,
                    () -> TextSender.send(recipient, body));
        }

        @Override
        public void send(org.bukkit.command.CommandSender recipient, String body,
                         java.util.Map<String, String> placeholders) {
            String text = body;
            // Each {key} is replaced literally, one entry at a time in map iteration order; body
            // Hi {name} with name=world gives Hi world. A null value is inserted as the text null.
            for (var entry : placeholders.entrySet()) {
                text = text.replace('{' + entry.getKey() + '}', String.valueOf(entry.getValue()));
            }
            // Copied to a final local because the lambda cannot capture the reassigned variable.
            final String message = text;
            BukkitServerThread.onOwner(addon, scheduler, recipient,
                    () -> TextSender.send(recipient, message));
        }

        @Override
        public String legacy(String body) {
            // Only converts markup to legacy form; nothing is sent and the session state is not
            // checked.
            return TextFormatter.parse(body).toLegacy();
        }
    };

    /**
     * Releases everything an unloading addon had registered -- scheduled work, power
     * tools, worth values, recipes, item definitions and commands. Safe to call more
     * than once: the first call shuts the session down and every call after that is
     * a no-op.
     */
    void close() {
        if (closed) {
            return;
        }
        // Set before any cleanup, so handlers and actions that fire during teardown already see
        // the session as closed.
        closed = true;

        // The scheduler is closed with 2000 as its bound. Any work it hands back is logged as a
        // warning, and cleanup continues anyway.
        java.util.List<?> residue = scheduler.close(2000);
        if (!residue.isEmpty()) {
            allium.logger().warning(addon.getName()
                    + "'s worker pools were still busy when it disabled: " + residue);
        }

        // Undo power-tool registrations in reverse order of registration.
        for (int i = powerToolCleanup.size() - 1; i >= 0; i--) {
            powerToolCleanup.get(i).run();
        }
        // Clearing drops the handles; the early return on closed already keeps this loop from
        // running twice.
        powerToolCleanup.clear();
        // Removes worth entries under the same namespace:id keys setWorth used, for every defined
        // item whether or not a worth was ever set.
        if (allium.getModuleManager().getModule("worth") instanceof WorthModule worth
                && worth.worth() != null) {
            definedItems.forEach(id -> worth.worth().removeAddonWorth(namespace + ":" + id));
        }
        // Each recipe is removed from Allium's item service and from the server, the reverse of
        // registerRecipe.
        for (org.bukkit.NamespacedKey key : recipes) {
            allium.getItemService().removeRecipe(key);
            allium.getServer().removeRecipe(key);
        }
        recipes.clear();
        // definedItems is not cleared, so the final log line still reports how many items were
        // defined.
        definedItems.forEach(allium.getItemService()::unregisterAlliumItem);
        codes.castled.allium.command.CommandManager commandManager = allium.getCommandManager();
        // Mirrors the registration branch, judged by whether a command manager exists now. Without
        // one, the executor and tab completer are reset to null.
        for (RegisteredAddonCommand command : commands) {
            if (commandManager != null) {
                commandManager.unregisterAddonCommand(command.spec(), command.command());
            } else {
                command.command().setExecutor(null);
                command.command().setTabCompleter(null);
            }
        }
        allium.logger().info("Released " + addon.getName() + "'s Allium connection ("
                + definedItems.size() + " item(s), " + commands.size() + " command(s)).");
    }

}
