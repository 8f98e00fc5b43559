/*
 * Holds the sell prices from worth.yml and answers the price and eligibility questions that sale
 * planning asks. price(ItemStack) checks three sources in order: a LiteFishWorth quote when one
 * was connected in enable, an addon price for custom items, and the material table in the
 * installed WorthSettings. Every load parses the whole file first and only then installs it, and
 * installing re-registers one permission node per named multiplier. setWorth edits the file,
 * writes it back atomically with a backup copy and installs the result. enable must run first,
 * because settings has no value until then.
 */
package codes.castled.allium.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.Money;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.module.ItemsModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** File-backed sell prices. */
public final class WorthService {
    public static final String PERMISSION_WORTH = "allium.worth";
    public static final String PERMISSION_SELL = "allium.sell";
    public static final String PERMISSION_SELL_HAND = "allium.sell.hand";
    public static final String PERMISSION_SELL_BULK = "allium.sell.bulk";
    public static final String PERMISSION_SELL_CREATIVE = "allium.sell.creative";
    public static final String PERMISSION_SETWORTH = "allium.setworth";
    private final PluginStart plugin;
    private final Path file;
    private final NamespacedKey creativeKey;
    /**
     * Only nodes this service added itself, so unregistering never removes a node that was already
     * defined elsewhere.
     */
    private final List<String> multiplierNodes = new ArrayList<>();
    /**
     * Replaced as one reference on each install, so a reader sees either the old or the new price
     * set as a whole.
     */
    private volatile WorthSettings settings;
    /**
     * Null when the plugin is absent, disabled or failed to connect; fish then always answers
     * empty.
     */
    private @Nullable LiteFishWorth liteFish;
    /** Runtime prices registered by addons, keyed by behavior id; kept in memory only. */
    private final Map<String, BigDecimal> addonPrices = new HashMap<>();

