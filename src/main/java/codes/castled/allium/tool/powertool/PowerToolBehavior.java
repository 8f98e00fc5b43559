/*
 * The powertool engine. It keeps the registry of powertool definitions (files under tools/ handed
 * in by the tools module, plus tools that addons register), makes their items, and answers for
 * every item that carries a powertool: a registry tool bound by behavior id, or an inline tool
 * whose parameters live as JSON in the item's own state. fire runs one trigger: it checks the
 * binding's hand, sneak and world, the activation guard, permissions, the click guard, the item's
 * uses and the binding cooldown, then runs the binding's actions through PowerToolActionRegistry,
 * delayed ones through the scheduler, and spends a use when something ran. Uses left and the
 * recharge time are item state, so every copy keeps its own count. The command side edits inline
 * tools, saves them as definition files, binds, gives, enables, disables and lists tools.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.ToolDefinitionLoader;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.definition.ToolEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Runs powertools and keeps their registry.
 */
public final class PowerToolBehavior {

    /** Item state key holding an inline tool's parameters as JSON. */
    public static final String STATE_INLINE = "powertool";
    /** Item state key holding the uses left on a limited tool. */
    public static final String STATE_USES = "uses";
    /** Item state key holding when an emptied tool is recharged (epoch millis). */
    public static final String STATE_RECHARGE_AT = "recharge_at";

    /** Hand names as bindings and placeholders use them. */
    public static final String HAND_MAIN = PowerToolBinding.HAND_MAIN;
    public static final String HAND_OFF = PowerToolBinding.HAND_OFF;

    private static final Map<String, ToolBehaviorType<?>> BEHAVIORS =
            Map.of(PowerToolBehaviorType.ID, new PowerToolBehaviorType());

    /** Delivers a tool message to a player or sender, with placeholder pairs. */
    @FunctionalInterface
    public interface Notifier {
        void send(CommandSender recipient, LangMessage message, String... placeholders);
    }

    /**
     * A powertool as found on an item or in the registry.
     *
     * @param id the definition id, or the inline behavior id for an inline tool
     * @param displayName what the tool is called in messages
     * @param inline whether the parameters live on the item itself
     * @param definition the registry definition, or {@code null} for an inline tool
     * @param parameters the bindings, uses and click guard
     * @param usePermission a node needed to use the tool, or {@code null}
     * @param bypassPermission a node that skips uses and cooldowns, or {@code null}
     */
    public record ResolvedTool(String id, String displayName, boolean inline, @Nullable ToolDefinition definition,
            PowerToolParameters parameters, @Nullable String usePermission, @Nullable String bypassPermission) {
    }

    /** The outcome of saving or deleting a tool file; {@code message} explains a failure. */
    public record SaveResult(boolean saved, @Nullable ToolDefinition definition, String message) {

        static SaveResult failed(String message) {
            return new SaveResult(false, null, message);
        }
    }

    /** The outcome of enabling or disabling a tool file. */
    public record EnableResult(Outcome outcome, String localId, String message) {

        public enum Outcome {
            CHANGED,
            ALREADY_IN_STATE,
            NOT_FOUND,
            FAILED
        }
    }

    /** One tool file (or addon tool) with whether it is enabled. */
    public record ToolSummary(String localId, boolean enabled) {
    }

    private final Plugin plugin;
    private final ItemService items;
    private final ProtectionService protection;
    private final TaskScheduler scheduler;
    private final Notifier notifier;
    private final Consumer<String> warning;
    private final LongSupplier clock;
    private final File toolsDirectory;
    private final Supplier<ToolEnvironment> environment;
    private final PowerToolActionRegistry actions;
    private final PowerToolCooldownTracker cooldowns;
    private volatile PowerToolSettings settings;
    /** File definitions by local id. */
    private final Map<String, ToolDefinition> registry = new ConcurrentHashMap<>();
    /** Addon definitions by local id; they survive reloads of the files. */
    private final Map<String, ToolDefinition> addonTools = new ConcurrentHashMap<>();
    /** Local ids whose built-in item this engine registered with the item service. */
    private final Set<String> registeredItems = ConcurrentHashMap.newKeySet();
    /** Players who switched their powertools off. */
    private final Set<UUID> toggledOff = ConcurrentHashMap.newKeySet();
    /** Players for whom no powertool may fire (e.g. restrained players). */
    private volatile Predicate<UUID> activationGuard = id -> false;

