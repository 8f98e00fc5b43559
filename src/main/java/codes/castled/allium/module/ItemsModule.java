/*
 * Builds the item stack behind /give and answers tab completion for item tokens, and other modules
 * use its parser, library and delivery service. onEnable reads the items.give section into
 * volatile fields. GiveCommand reads those fields through suppliers, so a later assignment takes
 * effect without registering the command again. The legacy alias database must load on enable, or
 * enable fails; after that, reloads keep the previous aliases on failure. onDisable releases
 * things in this order: the NightCore bridge, the Paper /give binding and the skull lookup pool.
 * It then drops the library and delivery references but leaves the alias database loaded.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.items.GiveCommand;
import codes.castled.allium.command.items.ItemSelfCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.OverflowPolicy;
import codes.castled.allium.item.delivery.SkullFallback;
import codes.castled.allium.item.library.ComponentAdapter;
import codes.castled.allium.item.library.EnchantCompletions;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.library.LegacyItemDatabase;
import codes.castled.allium.item.library.ServerVersion;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.item.spec.GiveItemPolicy;
import codes.castled.allium.item.spec.ItemSpecParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * The item library module: the parsing front end, the item provider facade, and the
 * {@code /give} command. Other modules borrow its {@link ItemSpecParser} and provider
 * facade for their own format-string inputs (such as kits) instead of reimplementing
 * item parsing.
 */
public final class ItemsModule extends AbstractModule {

    /**
     * Null until onEnable loads it. complete, itemAlias and material check for null and return an
     * empty or null result while it is unset.
     */
    private LegacyItemDatabase database;

    /**
     * Suggestions for the {@code /give} item argument: partial legacy names with Bukkit
     * material matching, and after {@code ;} the item's variant names (potion types,
     * turtle master, spawner entity types) or enchantment names. Each comma-separated
     * segment completes independently after its last comma.
     */
    public List<String> complete(String input) {
        // Before enable there is no alias data, so no suggestions are offered.
        if (database == null) {
            return List.of();
        }
        // A comma opens a fresh, independently completed segment; remember its prefix so
        // every suggestion still replaces the WHOLE token, not just the last segment.
        int lastCommaPosition = input.lastIndexOf(',');
        // Example: for "stone,dia" the prefix is "stone," and the segment is "dia". Each
        // suggestion for "dia" comes back as "stone," plus the name.
        if (lastCommaPosition >= 0) {
            String prefix = input.substring(0, lastCommaPosition + 1);
            String segment = input.substring(lastCommaPosition + 1);
            // `name:6` on the last segment is a finished stack multiplier, not a new
            // item name — there is nothing left to complete.
            if (segment.contains(";") || segment.matches(".+:[0-9]+")) {
                return List.of();
            }
            String partial = segment.toLowerCase(Locale.ROOT);
            return database.complete(partial, plugin.getItemService().completionIds())
                    .stream().map(name -> prefix + name).toList();
        }
        // semicolon is the last ';' and firstSemicolon the first. They are equal exactly when the
        // token has one separator, as in "potion;" or "sword;sharp".
        int semicolon = input.lastIndexOf(';');
        if (semicolon >= 0) {
            int firstSemicolon = input.indexOf(';');
            // Variants known to the item service complete after the first semicolon.
            Set<String> variants = plugin.getItemService().variantNames(
                    input.substring(0, firstSemicolon).toLowerCase(Locale.ROOT));
            // Service-defined variants only complete for the first argument. "item;va" filters the
            // item service's names by "va", while "item;a;b" falls through to the checks below.
            if (!variants.isEmpty() && semicolon == firstSemicolon) {
                String variantPrefix = input.substring(0, semicolon + 1);
                String partial = input.substring(semicolon + 1).toLowerCase(Locale.ROOT);
                return variants.stream().filter(name -> name.startsWith(partial)).sorted()
                        .map(name -> variantPrefix + name)
                        .toList();
            }
            // The matched material comes from the raw text before the first ';', without alias
            // lookup.
            Material material = Material.matchMaterial(input.substring(0, firstSemicolon));
            if (material != null) {
                switch (material) {
                    // Both branches return, so potion-like items and spawners never reach the
                    // enchantment completion below. Any text after a second ';' on them gets no
                    // suggestions.
                    case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW, SPAWNER -> {
                        // Only the first variant is completable for a potion or spawner.
                        if (semicolon != firstSemicolon) {
                            return List.of();
                        }
                        String variantPrefix = input.substring(0, semicolon + 1);
                        String partial = input.substring(semicolon + 1)
                                .toLowerCase(Locale.ROOT);
                        return variants(material)
                                .filter(name -> name.startsWith(partial))
                                .distinct().sorted()
                                .map(name -> variantPrefix + name).toList();
                    }
                    default -> { }
                }
            }
        }
        // After an enchantment separator, offer enchantments not already used on the
        // same item.
        if (semicolon >= 0) {
            // An alias such as a legacy name is mapped first. Only the part of its mapping before
            // the first ';' is used as the material.
            String itemToken = input.substring(0, input.indexOf(';'));
            String alias = database.lookup(itemToken);
            if (alias != null) {
                itemToken = alias.split(";", 2)[0];
            }
            Material material = Material.matchMaterial(itemToken);
            // Materials with no item form have no enchantments to suggest.
            if (material == null || !material.isItem()) {
                return List.of();
            }
            List<org.bukkit.enchantments.Enchantment> present = new ArrayList<>();
            // Collects enchantments already written before the last ';'. For
            // "diamond_sword;sharpness:5;un" the segment "sharpness:5" yields sharpness. The item
            // segment has no ':' and is skipped, and separator > 0 ignores a leading colon.
            for (String segment : input.substring(0, semicolon).split(";")) {
                int separator = segment.lastIndexOf(':');
                if (separator > 0) {
                    EnchantmentAdapter.find(segment.substring(0, separator))
                            .ifPresent(present::add);
                }
            }
            // Each suggestion keeps everything up to the last ';' and ends with ':' so the level
            // can be typed next, as in "diamond_sword;sharpness:5;unbreaking:".
            String enchantmentPrefix = input.substring(0, semicolon + 1);
            return EnchantCompletions.names(new ItemStack(material),
                            input.substring(semicolon + 1).toLowerCase(Locale.ROOT),
                            present).stream()
                    .map(name -> enchantmentPrefix + name + ":").toList();
        }
        // A plain token with no ',' or ';' completes against legacy names plus the item service's
        // completion ids.
        return database.complete(input.toLowerCase(Locale.ROOT),
                plugin.getItemService().completionIds());
    }