    public WorthService(PluginStart plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("worth.yml");
        this.creativeKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "creative_item");
    }

    public void enable() throws IOException, InvalidConfigurationException {
        // The bundled default is copied only when no file exists, so operator edits are kept.
        if (!Files.exists(file)) plugin.saveResource("worth.yml", false);
        install(parse(read()));
        Plugin liteFishPlugin = plugin.getServer().getPluginManager().getPlugin("LiteFish");
        // A failed connection only logs a warning, and prices then come from addons and the file.
        if (liteFishPlugin != null && liteFishPlugin.isEnabled()) {
            try {
                liteFish = LiteFishWorth.connect(liteFishPlugin);
            } catch (ReflectiveOperationException | LinkageError exception) {
                plugin.logger().warning("LiteFish pricing unavailable: " + exception.getMessage());
            }
        }
    }

    public void disable() { unregisterMultipliers(); }

    public ReloadCoordinator.Prepared prepareReload() throws IOException, InvalidConfigurationException {
        WorthSettings parsed = parse(read());
        // Parsing happens now, so errors surface before anything changes. install runs only when
        // the returned action is executed.
        return ReloadCoordinator.Prepared.of(() -> install(parsed));
    }

    public boolean reload() {
        try {
            // A parse failure is thrown before install, which is why the previous prices stay in
            // effect.
            install(parse(read()));
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException exception) {
            plugin.logger().warning("Invalid worth.yml; the previous prices are kept: " + exception.getMessage());
            return false;
        }
    }

    public WorthSettings settings() { return settings; }

    private void install(WorthSettings parsed) {
        settings = parsed;
        unregisterMultipliers();
        for (String multiplier : parsed.multipliers().keySet()) {
            // The default multiplier gets no permission node.
            if (multiplier.equals("default")) continue;
            String node = "allium.sell.multiplier." + multiplier;
            // A node that already exists is neither re-added nor tracked, so disable leaves it in
            // place.
            if (plugin.getServer().getPluginManager().getPermission(node) != null) continue;
            var registered = new Permission(node,
                    "Sell at the '" + multiplier + "' price multiplier of worth.yml",
                    PermissionDefault.FALSE);
            plugin.getServer().getPluginManager().addPermission(registered);
            multiplierNodes.add(node);
        }
    }

    private void unregisterMultipliers() {
        for (String node : multiplierNodes) plugin.getServer().getPluginManager().removePermission(node);
        multiplierNodes.clear();
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // The size is checked before loading, so an oversized file is never parsed.
        if (Files.size(file) > 1024 * 1024) throw new IOException("worth.yml exceeds 1 MiB");
        var document = new YamlConfiguration();
        document.load(file.toFile());
        return document;
    }

    private WorthSettings parse(ConfigurationSection root) {
        return WorthSettings.read(root, this::alias, plugin.logger()::warning);
    }

    private @Nullable Material alias(String key) {
        // Alias lookup works only while the items module exists and is enabled; otherwise it gives
        // null.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("items") instanceof ItemsModule items
                && items.isEnabled() ? items.material(key) : null;
    }

    /** Resolves an operator-entered material name. */
    public @Nullable Material material(String input) {
        // The input is tried as a material name, then as a normalized key against non-legacy
        // materials, then as an items-module alias. Results that are not items, or are air, are
        // rejected.
        Material material = Material.matchMaterial(input);
        if (material == null) {
            String wanted = WorthSettings.key(input);
            for (Material candidate : Material.values()) {
                if (!candidate.name().startsWith("LEGACY_") && WorthSettings.key(candidate).equals(wanted)) {
                    material = candidate;
                    break;
                }
            }
        }
        if (material == null) material = alias(input);
        return material == null || !material.isItem() || material.isAir() ? null : material;
    }

    public BigDecimal multiplier(Player player) { return settings.multiplier(player::hasPermission); }

    public String format(Money value) { return EconomyDisplay.read(plugin.getConfig()).format(value); }

    /** Display text for an item. */
    public static String name(ItemStack item) { return UtilitySupport.itemName(item); }

    /** Add or replace a runtime price for an addon behavior id. */
    public void setAddonWorth(String id, BigDecimal price) {
        // The price is range-checked, then stored rounded half-up to cents, so 1.005 is kept as
        // 1.01.
        if (price.signum() < 0 || price.compareTo(WorthSettings.MAX_PRICE) > 0) throw new IllegalArgumentException("Invalid addon item price for " + id);
        addonPrices.put(id, price.setScale(2, RoundingMode.HALF_UP));
    }

    public void removeAddonWorth(String id) { addonPrices.remove(id); }

    public Optional<BigDecimal> price(ItemStack item) {
        var quote = fish(item);
        // A fish quote wins even at zero, which plan then refuses as worthless.
        if (quote.isPresent()) return quote.map(LiteFishWorth.Quote::price);
        // Custom items are priced only through addon-registered behavior ids.
        ItemRef reference = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        // Custom items never fall back to the material price. Without a behavior id, or with an id
        // that has no addon price, the result is empty.
        if (reference != null && (!reference.appearance().isVanilla() || reference.behaviorId().isPresent())) {
            return reference.behaviorId().map(addonPrices::get);
        }
        return price(item.getType());
    }

    public @Nullable ItemStack item(String input) {
        // allium: references go to the item service, and an unparsable reference gives null.
        if (input.toLowerCase(Locale.ROOT).startsWith("allium:") && plugin.getItemService() != null) {
            try { return plugin.getItemService().create(plugin.getItemService().parseRef(input)).itemStack().orElse(null); }
            catch (IllegalArgumentException exception) { return null; }
        }
        Material material = material(input);
        return material == null ? null : new ItemStack(material);
    }

    private Optional<LiteFishWorth.Quote> fish(ItemStack item) { return liteFish == null ? Optional.empty() : liteFish.quote(item); }

    public String reference(ItemStack item) {
        ItemRef itemId = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        // Custom appearances are named by their appearance string, and everything else by its
        // lowercase material name.
        return itemId != null && !itemId.appearance().isVanilla()
                ? itemId.appearance().asString() : item.getType().name().toLowerCase(Locale.ROOT);
    }

    /** First safety rule that makes the item ineligible, or null when selling is allowed. */
    public @Nullable SalePlan.Refusal refusal(ItemStack item) { return refusal(item, false); }

    /** With includeCustomReference set, the custom-item and item-name checks are skipped. */
    @Nullable SalePlan.Refusal refusal(ItemStack item, boolean includeCustomReference) {
        // Checks run in order (custom item, creative marker, display name, filled container), and
        // the first match is returned. An item without meta passes every check after the custom
        // one.
        boolean customIdentity = false;
        ItemRef itemId = plugin.getItemService() == null ? null : plugin.getItemService().identify(item).orElse(null);
        if (itemId != null && (!itemId.appearance().isVanilla() || itemId.behaviorId().isPresent())) {
            customIdentity = true;
            // Custom items need a LiteFish quote or an addon price.
            if (!includeCustomReference && fish(item).isEmpty()
                    && itemId.behaviorId().filter(addonPrices::containsKey).isEmpty()) return SalePlan.Refusal.CUSTOM;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        if (meta.getPersistentDataContainer().has(creativeKey, PersistentDataType.STRING)) return SalePlan.Refusal.CREATIVE;
        // Items that carry a fish quote are exempt from the display-name rule.
        boolean trustedByThirdPartyPluginId = !includeCustomReference && !customIdentity && fish(item).isPresent();
        if (!includeCustomReference && !customIdentity && !trustedByThirdPartyPluginId
                && meta.hasDisplayName() && !settings.allowNamedItems()) return SalePlan.Refusal.NAMED;
        // Block items such as containers with stored contents, and bundles with items, are refused
        // so that their contents are not sold along with them.
        if (meta instanceof BlockStateMeta state && state.hasBlockState()
                && state.getBlockState() instanceof Container container
                && !container.getInventory().isEmpty()) return SalePlan.Refusal.CONTAINER;
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) return SalePlan.Refusal.CONTAINER;
        return null;
    }

    public Optional<BigDecimal> price(Material material) { return settings.price(material); }

    /** Adds/replaces or, when price is null, removes every configured alias for a material. */
    public void setWorth(Material material, @Nullable BigDecimal price) throws IOException, InvalidConfigurationException {
        var document = read();
        var section = document.getConfigurationSection("worth");
        if (section == null) section = document.createSection("worth");
        String wanted = WorthSettings.key(material);
        // Every key that normalizes to the same material, or whose alias resolves to it, is
        // cleared so that exactly one entry remains. The keys are copied first because entries are
        // removed while looping.
        for (String key : List.copyOf(section.getKeys(false))) {
            if (WorthSettings.key(key).equals(wanted) || material == alias(key)) section.set(key, null);
        }
        if (price != null) section.set(material.name().toLowerCase(Locale.ROOT), price.doubleValue());
        // The edited document is parsed before saving, so an invalid result throws without
        // touching the file.
        WorthSettings parsed = parse(document);
        save(document);
        install(parsed);
    }

    private void save(YamlConfiguration document) throws IOException {
        // The temporary file is created next to worth.yml so the move can be atomic. The old file
        // is copied to the backup before it is replaced. After a successful move the temporary
        // path no longer exists, so the final delete only cleans up after a failure.
        Path temporary = Files.createTempFile(file.getParent(), ".allium-worth-", ".tmp");
        try {
            Files.writeString(temporary, document.saveToString(), StandardCharsets.UTF_8);
            Path backup = file.resolveSibling("worth.yml.before-edit");
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temporary); }
    }
}