    public PowerToolBehavior(
            Plugin plugin,
            ItemService items,
            ProtectionService protection,
            TaskScheduler scheduler,
            Notifier notifier,
            Consumer<String> warning,
            LongSupplier clock,
            RandomGenerator random,
            File toolsDirectory,
            Supplier<ToolEnvironment> environment,
            PowerToolSettings settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.warning = Objects.requireNonNull(warning, "warning");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.toolsDirectory = Objects.requireNonNull(toolsDirectory, "toolsDirectory");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.settings = settings == null ? PowerToolSettings.DEFAULT : settings;
        this.cooldowns = new PowerToolCooldownTracker(clock);
        this.actions = new PowerToolActionRegistry(plugin, items, protection, scheduler, this::settings,
                warning, clock, random);
        // Inline tools carry their own parameters, so their items are always signed.
        items.registerSignedBehavior(PowerToolBehaviorType.INLINE_BEHAVIOR_ID);
    }

    // --- settings and lifecycle ---------------------------------------------

    public PowerToolActionRegistry actions() {
        return actions;
    }

    public PowerToolSettings settings() {
        return settings;
    }

    public void updateSettings(PowerToolSettings settings) {
        this.settings = settings == null ? PowerToolSettings.DEFAULT : settings;
    }

    /** Players for whom the guard answers true cannot fire any powertool. */
    public void setActivationGuard(Predicate<UUID> guard) {
        this.activationGuard = guard == null ? id -> false : guard;
    }

    /** Flips the player's own powertool switch; returns whether their powertools are now on. */
    public boolean togglePlayer(UUID playerId) {
        if (toggledOff.remove(playerId)) {
            return true;
        }
        toggledOff.add(playerId);
        return false;
    }

    /** Drops a departed player's click guards, cooldowns and action state. */
    public void forget(UUID playerId) {
        cooldowns.clearPlayer(playerId);
        actions.cleanupPlayer(playerId);
    }

    /** Stops every action job and empties the registry. */
    public void disable() {
        actions.disable();
        cooldowns.clearAll();
        clearRegistry();
        for (String localId : List.copyOf(addonTools.keySet())) {
            unregisterAddonTool(localId);
        }
        toggledOff.clear();
    }

    // --- registry -----------------------------------------------------------

    /** Adds a validated file definition to the registry and makes its item. */
    public void registerDefinition(ToolDefinition definition) {
        ToolDefinition previous = registry.put(definition.localId(), definition);
        if (previous != null) {
            unregisterItem(previous);
        }
        registerItem(definition);
    }

    /** Empties the file registry (addon tools stay). */
    public void clearRegistry() {
        for (ToolDefinition definition : List.copyOf(registry.values())) {
            unregisterItem(definition);
        }
        registry.clear();
    }

    /** Whether the definition id belongs to an addon's tool. */
    public boolean isAddonTool(String id) {
        return addonTools.containsKey(localId(id));
    }

    /** Every registered tool, file and addon, sorted by local id. */
    public Collection<ToolDefinition> registryTools() {
        List<ToolDefinition> all = new ArrayList<>(registry.values());
        all.addAll(addonTools.values());
        all.sort((left, right) -> left.localId().compareTo(right.localId()));
        return all;
    }

    /** Local ids of every registered tool, sorted. */
    public Collection<String> registryLocalIds() {
        Set<String> ids = new TreeSet<>(registry.keySet());
        ids.addAll(addonTools.keySet());
        return ids;
    }

    /** A registered tool by local id or {@code allium:} id. */
    public Optional<ToolDefinition> registryTool(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        String localId = localId(id);
        ToolDefinition definition = addonTools.get(localId);
        return Optional.ofNullable(definition != null ? definition : registry.get(localId));
    }