    /**
     * Spawners list every spawnable living entity type in lowercase. All other callers get each
     * effect type's key path without its namespace, plus "turtle_master". complete() applies
     * distinct() in case a name repeats.
     */
    private static Stream<String> variants(Material material) {
        if (material == Material.SPAWNER) {
            return Arrays.stream(EntityType.values())
                    .filter(type -> type.isSpawnable() && type.isAlive())
                    .map(type -> type.name().toLowerCase(Locale.ROOT));
        }
        // Every effect type known to the running Bukkit version, plus the turtle-master alias.
        return Stream.concat(Arrays.stream(PotionEffectType.values())
                        .map(type -> type.getKey().getKey()),
                Stream.of("turtle_master"));
    }

    /** Every known short alias targeting a material. */
    public List<String> itemShortNames(Material material) {
        return database.shortNames(material);
    }

    /** The alias mapping for a name, or null when none is known. */
    public String itemAlias(String candidate) {
        return database == null ? null : database.lookup(candidate);
    }

    /** Reloads the alias data; an unreadable file keeps the previous mappings. */
    public void reloadDatabase() {
        // The file is loaded into a local first, so a throw leaves both this field and the library
        // on the previous instance. Every Exception is caught, and only its class name is logged.
        try {
            LegacyItemDatabase refreshed = LegacyItemDatabase.load(plugin);
            database = refreshed;
            // library is null before onEnable and after onDisable. In that case only this module's
            // field is refreshed.
            if (library != null) {
                library.database(refreshed);
            }
        } catch (Exception exception) {
            // An unreadable alias file must not wipe already-working aliases.
            plugin.logger().warning("Item database reload refused; kept previous aliases: "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * library, delivery and skulls are created in onEnable and cleared in onDisable.
     */
    private ItemLibrary library;
    private ItemDeliveryService delivery;
    private SkullProfiles skulls;
    /**
     * Starts as a non-legacy parser without a variant check. onEnable replaces it, and reloads do
     * not. It is volatile so threads calling parser() or the GiveCommand supplier see the latest
     * assignment.
     */
    private volatile ItemSpecParser parser = new ItemSpecParser(false);

    /**
     * Allow-all until onEnable reads the config. prepareReload's commit step replaces it.
     */
    private volatile GiveItemPolicy itemPolicy = GiveItemPolicy.allowAll();
    /**
     * Cleanup callback returned by the NightCore bridge. It stays null when the bridge was not
     * registered.
     */
    private Runnable unregisterNightCoreBridge;

    /**
     * Held as a class name and loaded reflectively, so this module has no compile-time link to the
     * bridge class.
     */
    private static final String NIGHTCORE_BRIDGE =
            "codes.castled.allium.item.provider.nightcore.NightCoreItemBridge";
    /**
     * overflow and skullFallback are set only in onEnable, so a config reload leaves them
     * unchanged.
     */
    private volatile OverflowPolicy overflow = OverflowPolicy.DROP;
    private volatile SkullFallback skullFallback = SkullFallback.UNTEXTURED;
    private static final String PAPER_GIVE =
            "codes.castled.allium.command.paper.PaperBrigadierGive";
    /**
     * True only after the Paper registration succeeded. onDisable uses it to decide whether to
     * unbind.
     */
    private boolean paperGive;

    public ItemsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "items";
    }

    @Override
    public void onEnable() {
        // givePolicy is null when the section is missing. Every read below then uses the same
        // default as its config key.
        var givePolicy = plugin.getConfig().getConfigurationSection("items.give");
        // Unknown values warn and use the default instead of silently changing the policy.
        overflow = OverflowPolicy.fromConfig(
                        givePolicy == null ? "drop" : givePolicy.getString("overflow", "drop"))
                .orElseGet(() -> {
                    plugin.logger().warning("items.give.overflow must be drop, refuse or "
                            + "partial; using drop");
                    return OverflowPolicy.DROP;
                });
        skullFallback = SkullFallback.fromConfig(
                        givePolicy == null ? "untextured"
                                : givePolicy.getString("skull-timeout-fallback", "untextured"))
                .orElseGet(() -> {
                    plugin.logger().warning("items.give.skull-timeout-fallback must be "
                            + "untextured or refuse; using untextured");
                    return SkullFallback.UNTEXTURED;
                });
        // Defaults to 30 lookups per minute, with no lower bound applied.
        int skullRateLimit = givePolicy == null ? 30
                : givePolicy.getInt("skull.max-lookups-per-minute", 30);
        boolean legacySemicolon = givePolicy != null
                && givePolicy.getBoolean("legacy-semicolon-syntax", false);
        // Variant checks ask the live item service on each call.
        parser = new ItemSpecParser(legacySemicolon, name ->
                !plugin.getItemService().variantNames(name).isEmpty());
        // At startup an invalid policy warns and falls back to allow-all. On reload the same
        // exception propagates from prepareReload instead.
        try {
            itemPolicy = readItemPolicy(plugin.getConfig());
        } catch (IllegalArgumentException exception) {
            plugin.logger().warning("Invalid items.give.policy configuration ("
                    + exception.getMessage() + "); using default allow-all policy.");
            itemPolicy = GiveItemPolicy.allowAll();
        }

        // The lookup timeout is never below 100 ms. Cache minutes become milliseconds: the default
        // 60 gives 3_600_000, and negatives clamp to 0. The cache size is at least 1.
        long lookupTimeout = givePolicy == null ? 3000L
                : Math.max(100L, givePolicy.getLong("skull.lookup-timeout-millis", 3000L));
        long cacheTtl = givePolicy == null ? 3_600_000L
                : Math.max(0L, givePolicy.getLong("skull.cache-minutes", 60L) * 60_000L);
        int cacheSize = givePolicy == null ? 256
                : Math.max(1, givePolicy.getInt("skull.cache-size", 256));
        // Online players are looked up by exact name first. Offline names build a profile and call
        // update() for the texture lookup, bounded by the timeout, clock, rate limit and dedicated
        // pool passed here.
        skulls = new SkullProfiles(Bukkit::getPlayerExact,
                Bukkit::createPlayerProfile, name -> Bukkit.createPlayerProfile(name).update(),
                lookupTimeout, cacheTtl, cacheSize, System::currentTimeMillis,
                skullRateLimit,
                // A profile without a skin texture is treated as a failed lookup.
                profile -> profile.getTextures() != null
                        && profile.getTextures().getSkin() != null,
                // A dedicated bounded pool for the blocking profile lookups.
                plugin.getScheduler().boundedPool("Allium-SkullLookup", 2, 32));

        // The Bukkit version string decides which raw item data syntax the component adapter uses,
        // as the enable log reports.
        ServerVersion version = ServerVersion.parse(Bukkit.getBukkitVersion());
        library = new ItemLibrary(plugin.getItemService(),
                new ComponentAdapter(version, Bukkit.getItemFactory()), skulls);
        // A failed first load aborts enable, so the module never runs without alias data.
        try {
            database = LegacyItemDatabase.load(plugin);
            library.database(database);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Item database unavailable", exception);
        }
        // Loads the alias file again, replacing the database just loaded. If this second load
        // fails, the first instance is kept.
        reloadDatabase();
        // The delivery service receives a supplier for the skull fallback, so it always reads the
        // current field value.
        delivery = new ItemDeliveryService(
                ItemDeliveryService.targetThread(plugin, plugin.getScheduler()),
                Bukkit::getPlayer, Bukkit.getPluginManager(), () -> skullFallback);
        // The parser, overflow policy and item policy are passed as suppliers, so each /give call
        // sees their current values.
        var give = new GiveCommand(plugin, () -> parser,
                library, delivery, () -> overflow, () -> itemPolicy);
        // The returned label is used only in the enable log line.
        String giveBackend = registerGive(give);
        // The self-give command wraps the same GiveCommand instance and so shares its parser,
        // library and policies.
        plugin.getCommandManager().register(
                new ItemSelfCommand(plugin, give));
        registerNightCoreBridge();
        plugin.logger().info("Item library enabled: /give harness (" + giveBackend + "), overflow "
                + overflow.configName() + ", skull fallback " + skullFallback.configName()
                + ", raw item data as "
                + (version.hasDataComponents() ? "[...] components" : "{...} NBT")
                + " (server " + version + ").");
    }


    /**
     * Registers the NightCore bridge only when that soft dependency is present, loading
     * it reflectively so no NightCore type appears in this module's signatures.
     */
    private void registerNightCoreBridge() {
        // Probing NightCore's ItemBridge first means a server without NightCore ends in the silent
        // ClassNotFoundException branch.
        try {
            Class.forName("su.nightexpress.nightcore.integration.item.ItemBridge");
            java.lang.reflect.Method register =
                    Class.forName(NIGHTCORE_BRIDGE)
                            .getMethod("register", ItemService.class,
                                    Consumer.class, Consumer.class);
            // register is static, so it is invoked with a null receiver. Any returned value that
            // is not a Runnable leaves no cleanup to run.
            Object cleanup = register.invoke(null, plugin.getItemService(),
                    (Consumer<String>) plugin.logger()::info,
                    (Consumer<String>) plugin.logger()::warning);
            if (cleanup instanceof Runnable runnable) {
                unregisterNightCoreBridge = runnable;
            }
        } catch (ClassNotFoundException | NoClassDefFoundError expected) {
            // NightCore is optional.
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Any other reflective, linkage or runtime failure only warns, and enable continues
            // without the bridge.
            plugin.logger().warning("Could not register NightCore ItemBridge provider: "
                    + exception.getMessage());
        }
    }

    public ItemSpecParser parser() { return parser; }

    public ItemLibrary library() { return library; }

    /** Resolves a material name, including legacy aliases, to an item material. */
    public @Nullable Material material(String name) {
        // A direct material name wins. Only an unmatched name goes through the alias table, and
        // only the text before the first ';' or space of the mapping is matched. Air and non-item
        // materials return null even when matched.
        Material material = Material.matchMaterial(name);
        if (material == null && database != null) {
            String mapped = database.lookup(name);
            if (mapped != null) {
                material = Material.matchMaterial(mapped.split("[; ]", 2)[0]);
            }
        }
        return material == null || !material.isItem() || material.isAir() ? null : material;
    }

    public ItemDeliveryService delivery() { return delivery; }

    public SkullProfiles skulls() { return skulls; }

    /**
     * Registers {@code give} through Paper's command API when available, yielding the
     * Bukkit command family first; otherwise falls back to the Bukkit command.
     */
    private String registerGive(GiveCommand give) {
        // A disabled give family is still handed to the command manager, and the Paper path is
        // skipped entirely.
        if (plugin.getCommandManager().getFamilyPolicy().isDisabled("give")) {
            plugin.getCommandManager().register(give);
            return "disabled";
        }
        // The Paper path needs the Brigadier classes and a JavaPlugin instance. Without either,
        // the Bukkit command is registered.
        if (paperBrigadierAvailable() && plugin.javaPlugin() != null) {
            try {
                CommandMapBridge.yieldCommandFamily(
                        plugin.getServer(), PluginStart.bukkitPlugin(plugin), give.spec());
                // The static register method gets the plugin, the command, its description and a
                // callback that logs the names Paper registered.
                Class.forName(PAPER_GIVE)
                        .getMethod("register", JavaPlugin.class,
                                GiveCommand.class, String.class,
                                Consumer.class)
                        .invoke(null, plugin.javaPlugin(), give, give.spec().description(),
                                (Consumer<Set<String>>) names ->
                                        plugin.logger().info("/give registered through Paper's command "
                                                + "API as " + names + "."));
                paperGive = true;
                return "Paper command API";
            } catch (ReflectiveOperationException | LinkageError exception) {
                // Any reflective or linkage failure falls through to the Bukkit registration
                // below.
                plugin.logger().warning("Paper's command API is present but /give could not use it ("
                        + exception + "); falling back to the Bukkit command, where /execute ... "
                        + "run give loses its context on Paper.");
            }
        }
        plugin.getCommandManager().register(give);
        return "Bukkit command";
    }

    /**
     * All three checks must pass: the Commands class, the LifecycleEvents class and
     * Plugin.getLifecycleManager. Any missing one returns false.
     */
    private static boolean paperBrigadierAvailable() {
        try {
            Class.forName("io.papermc.paper.command.brigadier.Commands");
            Class.forName("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents");
            Plugin.class.getMethod("getLifecycleManager");
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    /** Null while disabled. */
    public SkullProfiles.Stats skullStats() {
        // Copying to a local keeps a concurrent onDisable, which nulls skulls, from causing a null
        // dereference between the check and the call.
        var service = skulls;
        return service == null ? null : service.stats();
    }

    @Override
    public void onDisable() {
        // Clearing the field after running the callback makes a second onDisable a no-op for the
        // bridge.
        if (unregisterNightCoreBridge != null) {
            unregisterNightCoreBridge.run();
            unregisterNightCoreBridge = null;
        }
        if (paperGive) {
            try {
                // An unbind failure is ignored, and the flag is reset regardless.
                Class.forName(PAPER_GIVE).getMethod("unbind").invoke(null);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            paperGive = false;
        }
        if (skulls != null) {
            // Releases the bounded lookup pool.
            skulls.close();
            skulls = null;
        }
        // database is left loaded, so alias lookups and completions keep answering after disable.
        library = null;
        delivery = null;
    }

    public GiveItemPolicy itemPolicy() { return itemPolicy; }

    /**
     * Reads the {@code items.give.policy} mapping into a policy, so both startup and
     * {@code prepareReload} can build one. A value that is not a section throws
     * {@link IllegalArgumentException}; the caller decides how to handle it.
     */
    public static GiveItemPolicy readItemPolicy(ConfigurationSection root) {
        // A null root or a missing key both mean allow-all. For example, a value such as "none"
        // under items.give.policy is not a section, so it throws.
        if (root == null) {
            return GiveItemPolicy.allowAll();
        }
        Object policy = root.get("items.give.policy");
        if (policy == null) {
            return GiveItemPolicy.allowAll();
        }
        if (!(policy instanceof ConfigurationSection section)) {
            throw new IllegalArgumentException("items.give.policy must be a configuration section");
        }
        // Missing keys default to denylist mode, empty deny and allow lists, and no
        // permission-based spawning.
        var mode = GiveItemPolicy.Mode.parse(section.getString("mode", "denylist"));
        var deny = section.getStringList("deny");
        var allow = section.getStringList("allow");
        boolean permissionBased = section.getBoolean("permission-based-spawn", false);
        return new GiveItemPolicy(mode, deny, allow, permissionBased);
    }

    @Override
    public int reloadOrder() {
        // kits uses 65 as its reload order.
        return 30;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        // Parse the policy before committing; an invalid policy throws here.
        var candidate = readItemPolicy(configuration);
        return ReloadCoordinator.Prepared.of(() -> {
            itemPolicy = candidate;
            // Keeps the previous aliases and only logs a warning when the file is unreadable.
            reloadDatabase();
        });
    }
}