    /**
     * Registers an addon's powertool from its section; the returned task removes it again.
     *
     * @throws IllegalArgumentException when the section is not a valid powertool definition or
     *     its id is taken
     */
    public Runnable registerAddonTool(String addonName, ConfigurationSection section) {
        Map<String, Object> document = new java.util.LinkedHashMap<>(ToolDefinitionLoader.toMap(section));
        document.putIfAbsent("behavior", PowerToolBehaviorType.ID);
        ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse(
                "addon " + addonName, document, BEHAVIORS, environment.get());
        if (!parsed.valid() || parsed.definition() == null) {
            throw new IllegalArgumentException("Invalid powertool from " + addonName + ": "
                    + String.join("; ", parsed.diagnostics()));
        }
        ToolDefinition definition = parsed.definition();
        String localId = definition.localId();
        if (addonTools.containsKey(localId)) {
            throw new IllegalArgumentException("Powertool already registered: " + definition.id());
        }
        // An addon tool takes over a file tool of the same id.
        ToolDefinition shadowed = registry.remove(localId);
        if (shadowed != null) {
            unregisterItem(shadowed);
        }
        addonTools.put(localId, definition);
        registerItem(definition);
        return () -> {
            if (addonTools.get(localId) == definition) {
                unregisterAddonTool(localId);
            }
        };
    }

    private void unregisterAddonTool(String localId) {
        ToolDefinition removed = addonTools.remove(localId);
        if (removed != null) {
            unregisterItem(removed);
        }
    }

    private void registerItem(ToolDefinition definition) {
        BuiltInItemSpec item = definition.item();
        if (item != null) {
            Material material = Material.matchMaterial(item.material());
            if (material != null) {
                items.registerAlliumItem(new AlliumItemDefinition(definition.localId(), material, definition.id(),
                        false, item.customModelData(), item.name(), Map.of(), true, item.lore(),
                        item.enchantments(), item.unbreakable(), item.hideFlags()));
                registeredItems.add(definition.localId());
            } else {
                warning.accept("Powertool " + definition.id() + ": unknown material " + item.material());
            }
        }
        items.registerSignedBehavior(definition.id());
        items.setPreferredAppearanceForBehavior(definition.id(), definition.appearance());
        for (ProviderKey bound : definition.boundAppearances()) {
            items.bindAppearanceToBehavior(bound, definition.id());
        }
    }

    private void unregisterItem(ToolDefinition definition) {
        if (registeredItems.remove(definition.localId())) {
            items.unregisterAlliumItem(definition.localId());
        }
    }

    /** Reads the powertool files again; returns how many tools are registered. */
    public int reloadPowerTools() {
        clearRegistry();
        File dataFolder = toolsDirectory.getParentFile();
        ToolDefinitionLoader loader = new ToolDefinitionLoader(dataFolder, name -> null, List.of(),
                message -> { }, warning);
        ToolDefinitionLoader.Loaded loaded = loader.load(BEHAVIORS, environment.get(), items::resolveBoundBehaviorId);
        for (ToolDefinitionParser.Result rejected : loaded.rejected()) {
            // Files of other behaviors are rejected by this powertool-only load; only real
            // powertool problems are worth a warning.
            if (rejected.errors().stream().noneMatch(error -> error.startsWith("behavior:"))) {
                rejected.diagnostics().forEach(warning);
            }
        }
        for (ToolDefinition definition : loaded.enabled()) {
            if (!addonTools.containsKey(definition.localId())) {
                registerDefinition(definition);
            }
        }
        return registryLocalIds().size();
    }

    // --- items --------------------------------------------------------------

    /**
     * Makes {@code amount} items of a tool: a registered powertool, or any other tool the item
     * service knows under {@code allium:<id>}.
     */
    public ResolutionResult createToolItem(String id, int amount) {
        Optional<ToolDefinition> definition = registryTool(id);
        String behaviorId = definition.map(ToolDefinition::id).orElse("allium:" + localId(id));
        try {
            return items.createForBehavior(behaviorId, Math.max(1, amount));
        } catch (IllegalArgumentException invalid) {
            return ResolutionResult.unknownId(ProviderKey.allium("unknown"), String.valueOf(invalid.getMessage()));
        }
    }

    /** The powertool carried by the item, or {@code null} when it carries none. */
    public @Nullable ResolvedTool resolve(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemRef ref = items.identify(item).orElse(null);
        String behavior = ref == null ? null : ref.behaviorId().orElse(null);
        if (behavior == null) {
            return null;
        }
        if (PowerToolBehaviorType.INLINE_BEHAVIOR_ID.equals(behavior)) {
            String json = ref.stateData().get(STATE_INLINE);
            if (json == null || json.isBlank()) {
                return null;
            }
            try {
                PowerToolCodec.DecodedInline decoded = PowerToolCodec.decodeInlineJson(json);
                return new ResolvedTool(PowerToolBehaviorType.INLINE_BEHAVIOR_ID, displayName(item), true, null,
                        decoded.parameters(), decoded.usePermission(), null);
            } catch (RuntimeException invalid) {
                warning.accept("Ignoring an item with broken inline powertool state: " + invalid.getMessage());
                return null;
            }
        }
        ToolDefinition definition = registryTool(behavior).orElse(null);
        if (definition == null || !definition.id().equals(behavior)) {
            return null;
        }
        return new ResolvedTool(definition.id(), definition.name(), false, definition,
                definition.parameters(PowerToolParameters.class),
                definition.permission(PowerToolBehaviorType.PERM_USE),
                definition.permission(PowerToolBehaviorType.PERM_BYPASS));
    }

    /** The item's parameters as the editing commands start from; empty for a plain item. */
    public PowerToolCodec.DecodedInline readEditable(ItemStack item) {
        ResolvedTool tool = resolve(item);
        if (tool == null) {
            return new PowerToolCodec.DecodedInline(PowerToolParameters.EMPTY, null);
        }
        return new PowerToolCodec.DecodedInline(tool.parameters(), tool.usePermission());
    }

    /** Writes parameters onto the item as an inline tool (a bound registry tool becomes inline). */
    public void writeInline(ItemStack item, PowerToolParameters parameters, @Nullable String usePermission) {
        String json = PowerToolCodec.encodeInlineJson(parameters, usePermission);
        String behavior = items.identifyBehavior(item).orElse(null);
        if (PowerToolBehaviorType.INLINE_BEHAVIOR_ID.equals(behavior)
                && items.updateState(item, Map.of(STATE_INLINE, json))) {
            return;
        }
        items.bindSignedBehavior(item, PowerToolBehaviorType.INLINE_BEHAVIOR_ID, Map.of(STATE_INLINE, json));
    }

    /** Removes any powertool from the item; returns whether it carried one. */
    public boolean clearHeld(ItemStack item) {
        if (resolve(item) == null) {
            return false;
        }
        return items.clearSignedBehavior(item);
    }

    /** Makes the item an instance of the registered tool, with full uses. */
    public void bindRegistryToHeld(ItemStack item, ToolDefinition definition) {
        items.bindSignedBehavior(item, definition.id(), Map.of());
    }

    // --- tool files ---------------------------------------------------------

    /** Saves the held powertool as {@code tools/<name>.yml} and binds the item to it. */
    public SaveResult saveHeldAsTool(String name, ItemStack item, boolean overwrite) {
        String localId = PowerToolSecurity.normalizeToolName(name == null ? "" : name);
        if (!PowerToolSecurity.isValidToolName(localId)) {
            return SaveResult.failed("the name must be 2-48 characters of a-z, 0-9 and _");
        }
        ResolvedTool tool = resolve(item);
        if (tool == null || !tool.parameters().hasBindings()) {
            return SaveResult.failed("the held item has no powertool bindings");
        }
        if (addonTools.containsKey(localId)) {
            return SaveResult.failed(localId + " belongs to an addon");
        }
        File file = new File(toolsDirectory, localId + ".yml");
        if (file.exists() && !overwrite) {
            return SaveResult.failed("tools/" + localId + ".yml already exists; add --overwrite to replace it");
        }
        String display = displayName(item);
        BuiltInItemSpec baseItem = new BuiltInItemSpec(item.getType().name().toLowerCase(Locale.ROOT),
                hasDisplayName(item) ? display : null, null);
        Map<String, Object> document = PowerToolCodec.toDefinitionDocument(localId, display, baseItem,
                ProviderKey.allium(localId), tool.parameters(), tool.usePermission(), tool.bypassPermission());
        ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse(
                ToolDefinitionLoader.DIRECTORY + "/" + file.getName(), document, BEHAVIORS, environment.get());
        if (!parsed.valid() || parsed.definition() == null) {
            return SaveResult.failed(String.join("; ", parsed.errors()));
        }
        try {
            writeYaml(file, document);
        } catch (IOException failed) {
            return SaveResult.failed("could not write " + file.getName() + ": " + failed.getMessage());
        }
        ToolDefinition definition = parsed.definition();
        registerDefinition(definition);
        bindRegistryToHeld(item, definition);
        return new SaveResult(true, definition, "saved");
    }

    /** Deletes a saved powertool file and drops the tool from the registry. */
    public SaveResult deleteSavedTool(String name) {
        String localId = localId(name == null ? "" : name);
        File file = new File(toolsDirectory, localId + ".yml");
        if (!PowerToolSecurity.isValidToolName(localId) || !file.isFile()) {
            return SaveResult.failed("no tool file " + localId + ".yml");
        }
        ToolDefinition definition = registry.get(localId);
        if (definition == null) {
            definition = readFile(file);
        }
        // Only powertool files are deleted here; other tools are switched off with /pt disable.
        if (definition == null || !PowerToolBehaviorType.ID.equals(definition.behavior())) {
            return SaveResult.failed(localId + " is not a saved powertool");
        }
        if (!file.delete()) {
            return SaveResult.failed("could not delete " + file.getName());
        }
        ToolDefinition removed = registry.remove(localId);
        if (removed != null) {
            unregisterItem(removed);
        }
        return new SaveResult(true, definition, "deleted");
    }

    /** Sets {@code enabled} in a tool file and reloads the tools when it changed. */
    public EnableResult setToolEnabled(String name, boolean enable, @Nullable Runnable reload) {
        String localId = localId(name == null ? "" : name);
        File file = new File(toolsDirectory, localId + ".yml");
        if (localId.isEmpty() || !file.isFile()) {
            return new EnableResult(EnableResult.Outcome.NOT_FOUND, localId, "no tool file");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception unreadable) {
            return new EnableResult(EnableResult.Outcome.FAILED, localId,
                    file.getName() + " could not be read: " + unreadable.getMessage());
        }
        if (yaml.getBoolean("enabled", true) == enable) {
            return new EnableResult(EnableResult.Outcome.ALREADY_IN_STATE, localId, "unchanged");
        }
        yaml.set("enabled", enable);
        try {
            yaml.save(file);
        } catch (IOException failed) {
            return new EnableResult(EnableResult.Outcome.FAILED, localId,
                    file.getName() + " could not be written: " + failed.getMessage());
        }
        if (reload != null) {
            reload.run();
        } else {
            reloadPowerTools();
        }
        return new EnableResult(EnableResult.Outcome.CHANGED, localId, "changed");
    }

    /** Every tool file under tools/ and every addon tool, with its enabled flag, sorted. */
    public List<ToolSummary> listAllToolFiles() {
        Map<String, Boolean> found = new java.util.TreeMap<>();
        File[] files = toolsDirectory.listFiles((dir, file) -> file.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String localId = file.getName().substring(0, file.getName().length() - ".yml".length());
                found.put(localId, YamlConfiguration.loadConfiguration(file).getBoolean("enabled", true));
            }
        }
        addonTools.keySet().forEach(id -> found.putIfAbsent(id, true));
        List<ToolSummary> summaries = new ArrayList<>();
        found.forEach((id, enabled) -> summaries.add(new ToolSummary(id, enabled)));
        return summaries;
    }

    private @Nullable ToolDefinition readFile(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception unreadable) {
            return null;
        }
        ToolDefinitionParser.Result parsed = ToolDefinitionParser.parse(
                ToolDefinitionLoader.DIRECTORY + "/" + file.getName(), ToolDefinitionLoader.toMap(yaml),
                BEHAVIORS, environment.get());
        return parsed.definition();
    }

    private static void writeYaml(File file, Map<String, Object> document) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> map) {
                yaml.createSection(entry.getKey(), map);
            } else {
                yaml.set(entry.getKey(), entry.getValue());
            }
        }
        yaml.save(file);
    }

    // --- firing -------------------------------------------------------------

    /**
     * Runs one trigger for the item in a hand.
     *
     * @param player the wielder
     * @param item the tool stack
     * @param hand {@link #HAND_MAIN} or {@link #HAND_OFF}
     * @param trigger what happened
     * @param block the block involved, if any
     * @param target the entity involved, if any
     * @param event the cause, cancelled when the binding asks for it
     * @param fishState the fishing state for {@link PowerToolTrigger#ON_FISH}, else {@code null}
     * @param writeBack stores the changed stack where it came from
     * @return whether at least one action ran or was scheduled
     */
    public boolean fire(Player player, @Nullable ItemStack item, String hand, PowerToolTrigger trigger,
            @Nullable Block block, @Nullable Entity target, @Nullable Event event, @Nullable String fishState,
            Consumer<ItemStack> writeBack) {
        if (item == null || item.getType().isAir() || !settings.enabled()) {
            return false;
        }
        ResolvedTool tool = resolve(item);
        if (tool == null) {
            tool = adoptLegacy(player, item, writeBack);
            if (tool == null) {
                return false;
            }
        }
        PowerToolParameters parameters = tool.parameters();
        PowerToolBinding binding = parameters.binding(trigger);
        if (binding == null || toggledOff.contains(player.getUniqueId())) {
            return false;
        }
        if (!binding.matchesHand(hand) || !binding.matchesSneak(player.isSneaking())
                || !binding.matchesWorld(player.getWorld().getName())
                || (trigger == PowerToolTrigger.ON_FISH && !binding.matchesFishing(fishState))) {
            return false;
        }
        if (binding.cancelInteraction() && event instanceof Cancellable cancellable) {
            cancellable.setCancelled(true);
        }
        if (activationGuard.test(player.getUniqueId())) {
            return false;
        }
        if ((tool.usePermission() != null && !player.hasPermission(tool.usePermission()))
                || (binding.hasPermission() && !player.hasPermission(binding.requirePermission()))) {
            send(player, tool, PowerToolBehaviorType.MSG_NO_PERMISSION);
            return false;
        }
        if (!cooldowns.tryAcquireClickGuard(player.getUniqueId(), trigger, parameters.clickGuardMillis())) {
            return false;
        }
        boolean bypass = tool.bypassPermission() != null && player.hasPermission(tool.bypassPermission());
        PowerToolUses uses = parameters.uses();
        if (uses.isLimited() && uses.requireSingleItem() && item.getAmount() > 1) {
            send(player, tool, PowerToolBehaviorType.MSG_SINGLE_ITEM);
            return false;
        }
        boolean spendUse = uses.isLimited() && binding.consumeUse() && (!bypass || !uses.bypassable());
        long now = clock.getAsLong();
        if (spendUse && !hasUseLeft(player, tool, item, now, writeBack)) {
            return false;
        }
        String instanceUuid = items.instanceUuid(item).orElse(null);
        if (!bypass && binding.hasCooldown()) {
            long remaining = cooldowns.remainingMillis(player.getUniqueId(), tool.id(), instanceUuid, trigger,
                    "binding", binding.cooldownScope(), binding.cooldownId());
            if (remaining > 0L) {
                String time = PowerToolDurations.formatMillis(remaining);
                if (binding.cooldownMessage() != null) {
                    TextSender.send(player, TextFormatter.parse(binding.cooldownMessage().replace("{time}", time)));
                } else {
                    send(player, tool, PowerToolBehaviorType.MSG_COOLDOWN, "{time}", time);
                }
                return false;
            }
            cooldowns.setCooldown(player.getUniqueId(), tool.id(), instanceUuid, trigger, "binding",
                    binding.cooldownScope(), binding.cooldownId(), binding.cooldownMillis());
            if (binding.visualCooldown()) {
                player.setCooldown(item.getType(), (int) Math.min(Integer.MAX_VALUE,
                        PowerToolDurations.millisToTicks(binding.cooldownMillis())));
            }
        }

        PowerToolContext context = new PowerToolContext(player, tool.id(), instanceUuid, item, hand, trigger,
                block, target, event);
        boolean ran = false;
        List<PowerToolAction> steps = binding.actions();
        for (int index = 0; index < steps.size(); index++) {
            PowerToolAction action = steps.get(index);
            String actionId = index + ":" + action.type();
            if (action.hasPermission() && !player.hasPermission(action.requirePermission())) {
                if (action.required()) {
                    break;
                }
                continue;
            }
            if (!bypass && action.hasCooldown()) {
                long remaining = cooldowns.remainingMillis(player.getUniqueId(), tool.id(), instanceUuid, trigger,
                        actionId, action.cooldownScope(), action.cooldownId());
                if (remaining > 0L) {
                    if (action.required()) {
                        send(player, tool, PowerToolBehaviorType.MSG_COOLDOWN,
                                "{time}", PowerToolDurations.formatMillis(remaining));
                        break;
                    }
                    continue;
                }
            }
            PowerToolActionHandler handler = actions.get(action.type());
            if (handler == null) {
                warning.accept("PowerTool '" + tool.id() + "' uses unknown action '" + action.type() + "'");
                if (action.required()) {
                    break;
                }
                continue;
            }
            if (action.hasDelay()) {
                // A delayed action gets no cause event, so it cannot cancel what already happened.
                PowerToolContext delayed = new PowerToolContext(player, tool.id(), instanceUuid, item, hand,
                        trigger, block, target, null);
                String toolId = tool.id();
                scheduler.runOnServerLater(() -> {
                    if (player.isOnline()) {
                        execute(handler, delayed, action, toolId);
                    }
                }, action.delayTicks() * 50L);
                startActionCooldown(player, tool, instanceUuid, trigger, actionId, action, bypass);
                ran = true;
                continue;
            }
            boolean done = execute(handler, context, action, tool.id());
            if (done) {
                startActionCooldown(player, tool, instanceUuid, trigger, actionId, action, bypass);
            }
            ran |= done;
            if (!done && action.required()) {
                break;
            }
        }
        if (ran && spendUse) {
            spendUse(player, tool, item, now, writeBack);
        }
        return ran;
    }

    private boolean execute(PowerToolActionHandler handler, PowerToolContext context, PowerToolAction action,
            String toolId) {
        try {
            return handler.execute(context, action);
        } catch (RuntimeException failure) {
            warning.accept("PowerTool '" + toolId + "' action " + action.type() + " failed: " + failure);
            return false;
        }
    }

    private void startActionCooldown(Player player, ResolvedTool tool, @Nullable String instanceUuid,
            PowerToolTrigger trigger, String actionId, PowerToolAction action, boolean bypass) {
        if (!bypass && action.hasCooldown()) {
            cooldowns.setCooldown(player.getUniqueId(), tool.id(), instanceUuid, trigger, actionId,
                    action.cooldownScope(), action.cooldownId(), action.cooldownMillis());
        }
    }

    /** Whether a limited tool may be used now; refills a recharged tool and tells why not. */
    private boolean hasUseLeft(Player player, ResolvedTool tool, ItemStack item, long now,
            Consumer<ItemStack> writeBack) {
        PowerToolUses uses = tool.parameters().uses();
        if (usesLeft(item, uses) > 0) {
            return true;
        }
        long rechargeAt = longState(item, STATE_RECHARGE_AT, 0L);
        if (uses.rechargeSeconds() > 0 && rechargeAt > 0L) {
            if (now >= rechargeAt) {
                if (items.updateState(item, Map.of(STATE_USES, Integer.toString(uses.max()),
                        STATE_RECHARGE_AT, "0"))) {
                    writeBack.accept(item);
                }
                return true;
            }
            send(player, tool, PowerToolBehaviorType.MSG_RECHARGING,
                    "{time}", PowerToolDurations.formatMillis(rechargeAt - now));
            return false;
        }
        send(player, tool, PowerToolBehaviorType.MSG_NO_USES);
        return false;
    }

    /** Takes one use off the item; an emptied tool is used up, or starts recharging. */
    private void spendUse(Player player, ResolvedTool tool, ItemStack item, long now, Consumer<ItemStack> writeBack) {
        PowerToolUses uses = tool.parameters().uses();
        int left = Math.max(0, usesLeft(item, uses) - 1);
        if (left <= 0 && uses.consumeOnEmpty()) {
            if (item.getAmount() > 1) {
                // The next item of the stack starts full.
                item.setAmount(item.getAmount() - 1);
                items.updateState(item, Map.of(STATE_USES, Integer.toString(uses.max())));
                writeBack.accept(item);
            } else {
                writeBack.accept(null);
            }
            return;
        }
        Map<String, String> state = new java.util.LinkedHashMap<>();
        state.put(STATE_USES, Integer.toString(left));
        if (left <= 0 && uses.rechargeSeconds() > 0) {
            state.put(STATE_RECHARGE_AT, Long.toString(now + uses.rechargeMillis()));
        }
        if (items.updateState(item, state)) {
            writeBack.accept(item);
        } else {
            warning.accept("Could not record a powertool use on " + player.getName() + "'s " + tool.id());
        }
    }

    private int usesLeft(ItemStack item, PowerToolUses uses) {
        return (int) Math.min(uses.max(), longState(item, STATE_USES, uses.max()));
    }

    private long longState(ItemStack item, String key, long fallback) {
        String raw = items.identify(item).map(ref -> ref.stateData().get(key)).orElse(null);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Pre-recode cuffs and spawner changers become their registered tool while the adoption window
     * is open; returns the tool they became, or {@code null}.
     */
    private @Nullable ResolvedTool adoptLegacy(Player player, ItemStack item, Consumer<ItemStack> writeBack) {
        String legacy = LegacyPowerToolItems.identify(item);
        if (legacy == null) {
            return null;
        }
        ToolDefinition definition = registryTool(legacy).orElse(null);
        if (definition == null || !items.isPrivilegedAdoptionAllowed()) {
            return null;
        }
        if (!"spawner_changer".equals(legacy)) {
            LegacyPowerToolItems.normalizeCuffs(item);
        }
        if (!items.adoptLegacy(item, definition.appearance(), definition.id(), Map.of())) {
            return null;
        }
        writeBack.accept(item);
        warning.accept("Imported a pre-recode " + legacy + " held by " + player.getName() + ".");
        return resolve(item);
    }

    private void send(Player player, ResolvedTool tool, String slot, String... placeholders) {
        String fallbackKey = new PowerToolBehaviorType().messageSlots().get(slot);
        Messages fallback = fallbackKey == null ? null : Messages.fromKey(fallbackKey);
        if (fallback == null) {
            return;
        }
        String key = fallbackKey;
        if (tool.definition() != null) {
            try {
                key = tool.definition().message(slot);
            } catch (IllegalArgumentException ignored) {
                key = fallbackKey;
            }
        }
        notifier.send(player, new LangMessage(key, fallback), placeholders);
    }

    // --- helpers ------------------------------------------------------------

    /** {@code allium:wand} and {@code Wand} both give {@code wand}. */
    private static String localId(String id) {
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        return trimmed.substring(trimmed.indexOf(':') + 1).replace('-', '_');
    }

    private static boolean hasDisplayName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName();
    }

    private static String displayName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        return item.getType().name().toLowerCase(Locale.ROOT);
    }
}
