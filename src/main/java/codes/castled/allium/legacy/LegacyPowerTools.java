/*
 * Turns YAML definitions in the plugin's tools folder into powertools: items whose last lore line
 * names a definition and which run configured action steps when a player clicks, swaps, drops,
 * breaks, hits, eats or fishes with them. load() parses each file through parse() into the tools
 * map, item() stamps stacks with the lore marker, and every event handler maps its event to a
 * Trigger and calls fire(). fire() checks hand, sneak, world, permissions, click guard, uses and
 * cooldown, then runs or schedules each Step through run(). Cooldowns, click-guard times and
 * per-player toggles are in-memory maps shared by the handlers and the commands.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The tools map, cooldowns, click guard and toggles are instance fields, so the event handlers and
 * the command methods only see each other's changes when one instance serves both.
 */
final class LegacyPowerTools implements Listener {
    private final JavaPlugin plugin;
    private final LegacyRides rides;

    /**
     * Convenience constructor that builds its own LegacyRides from the same plugin, config and
     * messages; use the other constructor when another component must share the ride state.
     */
    LegacyPowerTools(JavaPlugin plugin, LegacyConfigManager config,
                     LegacyMessageManager messages) {
        this(plugin, config, messages, new LegacyRides(plugin, config, messages));
    }

    /**
     * Takes an existing LegacyRides, so the carry and restrain state that ride, mount and release
     * actions change is the same object the caller holds.
     */
    LegacyPowerTools(JavaPlugin plugin, LegacyConfigManager config,
                     LegacyMessageManager messages, LegacyRides rides) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.rides = rides;
    }

    /** The ride/carry/restrain machinery used by the ride actions. */
    LegacyRides rides() {
        return rides;
    }

    /** The compatibility tools directory. */
    static final String DIRECTORY = "tools";

    /**
     * Each kind of player action a binding can hang on. The id is the canonical YAML key, the
     * aliases are other accepted keys, and cancelByDefault is the cancel-interaction value a
     * binding gets when its section does not set one: a RIGHT binding cancels the click by
     * default, a LEFT binding does not.
     */
    enum Trigger {
        LEFT("left", false, "l", "lmb", "left-click", "left_click"),
        RIGHT("right", true, "r", "rmb", "right-click", "right_click"),
        SHIFT_LEFT("shift-left", false, "sl", "shift_left", "shift-lmb", "shift_lmb"),
        SHIFT_RIGHT("shift-right", true, "sr", "shift_right", "shift-rmb", "shift_rmb"),
        SWAP("swap", false, "f", "swap-hands", "swap_hands"),
        DROP("drop", true, "q", "drop-item", "drop_item"),
        ON_BREAK("on-break", false, "on_break", "break", "block-break", "block_break"),
        ON_INTERACT_ENTITY("on-interact-entity", true, "on_interact_entity",
                "interact-entity", "interact_entity", "entity-interact", "right-entity",
                "right_entity"),
        ON_HIT("on-hit", false, "on_hit", "hit", "attack", "damage-entity",
                "damage_entity"),
        ON_CONSUME("on-consume", false, "on_consume", "consume", "eat"),
        ON_FISH("on-fish", false, "on_fish", "fish", "fishing", "rod");

        final String id;
        final boolean cancelByDefault;
        final List<String> aliases;

        Trigger(String id, boolean cancelByDefault, String... aliases) {
            this.id = id;
            this.cancelByDefault = cancelByDefault;
            // The alias list is fixed-size and only read by parse() through contains().
            this.aliases = Arrays.asList(aliases);
        }

        /**
         * Trims and lowercases before comparing, so " RMB " becomes "rmb" and resolves to RIGHT.
         * It returns null for null or unrecognised input, and parse() then skips that binding key
         * without a warning.
         */
        static Trigger parse(String raw) {
            String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            for (Trigger trigger : values()) {
                if (trigger.id.equals(key) || trigger.aliases.contains(key)) {
                    return trigger;
                }
            }
            return null;
        }
    }

    /**
     * One action row of a binding, built only by parse(). The type is already canonical (a
     * "console" row is stored as "command" with console true), value is the raw template still
     * holding its placeholders, delayTicks is the delay in server ticks, and params carries the
     * free-form options that ride, mount, release and grant read.
     */
    static final class Step {
        final String type;
        final String value;
        final String requirePermission;
        final boolean console;
        /**
         * When true, a missing step permission or a step that returns false stops every later step
         * of the same binding.
         */
        final boolean required;
        final long delayTicks;
        final Map<String, Object> params;

        Step(String type, String value, boolean console, long delayTicks,
             String requirePermission, boolean required, Map<String, Object> params) {
            this.type = type;
            this.value = value;
            this.console = console;
            this.delayTicks = delayTicks;
            this.requirePermission = requirePermission;
            this.required = required;
            this.params = params;
        }
    }

    /**
     * The per-trigger settings fire() checks before running steps. Only "both" and "off" are
     * special for hand, so any other value means main hand only; only "require" and "disallow" are
     * special for sneak, so any other value behaves like "any".
     */
    static final class Binding {
        final List<Step> steps = new ArrayList<Step>();
        boolean cancel;
        String hand = "main";
        String sneak = "any";
        String requirePermission;
        String cooldownScope = "player";
        String cooldownMessage;
        /**
         * Empty means the binding works in every world; otherwise the player's world name must
         * appear exactly.
         */
        Set<String> worlds = Collections.emptySet();
        /** Fishing states that trigger the binding; empty = every state. */
        Set<String> fishing = Collections.emptySet();
        /**
         * Zero disables the cooldown; parse() clamps negative durations to zero.
         */
        long cooldownMillis;
        /**
         * When false, a run never spends a use even on a limited tool.
         */
        boolean consumeUse = true;
    }

    /**
     * One parsed definition, stored under a lowercase name taken from its file name. A non-null
     * unsupported holds a reason phrase; such a tool never fires, cannot be given, and is listed
     * as needing 1.20+.
     */
    static final class Tool {
        final String name;
        String display;
        String usePermission;
        String bypassPermission;
        String unsupported;
        String material;
        String itemName;
        boolean enabled = true;
        boolean unbreakable;
        /**
         * With uses limited, reaching zero removes one item from the held stack instead of leaving
         * a spent item.
         */
        boolean consumeOnEmpty;
        /**
         * When false, even holders of a bypass permission spend uses; bypass still skips
         * cooldowns.
         */
        boolean bypassable = true;
        /**
         * Refuses to fire while the held stack has more than one item, so a shared uses line is
         * not drained by a whole stack.
         */
        boolean requireSingleItem;
        /**
         * The minimum gap between two accepted fires of the same trigger by the same player;
         * parse() clamps it to 0 through 10000 ms.
         */
        long clickGuardMillis = 100L;
        List<String> lore = Collections.emptyList();
        Map<String, Integer> enchantments = Collections.emptyMap();
        List<String> flags = Collections.emptyList();
        /**
         * Zero means unlimited; a positive value is the starting count written into the item's
         * lore by item().
         */
        int uses;
        /**
         * EnumMap iterates in Trigger declaration order, which is the order info() prints bindings
         * in.
         */
        final Map<Trigger, Binding> bindings = new EnumMap<Trigger, Binding>(Trigger.class);

        Tool(String name) {
            this.name = name;
        }
    }

    /**
     * Every tool item carries this prefix plus the tool name as its last lore line; toolOf() reads
     * only that line, so anything appended after it hides the tool.
     */
    private static final String MARKER = "\u00A78powertool:";
    /**
     * Prefix of the lore line holding the remaining use count; usesLeft(), useUp() and withUses()
     * find the line by this prefix alone.
     */
    private static final String USES = "\u00A77Uses left: \u00A7f";
    /**
     * Matches lowercase {name} tokens; used only to validate command steps, never to substitute.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{([a-z0-9_]+)\\}");
    private static final Pattern SELECTOR =
            Pattern.compile("(?<!\\S)@[aeprs](\\[[^\\]]*\\])?", Pattern.CASE_INSENSITIVE);
    /**
     * Every key placeholders() can produce; the target and block keys are only filled for triggers
     * that pass a target entity or a block location.
     */
    static final Set<String> PLACEHOLDERS = new HashSet<String>(Arrays.asList(
            "player", "uuid", "world", "x", "y", "z", "yaw", "pitch", "hand",
            "item", "target", "target_uuid", "block_x", "block_y", "block_z", "block_type"));
    /**
     * Modern enchantment keys to the older Bukkit constant names, tried first by enchantment().
     */
    private static final Map<String, String> LEGACY_ENCHANTMENTS = new HashMap<String, String>();
    /**
     * Canonical action names after action() has folded aliases; any other type marks the whole
     * tool unsupported.
     */
    private static final Set<String> SUPPORTED_ACTIONS = new HashSet<String>(Arrays.asList(
            "command", "console", "message", "actionbar", "sound", "particle", "potion", "grant",
            "ride", "mount", "release"));
    /**
     * Allium item ids that a vanilla material can stand in for; a tool using one is also made
     * unbreakable.
     */
    private static final Map<String, String> STAND_INS =
            new HashMap<String, String>();

    static {
        // Each pair is a modern key followed by its older Bukkit name.
        for (String[] pair : new String[][]{
                {"sharpness", "DAMAGE_ALL"}, {"smite", "DAMAGE_UNDEAD"},
                {"bane_of_arthropods", "DAMAGE_ARTHROPODS"}, {"efficiency", "DIG_SPEED"},
                {"unbreaking", "DURABILITY"}, {"fortune", "LOOT_BONUS_BLOCKS"},
                {"looting", "LOOT_BONUS_MOBS"}, {"power", "ARROW_DAMAGE"},
                {"punch", "ARROW_KNOCKBACK"}, {"flame", "ARROW_FIRE"},
                {"infinity", "ARROW_INFINITE"}, {"protection", "PROTECTION_ENVIRONMENTAL"},
                {"fire_protection", "PROTECTION_FIRE"}, {"blast_protection", "PROTECTION_EXPLOSIONS"},
                {"projectile_protection", "PROTECTION_PROJECTILE"},
                {"feather_falling", "PROTECTION_FALL"}, {"respiration", "OXYGEN"},
                {"aqua_affinity", "WATER_WORKER"}, {"luck_of_the_sea", "LUCK"},
                {"sweeping", "SWEEPING_EDGE"}}) {
            LEGACY_ENCHANTMENTS.put(pair[0], pair[1]);
        }

        STAND_INS.put("allium:handcuffs", "fishing_rod");
        STAND_INS.put("allium:claim_handcuffs", "fishing_rod");
    }

    /**
     * The definitions Allium ships, one-time. Installation is recorded in the
     * directory's {@code .defaults} file, so a default never comes back after it
     * has been deleted.
     */
    static final List<String> BUNDLED = Collections.singletonList("handcuffs.yml");

    /**
     * The configured manager, read by run() for the powertools console settings on every console
     * step.
     */
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    /**
     * Keyed by tool name; insertion order follows the sorted file order from load(), so list()
     * shows tools alphabetically by file.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<String, Tool>();
    /**
     * Key is "<player uuid or *>|<tool>|<trigger id>", value the epoch millisecond when that
     * cooldown ends.
     */
    private final Map<String, Long> cooldowns = new HashMap<String, Long>();
    /**
     * Key is "<player uuid>|<trigger id>", value the time of the last accepted fire; it is not per
     * tool, so switching tools does not reset it.
     */
    private final Map<String, Long> clickGuard = new HashMap<String, Long>();
    /**
     * Players who ran the toggle command; fire() ignores every tool for them until they toggle
     * again or the server restarts.
     */
    private final Set<UUID> toggledOff = new HashSet<UUID>();

    /**
     * Rebuilds the tools map from disk: installs bundled defaults first, then parses every .yml
     * file in sorted order. A file whose derived name is not 2 to 48 characters of a-z, 0-9 or
     * underscore is skipped silently, and a file that throws while parsing is skipped with a
     * warning while the rest still load.
     */
    void load() {
        // Clearing first means a tool whose file was deleted disappears on reload, and a command
        // run mid-reload sees a partial map.
        tools.clear();
        File folder = new File(plugin.getDataFolder(), DIRECTORY);
        installDefaults(folder);
        // The filter is case-sensitive, so a file ending in ".YML" is not listed.
        File[] files = folder.listFiles(
                (dir, fileName) -> fileName.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, which leaves no tools
        // loaded.
        if (files == null) {
            return;
        }
        // File ordering gives a fixed load order across platforms, e.g. handcuffs.yml before
        // voucher_gold.yml.
        Arrays.sort(files);
        for (File file : files) {
            // Drops the four characters of ".yml" and lowercases, so "Mob_Disarmer.yml" becomes
            // "mob_disarmer".
            String name = file.getName().substring(0, file.getName().length() - 4)
                    .toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9_]{2,48}")) {
                continue;
            }
            try {
                Tool tool = parse(name, YamlConfiguration.loadConfiguration(file));
                // parse() returns null for a file whose behavior is not a powertool, and such a
                // file is left out without a warning.
                if (tool != null) {
                    tools.put(name, tool);
                }
            } catch (RuntimeException invalid) {
                plugin.getLogger().warning("tools/" + file.getName()
                        + " was skipped: " + invalid.getMessage());
            }
        }
    }

    /**
     * Installs the shipped default tool definitions once; a default that has
     * been deleted by hand does not come back.
     */
    private void installDefaults(File folder) {
        // Each non-comment line of this record names one bundled file that has already been
        // handled.
        File record = new File(folder, ".defaults");
        Set<String> installed = new LinkedHashSet<String>();
        try {
            if (record.isFile()) {
                for (String line : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        installed.add(trimmed);
                    }
                }
            } else {
                // With no record yet, mob_disarmer.yml is counted as installed from the start, so
                // it is written into the new record without being copied.
                installed.add("mob_disarmer.yml");
            }
            // A missing record is always written out, even when nothing gets copied.
            boolean changed = !record.isFile();
            for (String name : BUNDLED) {
                if (installed.contains(name)) {
                    continue;
                }
                File target = new File(folder, name);
                // An existing file is never overwritten; it is still recorded so a later deletion
                // sticks.
                if (!target.exists()) {
                    try (InputStream in = plugin.getResource(DIRECTORY + "/" + name)) {
                        if (in == null) {
                            // A resource absent from the plugin jar is skipped without being
                            // recorded, so it is tried again on the next load.
                            continue;
                        }
                        folder.mkdirs();
                        Files.copy(in, target.toPath());
                    }
                    plugin.getLogger().info(
                            "Created tools/" + name + ", a new default tool definition.");
                }
                installed.add(name);
                changed = true;
            }
            // The whole record is rewritten with the two comment lines first, then every name in
            // the order it was read or added.
            if (changed) {
                List<String> lines = new ArrayList<String>();
                lines.add("# Default tool definitions Allium has installed once. A default listed here is not");
                lines.add("# installed again, so deleting its file removes the tool for good.");
                lines.addAll(installed);
                folder.mkdirs();
                Files.write(record.toPath(), lines, StandardCharsets.UTF_8);
            }
        } catch (IOException failed) {
            plugin.getLogger().warning(
                    "Could not install the default tools: " + failed.getMessage());
        }
    }

    /**
     * Builds a Tool from one YAML section, or returns null when behavior names something other
     * than a powertool. Unsupported features do not reject the file: they set tool.unsupported,
     * and the tool is kept so commands can report why it cannot be used. A missing behavior key
     * counts as a powertool.
     */
    static Tool parse(String name, ConfigurationSection yaml) {
        String behavior = yaml.getString("behavior", "allium:powertool");
        if (!"allium:powertool".equals(behavior) && !"powertool".equals(behavior)) {
            return null;
        }
        Tool tool = new Tool(name);
        tool.display = yaml.getString("name", name);
        tool.enabled = yaml.getBoolean("enabled", true);
        // The nested permissions.use key wins; the flat use-permission key is only the fallback.
        tool.usePermission = yaml.getString("permissions.use",
                yaml.getString("use-permission", null));
        String bypass = yaml.getString("permissions.bypass", "");
        // A blank bypass value derives a per-tool node, e.g. a tool named handcuffs gets
        // allium.tool.handcuffs.bypass.
        tool.bypassPermission = bypass.trim().isEmpty()
                ? "allium.tool." + name + ".bypass" : bypass.trim();
        // Clamped to 0 through 10000, so -5 becomes 0 and 20000 becomes 10000.
        tool.clickGuardMillis = Math.max(0L, Math.min(10000L,
                yaml.getLong("timing.click-guard-millis", 100L)));

        ConfigurationSection item = yaml.getConfigurationSection("item");
        if (item != null) {
            tool.material = item.getString("material", "paper");
            tool.itemName = item.getString("name", null);
            tool.lore = item.getStringList("lore");
            tool.unbreakable = item.getBoolean("unbreakable", false);
            tool.flags = item.getStringList("hide-flags");
            ConfigurationSection enchants = item.getConfigurationSection("enchantments");
            if (enchants != null) {
                Map<String, Integer> levels = new LinkedHashMap<String, Integer>();
                for (String key : enchants.getKeys(false)) {
                    // An enchantment listed without a numeric level gets level 1.
                    levels.put(key, enchants.getInt(key, 1));
                }
                tool.enchantments = levels;
            }
        } else {
            String appearance = yaml.getString("appearance.default", "");
            if (appearance.startsWith("minecraft:")) {
                tool.material = appearance.substring("minecraft:".length());
            } else if (STAND_INS.containsKey(appearance)) {
                tool.material = STAND_INS.get(appearance);
                tool.unbreakable = true;
            } else {
                tool.unsupported = "its item (" + appearance
                        + ") is one of Allium's own items";
            }
        }

        ConfigurationSection uses = yaml.getConfigurationSection("uses");
        if (uses != null) {
            // A missing max reads as -1 and is clamped to 0, which means unlimited uses.
            tool.uses = Math.max(0, uses.getInt("max", -1));
            tool.consumeOnEmpty = uses.getBoolean("consume-on-empty", false);
            // Defaults to true only for a limited tool that is not consumed on empty, e.g. max 3
            // with consume-on-empty false requires a single item.
            tool.requireSingleItem = uses.getBoolean("require-single-item",
                    tool.uses > 0 && !tool.consumeOnEmpty);
            tool.bypassable = uses.getBoolean("bypassable", true);
        }

        ConfigurationSection bindings = yaml.getConfigurationSection("bindings");
        if (bindings != null) {
            // Keys that are not triggers, or whose value is not a section, are skipped; two keys
            // that resolve to the same trigger, such as left and lmb, leave whichever is read
            // last.
            for (String key : bindings.getKeys(false)) {
                Trigger trigger = Trigger.parse(key);
                ConfigurationSection section = bindings.getConfigurationSection(key);
                if (trigger == null || section == null) {
                    continue;
                }
                Binding binding = new Binding();
                // Falls back to the trigger's own default, so a drop binding cancels the drop
                // unless cancel-interaction is false.
                binding.cancel = section.getBoolean("cancel-interaction", trigger.cancelByDefault);
                binding.hand = section.getString("hand", "main").toLowerCase(Locale.ROOT);
                binding.sneak = section.getString("sneak", "any").toLowerCase(Locale.ROOT);
                binding.requirePermission = section.getString("require-permission", null);
                binding.worlds = new HashSet<String>(section.getStringList("worlds"));
                Set<String> states = new HashSet<String>();
                // Unknown state names are dropped; if every listed name is unknown the set is
                // empty and the binding fires on every fishing state.
                for (String state : section.getStringList("fishing")) {
                    String known = fishState(state);
                    if (known != null) {
                        states.add(known);
                    }
                }
                binding.fishing = states;
                binding.cooldownMillis = LegacyCompat.parseDurationMillis(
                        section.getString("cooldown", "0s"));
                // A negative parsed duration is treated as no cooldown.
                binding.cooldownMillis = Math.max(0L, binding.cooldownMillis);
                binding.cooldownScope = section.getString("cooldown-scope", "player")
                        .toLowerCase(Locale.ROOT);
                binding.cooldownMessage = section.getString("cooldown-message", null);
                binding.consumeUse = section.getBoolean("consume-use", true);
                for (Map<?, ?> row : section.getMapList("actions")) {
                    // A row without a type becomes the string "null", which is not a supported
                    // action and so marks the tool unsupported.
                    String type = action(String.valueOf(row.get("type")));
                    if (!SUPPORTED_ACTIONS.contains(type)) {
                        // The step is skipped and the last reason found wins; parsing continues so
                        // every binding still appears in info().
                        tool.unsupported = "it uses the " + type + " action";
                        continue;
                    }
                    Object as = row.get("as");
                    // A row counts as console either by type console or by as: console on a
                    // command row.
                    boolean console = "console".equals(type)
                            || "console".equalsIgnoreCase(String.valueOf(as));
                    // Milliseconds become ticks at 50 ms per tick: a delay of 2000 ms gives 40
                    // ticks, and anything under 50 ms rounds to 0 and runs at once.
                    long delay = row.get("delay") == null ? 0L : Math.max(0L,
                            LegacyCompat.parseDurationMillis(String.valueOf(row.get("delay"))) / 50L);
                    Object params = row.get("params");
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    // Param keys are stringified so later lookups such as params.get("which") work
                    // whatever type YAML gave the keys.
                    if (params instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
                            map.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    // A ride step asking for claim support marks the whole tool unsupported.
                    if ("ride".equals(type) && truthy(map.get("claim"))) {
                        tool.unsupported = "its claim option needs GriefPrevention support";
                    }
                    // The console type is folded into command here; console-ness is carried only
                    // by the flag from then on.
                    binding.steps.add(new Step("console".equals(type) ? "command" : type,
                            row.get("value") == null ? null : String.valueOf(row.get("value")),
                            console, delay,
                            row.get("require-permission") == null ? null
                                    : String.valueOf(row.get("require-permission")),
                            Boolean.TRUE.equals(row.get("required")), map));
                }
                tool.bindings.put(trigger, binding);
            }
        }
        return tool;
    }

    /** A configured fishing state or alias to its trigger id; null for unknown names. */
    static String fishState(String raw) {
        if (raw == null) {
            return null;
        }
        // Underscores become hyphens before matching, so "caught_fish", "Caught-Fish" and "catch"
        // all give caught-fish.
        switch (raw.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "cast": case "fishing": case "throw":
                return "cast";
            case "bite":
                return "bite";
            case "lured": case "lure":
                return "lured";
            case "caught-fish": case "catch": case "caught":
                return "caught-fish";
            case "caught-entity": case "hooked": case "hook":
            case "hook-entity": case "entity":
                return "caught-entity";
            case "in-ground": case "ground": case "block":
                return "in-ground";
            case "failed": case "failed-attempt": case "fail": case "miss":
                return "failed";
            case "reel-in": case "reel": case "retract":
                return "reel-in";
            default:
                return null;
        }
    }

    /**
     * Maps a live fishing state to the same ids fishState(String) produces, switching on name() so
     * no enum constant is referenced directly. States not listed fall through as lowercase
     * hyphenated names, e.g. REEL_IN gives reel-in and BITE gives bite, which match the configured
     * ids.
     */
    private static String fishState(PlayerFishEvent.State state) {
        switch (state.name()) {
            case "FISHING": return "cast";
            case "CAUGHT_FISH": return "caught-fish";
            case "CAUGHT_ENTITY": return "caught-entity";
            case "IN_GROUND": return "in-ground";
            case "FAILED_ATTEMPT": return "failed";
            default: return state.name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * A Boolean is used as is; anything else is true only when its text is "true" in any case, so
     * "yes" or 1 count as false.
     */
    private static boolean truthy(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * Folds action aliases to the canonical names in SUPPORTED_ACTIONS; an unknown type is
     * returned lowercased and trimmed, so parse() can name it in the unsupported reason.
     */
    private static String action(String raw) {
        String type = raw.trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "cmd": case "player": case "player-command": return "command";
            case "console-command": return "console";
            case "msg": case "chat": return "message";
            case "action-bar": case "action_bar": return "actionbar";
            case "permission": case "grant_permission": case "allium:grant": return "grant";
            default: return type;
        }
    }

    /**
     * Builds a stack for a tool: material falls back to paper when missing or unmatched, amount is
     * clamped to 1 through 64, and lore is the configured lines, then a uses line for limited
     * tools, then the marker. The marker must stay last because toolOf() reads only the final lore
     * line.
     */
    ItemStack item(Tool tool, int amount) {
        Material material = LegacyCompat.matchMaterial(tool.material == null ? "paper" : tool.material);
        ItemStack stack = new ItemStack(material == null ? Material.PAPER : material,
                Math.max(1, Math.min(64, amount)));
        ItemMeta meta = stack.getItemMeta();
        // Without item meta the stack carries no marker, so toolOf() will not recognise it as a
        // tool.
        if (meta == null) {
            return stack;
        }
        // Without an item name the display name is used in white, e.g. "&fHandcuffs".
        meta.setDisplayName(LegacyCompat.color(tool.itemName != null ? tool.itemName
                : "&f" + tool.display));
        List<String> lore = new ArrayList<String>();
        for (String line : tool.lore) {
            lore.add(LegacyCompat.color(line));
        }
        if (tool.uses > 0) {
            lore.add(USES + tool.uses);
        }
        lore.add(MARKER + tool.name);
        meta.setLore(lore);
        for (Map.Entry<String, Integer> e : tool.enchantments.entrySet()) {
            Enchantment enchantment = enchantment(e.getKey());
            if (enchantment != null) {
                // The true flag allows levels beyond the vanilla maximum, so a configured
                // sharpness 10 is kept.
                meta.addEnchant(enchantment, e.getValue(), true);
            }
        }
        for (String flag : tool.flags) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (tool.unbreakable) {
            meta.setUnbreakable(true);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Resolves a configured enchantment in three tries: the legacy-name table, then the uppercased
     * key as a Bukkit name, then a namespaced-key lookup. "minecraft:sharpness" is stripped to
     * sharpness and tried as DAMAGE_ALL first; reflection keeps this usable where NamespacedKey or
     * getByKey do not exist, and any failure yields null so item() skips the enchantment.
     */
    private static Enchantment enchantment(String raw) {
        String key = raw.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        String legacy = LEGACY_ENCHANTMENTS.get(key);
        if (legacy != null && Enchantment.getByName(legacy) != null) {
            return Enchantment.getByName(legacy);
        }
        Enchantment byName = Enchantment.getByName(key.toUpperCase(Locale.ROOT));
        if (byName != null) {
            return byName;
        }
        try {
            Object namespaced = Class.forName("org.bukkit.NamespacedKey")
                    .getMethod("minecraft", String.class).invoke(null, key);
            return (Enchantment) Enchantment.class.getMethod("getByKey", namespaced.getClass())
                    .invoke(null, namespaced);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Returns the tool name from the final lore line when it starts with the marker, else null;
     * the returned name may no longer be in the tools map after a reload.
     */
    static String toolOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta() || !stack.getItemMeta().hasLore()) {
            return null;
        }
        List<String> lore = stack.getItemMeta().getLore();
        String last = lore.get(lore.size() - 1);
        return last.startsWith(MARKER) ? last.substring(MARKER.length()) : null;
    }

    /**
     * Only click actions map to triggers; physical actions are ignored. Sneaking selects the shift
     * variant, so a plain LEFT binding never fires while sneaking. This handler is not marked
     * ignoreCancelled, so clicks already cancelled by earlier listeners still reach fire().
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if (!left && !right) {
            return;
        }
        boolean sneaking = event.getPlayer().isSneaking();
        Trigger trigger = left ? (sneaking ? Trigger.SHIFT_LEFT : Trigger.LEFT)
                : (sneaking ? Trigger.SHIFT_RIGHT : Trigger.RIGHT);
        fire(event.getPlayer(), event.getItem(), offHand(event), trigger, null,
                event.getClickedBlock() == null ? null : event.getClickedBlock().getLocation(), event);
    }

    /**
     * Where getHand does not exist the call fails with NoSuchMethodError, and the click is treated
     * as main hand.
     */
    private static boolean offHand(PlayerInteractEvent event) {
        try {
            return event.getHand() == EquipmentSlot.OFF_HAND;
        } catch (NoSuchMethodError missing) {
            return false;
        }
    }

    /**
     * getOffHandItem is the item that ends up in the off hand after the swap, i.e. the one that
     * was in the main hand, so offHand is passed as false.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        fire(event.getPlayer(), event.getOffHandItem(), false, Trigger.SWAP, null, null, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack held = hand == null ? null : hand.clone();
        // The stack of the dropped item entity is the tool that was just thrown; a release step
        // run from here cancels the drop so the item stays in hand.
        fire(player, event.getItemDrop().getItemStack(), false,
                Trigger.DROP, null, null, event);
        ItemStack now = player.getInventory().getItemInMainHand();
        // A used-up dropped item is the one removed, so the rest of the held stack stays in hand.
        if (held != null && held.getType() != Material.AIR
                && (now == null || now.getType() == Material.AIR)) {
            player.getInventory().setItemInMainHand(held);
            event.setCancelled(false);
            event.getItemDrop().remove();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Uses the main-hand item only; offHand is always false for breaks.
        fire(event.getPlayer(), event.getPlayer().getItemInHand(), false, Trigger.ON_BREAK, null,
                event.getBlock().getLocation(), event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The hand reported by the event decides which inventory slot is read and whether an
        // off-hand binding may match.
        boolean off;
        try {
            off = event.getHand() == EquipmentSlot.OFF_HAND;
        } catch (NoSuchMethodError missing) {
            off = false;
        }
        ItemStack item = off ? event.getPlayer().getInventory().getItemInOffHand()
                : event.getPlayer().getInventory().getItemInMainHand();
        fire(event.getPlayer(), item, off, Trigger.ON_INTERACT_ENTITY,
                event.getRightClicked(), null, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct hits by a player count; a projectile or pet hit has a non-player damager and
        // is ignored.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getDamager();
        fire(player, player.getInventory().getItemInMainHand(), false,
                Trigger.ON_HIT, event.getEntity(), null, event);
    }

    /**
     * Fishing states are filtered here because fire() knows nothing about them; the lookup by
     * marker and binding is repeated only to read the binding's state set.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        // A rod in the main hand wins; otherwise the off-hand item is used.
        ItemStack main = player.getInventory().getItemInMainHand();
        boolean mainRod = main != null && main.getType() == Material.FISHING_ROD;
        ItemStack item = mainRod ? main : player.getInventory().getItemInOffHand();
        // A null or air item means no rod or tool in either hand, so nothing can match.
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        String name = toolOf(item);
        Tool tool = name == null ? null : tools.get(name);
        Binding binding = tool == null ? null : tool.bindings.get(Trigger.ON_FISH);
        // An empty state set accepts every state; otherwise the mapped state must be listed, e.g.
        // a binding with fishing: [bite] ignores casts.
        if (binding == null || !(binding.fishing.isEmpty()
                || binding.fishing.contains(fishState(event.getState())))) {
            return;
        }
        // The item came from the off hand exactly when the main hand held no rod.
        fire(player, item, !mainRod, Trigger.ON_FISH, event.getCaught(), null, event);
        if (event.isCancelled() && event.getHook() != null) {
            // A cancelled fish event leaves no hook behind.
            event.getHook().remove();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        // The event item is a copy, so the live stack of the hand it is eaten from is used.
        boolean off = !event.getItem().equals(main);
        fire(player, off ? player.getInventory().getItemInOffHand() : main, off,
                Trigger.ON_CONSUME, null, null, event);
    }

    /**
     * Runs one trigger for a held stack and returns true when at least one step ran or was
     * scheduled. Checks run in a fixed order: tool and binding lookup, enabled and toggle, hand,
     * sneak, world, then cancellation, permissions, click guard, stack size, uses and cooldown.
     * Cancellation happens before the permission check, so a player without permission still has
     * the interaction cancelled.
     */
    boolean fire(Player player, ItemStack stack, boolean offHand, Trigger trigger,
                 Entity target, Location block, Cancellable event) {
        String name = toolOf(stack);
        Tool tool = name == null ? null : tools.get(name);
        if (tool == null) {
            return false;
        }
        Binding binding = tool.bindings.get(trigger);
        if (binding == null) {
            return false;
        }
        // The binding lookup comes before this check, so a disabled or unsupported tool still
        // returns false without cancelling anything.
        if (!tool.enabled || tool.unsupported != null || toggledOff.contains(player.getUniqueId())) {
            return false;
        }
        // With hand "off" only off-hand uses pass; any other value except "both" requires the main
        // hand.
        if (!binding.hand.equals("both") && binding.hand.equals("off") != offHand) {
            return false;
        }
        if (binding.sneak.equals("require") && !player.isSneaking()
                || binding.sneak.equals("disallow") && player.isSneaking()) {
            return false;
        }
        if (!binding.worlds.isEmpty() && !binding.worlds.contains(player.getWorld().getName())) {
            return false;
        }
        // Event is null when fire() is called without an event, so nothing is cancelled then.
        if (binding.cancel && event != null) {
            event.setCancelled(true);
        }

        // Three gates must all pass: the global use node, the tool's use permission when set, and
        // the binding's required permission.
        if (!player.hasPermission("allium.powertool.use")
                || tool.usePermission != null && !tool.usePermission.isEmpty()
                && !player.hasPermission(tool.usePermission)
                || binding.requirePermission != null
                && !player.hasPermission(binding.requirePermission)) {
            messages.send(player, "error.no-permission",
                    "{prefix} &cYou don't have permission to do that.");
            return false;
        }
        long now = System.currentTimeMillis();
        // The guard time is stored before the uses and cooldown checks, so a refused attempt also
        // restarts the window: with a 100 ms guard, a second right click 60 ms after the first is
        // dropped.
        String guardKey = player.getUniqueId() + "|" + trigger.id;
        Long last = clickGuard.get(guardKey);
        if (last != null && now - last < tool.clickGuardMillis) {
            return false;
        }
        clickGuard.put(guardKey, now);
        boolean bypass = player.hasPermission("allium.powertool.bypass")
                || player.hasPermission(tool.bypassPermission);
        // A use is spent only for limited tools whose binding consumes uses, and bypass holders
        // are spared unless the tool is not bypassable.
        boolean spendUse = tool.uses > 0 && binding.consumeUse && (!bypass || !tool.bypassable);
        // Checked for every limited tool, even when this use would not be spent.
        if (tool.uses > 0 && tool.requireSingleItem && stack.getAmount() > 1) {
            messages.send(player, "tool.powertool.single-item",
                    "{prefix} &cHold a single item, not a stack.");
            return false;
        }
        // usesLeft() reads the stack's lore, so two items of the same tool keep separate counts.
        if (spendUse && usesLeft(tool, stack) <= 0) {
            messages.send(player, "tool.powertool.no-uses",
                    "{prefix} &cThis powertool has no uses remaining.");
            return false;
        }
        // A global scope shares one cooldown across all players, e.g. "*|handcuffs|right"; the
        // player scope uses the player's UUID instead of the star.
        String cooldownKey = (binding.cooldownScope.equals("global")
                ? "*" : player.getUniqueId().toString()) + "|" + tool.name + "|" + trigger.id;
        Long until = cooldowns.get(cooldownKey);
        // Bypass holders neither wait nor start a cooldown. Example: a 5000 ms cooldown set at
        // t=1000 ends at 6000, so a click at 4000 is refused with 2000 ms to wait.
        if (!bypass && binding.cooldownMillis > 0L && until != null && until > now) {
            String wait = LegacyCompat.formatDuration(until - now);
            if (binding.cooldownMessage != null) {
                player.sendMessage(LegacyCompat.color(
                        binding.cooldownMessage.replace("{time}", wait)));
            } else {
                messages.send(player, "tool.powertool.cooldown",
                        "&cRecharging: &f{time}", "{time}", wait);
            }
            return false;
        }
        if (!bypass && binding.cooldownMillis > 0L) {
            // The cooldown starts before any step runs, so a binding whose steps all fail still
            // goes on cooldown.
            cooldowns.put(cooldownKey, now + binding.cooldownMillis);
        }

        // Values are taken once, so delayed steps see the player's position and target as they
        // were at trigger time.
        Map<String, String> values = placeholders(player, stack, offHand, target, block);
        boolean ran = false;
        for (Step step : binding.steps) {
            // A missing step permission skips just that step, or stops the rest when the step is
            // required.
            if (step.requirePermission != null && !player.hasPermission(step.requirePermission)) {
                if (step.required) {
                    break;
                }
                continue;
            }
            // A delayed step counts as ran as soon as it is scheduled; when it runs it gets a null
            // cause so it cannot cancel the original event, and it is dropped if the player has
            // logged off.
            if (step.delayTicks > 0L) {
                plugin.getServer().getScheduler().runTaskLater(plugin,
                        () -> {
                            if (player.isOnline()) {
                                run(tool, step, player, target, values, null);
                            }
                        }, step.delayTicks);
                ran = true;
                continue;
            }
            boolean done = run(tool, step, player, target, values, event);
            ran |= done;
            // A required step that fails stops the later steps, but earlier successes still count
            // and still spend a use.
            if (!done && step.required) {
                break;
            }
        }
        // useUp() edits the same stack that was checked above.
        if (ran && spendUse) {
            useUp(tool, player, stack, offHand);
        }
        return ran;
    }

    /**
     * Reads the count from the first uses line in the lore; a stack without lore or without that
     * line, or with an unparseable number, falls back to the tool's configured starting uses.
     */
    static int usesLeft(Tool tool, ItemStack stack) {
        if (!stack.hasItemMeta() || !stack.getItemMeta().hasLore()) {
            return tool.uses;
        }
        for (String line : stack.getItemMeta().getLore()) {
            if (line.startsWith(USES)) {
                try {
                    return Integer.parseInt(line.substring(USES.length()).trim());
                } catch (NumberFormatException ignored) {
                    return tool.uses;
                }
            }
        }
        return tool.uses;
    }

    /**
     * Lowers the remaining count by one, never below zero, and rewrites every uses line. A stack
     * with no uses line gets one inserted just before the last line, keeping the marker last.
     */
    private void useUp(Tool tool, Player player, ItemStack stack, boolean offHand) {
        ItemMeta meta = stack.getItemMeta();
        int left = Math.max(0, usesLeft(tool, stack) - 1);
        List<String> lore = new ArrayList<String>(meta.getLore());
        boolean found = false;
        for (int i = 0; i < lore.size(); i++) {
            if (lore.get(i).startsWith(USES)) {
                lore.set(i, USES + left);
                found = true;
            }
        }
        if (!found) {
            lore.add(Math.max(0, lore.size() - 1), USES + left);
        }
        // Once empty on a consume-on-empty tool: a stack of 3 becomes 2 with the uses line reset
        // to the full count for the next item, while a single item is removed from the hand it was
        // used from.
        if (left <= 0 && tool.consumeOnEmpty) {
            if (stack.getAmount() > 1) {
                stack.setAmount(stack.getAmount() - 1);
                meta.setLore(withUses(lore, tool.uses));
                stack.setItemMeta(meta);
            } else if (offHand) {
                // Setting the slot to null empties it, which deletes the spent tool.
                player.getInventory().setItemInOffHand(null);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
            return;
        }
        meta.setLore(lore);
        stack.setItemMeta(meta);
    }

    /**
     * Copies the lore with every uses line set to the given count, leaving all other lines
     * untouched.
     */
    private static List<String> withUses(List<String> lore, int uses) {
        List<String> out = new ArrayList<String>();
        for (String line : lore) {
            out.add(line.startsWith(USES) ? USES + uses : line);
        }
        return out;
    }

    /**
     * Builds the substitution values for one fire. Target keys exist only when an entity was
     * passed and block keys only when a block location was passed, so apply() leaves those tokens
     * as written for other triggers. Coordinates are block coordinates; yaw and pitch use one
     * decimal with a dot, e.g. "90.0".
     */
    private static Map<String, String> placeholders(Player player, ItemStack stack,
                                                    boolean offHand, Entity target,
                                                    Location block) {
        Map<String, String> values = new HashMap<String, String>();
        Location at = player.getLocation();
        values.put("player", player.getName());
        values.put("uuid", player.getUniqueId().toString());
        values.put("world", player.getWorld().getName());
        values.put("x", Integer.toString(at.getBlockX()));
        values.put("y", Integer.toString(at.getBlockY()));
        values.put("z", Integer.toString(at.getBlockZ()));
        values.put("yaw", String.format(Locale.ROOT, "%.1f", at.getYaw()));
        values.put("pitch", String.format(Locale.ROOT, "%.1f", at.getPitch()));
        values.put("hand", offHand ? "off" : "main");
        values.put("item", stack.getType().name().toLowerCase(Locale.ROOT));
        if (target != null) {
            // A player target contributes its name; any other entity contributes its lowercase
            // type, e.g. zombie.
            values.put("target", target instanceof Player ? ((Player) target).getName()
                    : target.getType().name().toLowerCase(Locale.ROOT));
            values.put("target_uuid", target.getUniqueId().toString());
        }
        if (block != null) {
            values.put("block_x", Integer.toString(block.getBlockX()));
            values.put("block_y", Integer.toString(block.getBlockY()));
            values.put("block_z", Integer.toString(block.getBlockZ()));
            values.put("block_type",
                    block.getBlock().getType().name().toLowerCase(Locale.ROOT));
        }
        return values;
    }

    /**
     * Performs one step and returns whether it succeeded, which fire() uses for required steps and
     * for spending uses. Ride, mount and release are handled before the value check; every other
     * type needs a non-blank value, which is substituted before dispatch.
     */
    private boolean run(Tool tool, Step step, Player player, Entity target,
                        Map<String, String> values, Cancellable cause) {
        // Ride actions work on the target entity and need no value.
        switch (step.type) {
            case "ride":
                return ride(player, target, step.params);
            case "mount":
                return mount(player, target, step.params);
            case "release":
                return release(player, step.params, cause);
            default:
                break;
        }
        if (step.value == null || step.value.trim().isEmpty()) {
            return false;
        }
        String text = apply(step.value, values);
        switch (step.type) {
            case "command": {
                // The check runs on the raw template, not the substituted text, so braces inside a
                // player's name or a custom value cannot trigger it.
                String unknown = firstUnknownPlaceholder(step.value);
                if (unknown != null) {
                    plugin.getLogger().warning("PowerTool '" + tool.name
                            + "' command has disallowed placeholder {" + unknown + "}");
                    return false;
                }
                // Leading slashes are stripped, so "/spawn" and "spawn" run the same command.
                String command = cleanCommand(text);
                if (command.isEmpty()) {
                    return false;
                }
                if (!step.console) {
                    // A player command runs with the player's own permissions and returns whether
                    // the command was found and handled.
                    return player.performCommand(command);
                }
                ConfigurationSection settings = config.raw().getConfigurationSection("powertools");
                List<String> allowlist = settings == null ? Collections.<String>emptyList()
                        : settings.getStringList("console-allowlist");
                // Console commands must pass the allowlist, where an empty list allows everything,
                // and then the selector filter.
                if (!consoleAllowed(command, allowlist)) {
                    plugin.getLogger().warning("PowerTool '" + tool.name
                            + "' blocked console command not in powertools.console-allowlist: "
                            + command);
                    return false;
                }
                // Selector blocking defaults to on, including when the powertools section is
                // missing.
                if ((settings == null || settings.getBoolean("block-selectors", true))
                        && SELECTOR.matcher(command).find()) {
                    plugin.getLogger().warning("PowerTool '" + tool.name
                            + "' blocked console command containing selector: " + command);
                    return false;
                }
                return plugin.getServer().dispatchCommand(
                        plugin.getServer().getConsoleSender(), command);
            }
            case "message":
                // Splitting with -1 keeps empty lines, so a value with a blank line sends an empty
                // chat line.
                for (String line : LegacyCompat.color(text).split("\n", -1)) {
                    player.sendMessage(line);
                }
                return true;
            case "actionbar":
                LegacyCompat.sendActionBar(player, LegacyCompat.color(text));
                return true;
            case "sound": {
                // Value is "sound [volume] [pitch]", e.g. "entity.experience_orb.pickup 0.5 1.2";
                // bad numbers fall back to 1.0, and volume is clamped to 0 through 10 and pitch to
                // 0.5 through 2.
                String[] parts = text.trim().split("\\s+");
                float volume = parts.length >= 2 ? parseFloat(parts[1], 1.0F) : 1.0F;
                float pitch = parts.length >= 3 ? parseFloat(parts[2], 1.0F) : 1.0F;
                Location at = target != null ? target.getLocation() : player.getLocation();
                String id = parts[0].toLowerCase(Locale.ROOT).replace("minecraft:", "");
                // On a 1.12 server the note block sound ids use the older prefix, so
                // "block.note_block.harp" is played as "block.note.harp".
                if (plugin.getServer().getBukkitVersion().startsWith("1.12")
                        && id.startsWith("block.note_block.")) {
                    id = "block.note." + id.substring("block.note_block.".length());
                }
                try {
                    at.getWorld().playSound(at, id,
                            Math.max(0.0F, Math.min(10.0F, volume)),
                            Math.max(0.5F, Math.min(2.0F, pitch)));
                    return true;
                } catch (RuntimeException unknown) {
                    return false;
                }
            }
            case "particle": {
                // Value is "particle [count] [spread]": count is truncated and clamped to 1
                // through 200 with default 10, spread to 0 through 5 with default 0.35, so "heart
                // 500 9" spawns 200 hearts with spread 5.
                String[] parts = text.trim().split("\\s+");
                Particle particle;
                try {
                    particle = Particle.valueOf(parts[0].toUpperCase(Locale.ROOT)
                            .replace("MINECRAFT:", ""));
                } catch (IllegalArgumentException unknown) {
                    return false;
                }
                int count = parts.length >= 2
                        ? Math.max(1, Math.min(200, (int) parseFloat(parts[1], 10.0F))) : 10;
                double spread = parts.length >= 3
                        ? Math.max(0.0F, Math.min(5.0F, parseFloat(parts[2], 0.35F))) : 0.35D;
                // The burst sits 0.8 blocks above a target's feet, or 1.0 above the player's when
                // there is no target.
                Location at = (target != null ? target.getLocation() : player.getLocation())
                        .add(0.0D, target != null ? 0.8D : 1.0D, 0.0D);
                at.getWorld().spawnParticle(particle, at, count, spread, spread, spread, 0.02D);
                return true;
            }
            case "potion":
                return potion(player, target, text);
            case "grant":
                return grant(player, text, step.params);
            default:
                return false;
        }
    }

    /** Picks up, or restrains, the target entity. */
    private boolean ride(Player player, Entity target, Map<String, Object> params) {
        // Carries or restrains the target through rides.carry. Restraining is refused for
        // non-player targets; max-riders defaults to 5, keeps 5 when not a number, and is clamped
        // to 1 through 16. FULL and BUSY results return false so a required step stops the
        // binding.
        if (!eligible(player, target, params)) {
            return false;
        }
        boolean restrain = truthy(params.get("restrain"));
        String name = nameOf(target);
        if (restrain && !(target instanceof Player)) {
            messages.send(player, "tool.ride.players-only",
                    "{prefix} &cOnly players can be restrained.");
            return false;
        }
        // Max passed to carry, which reports FULL when the player already carries that many.
        int max = 5;
        try {
            if (params.get("max-riders") != null) {
                max = Integer.parseInt(String.valueOf(params.get("max-riders")).trim());
            }
        } catch (NumberFormatException ignored) {
        }
        max = Math.max(1, Math.min(16, max));
        switch (rides.carry(player, target, restrain, max)) {
            case RESTRAINED:
                messages.send(player, "tool.ride.restrained",
                        "{prefix} &aYou restrained &f{target}&a.", "{target}", name);
                messages.send(target, "tool.ride.restrained-target",
                        "{prefix} &cYou have been restrained by &f{player}&c!",
                        "{player}", player.getName());
                ((Player) target).sendTitle(
                        messages.resolveColored("tool.ride.restrained-title", "&c&lRESTRAINED"),
                        messages.resolveColored("tool.ride.restrained-subtitle",
                                "&7Restrained by &f{player}", "{player}", player.getName()),
                        5, 45, 10);
                return true;
            case CARRIED:
                messages.send(player, "tool.ride.carrying",
                        "{prefix} &aYou picked up &f{target}&a.", "{target}", name);
                if (target instanceof Player) {
                    messages.send(target, "tool.ride.carried",
                            "{prefix} &f{player} &apicked you up. Sneak to get down.",
                            "{player}", player.getName());
                }
                return true;
            case FULL:
                messages.send(player, "tool.ride.full",
                        "{prefix} &cYou can only carry &f{max} &cat once.",
                        "{max}", Integer.toString(max));
                return false;
            case BUSY:
                messages.send(player, "tool.ride.busy",
                        "{prefix} &f{target} &cis already riding or carrying someone.",
                        "{target}", name);
                return false;
            default:
                return false;
        }
    }

    /** Seats the player on the target entity. */
    private boolean mount(Player player, Entity target, Map<String, Object> params) {
        if (!eligible(player, target, params)) {
            return false;
        }
        // Refused when either side is restrained or the player is already riding this target.
        if (rides.isRestrained(player.getUniqueId()) || rides.isRestrained(target.getUniqueId())
                || player.getVehicle() != null
                && target.getUniqueId().equals(player.getVehicle().getUniqueId())) {
            messages.send(player, "tool.ride.busy",
                    "{prefix} &f{target} &cis already riding or carrying someone.",
                    "{target}", nameOf(target));
            return false;
        }
        // A carried player is let go first so the carry state is cleared before seating them on
        // the target.
        if (rides.isCarried(player.getUniqueId())) {
            rides.let(player.getUniqueId());
        }
        player.leaveVehicle();
        // The result of addPassenger is the step's result.
        return target.addPassenger(player);
    }

    /** Lets go of the last passenger or, by default, all of them. */
    private boolean release(Player player, Map<String, Object> params, Cancellable cause) {
        // Only the text "last" releases just the most recent passenger; a missing value or any
        // other value releases all.
        Object which = params.get("which");
        boolean all = which == null || !"last".equalsIgnoreCase(String.valueOf(which).trim());
        List<Entity> released = rides.release(player, all);
        // Nothing to release returns false, so a required release step stops the binding.
        if (released.isEmpty()) {
            return false;
        }
        for (Entity entity : released) {
            messages.send(player, "tool.ride.released",
                    "{prefix} &aYou released &f{target}&a.", "{target}", nameOf(entity));
            if (entity instanceof Player && ((Player) entity).isOnline()) {
                messages.send(entity, "tool.ride.released-target",
                        "{prefix} &aYou were released by &f{player}&a.", "{player}", player.getName());
            }
        }
        // A drop that releases someone keeps the item in hand.
        if (cause instanceof PlayerDropItemEvent) {
            cause.setCancelled(true);
        }
        return true;
    }

    /**
     * The shared grab gate: a valid living entity other than the player, of one
     * of the listed entity-types if any are given, and for players one the
     * player can see that lacks the exempt permission.
     */
    private boolean eligible(Player player, Entity target, Map<String, Object> params) {
        // Rejects a missing, dead or despawned target, a non-living entity, and the player
        // themselves.
        if (target == null || !target.isValid() || !(target instanceof LivingEntity)
                || target.getUniqueId().equals(player.getUniqueId())) {
            return false;
        }
        // Entity types may be a YAML list or one string split on commas and spaces, e.g. "zombie,
        // minecraft:skeleton".
        Object rawTypes = params.get("entity-types");
        List<String> types = new ArrayList<String>();
        if (rawTypes instanceof Collection) {
            for (Object type : (Collection<?>) rawTypes) {
                if (type != null) {
                    types.add(String.valueOf(type).trim().toLowerCase(Locale.ROOT));
                }
            }
        } else if (rawTypes != null) {
            for (String part : String.valueOf(rawTypes).split("[,\\s]+")) {
                if (!part.trim().isEmpty()) {
                    types.add(part.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        String type = target.getType().name().toLowerCase(Locale.ROOT);
        // An entry matches the lowercase type name with or without the minecraft: prefix; an empty
        // list accepts every living entity.
        if (!types.isEmpty() && !types.contains(type) && !types.contains("minecraft:" + type)) {
            return false;
        }
        if (target instanceof Player) {
            Player other = (Player) target;
            // A vanished player is invisible to the grab, not merely to chat.
            if (!player.canSee(other)) {
                return false;
            }
            Object exempt = params.get("exempt-permission");
            // The exempt permission is checked on the target player, not the grabbing player.
            if (exempt != null && !String.valueOf(exempt).trim().isEmpty()
                    && other.hasPermission(String.valueOf(exempt).trim())) {
                messages.send(player, "tool.ride.exempt",
                        "{prefix} &f{target} &ccannot be restrained or picked up.",
                        "{target}", other.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Players are named by their name, other entities by a non-empty custom name, else by their
     * type, e.g. CAVE_SPIDER gives "cave spider".
     */
    private static String nameOf(Entity entity) {
        if (entity instanceof Player) {
            return ((Player) entity).getName();
        }
        String custom = entity.getCustomName();
        return custom != null && !custom.isEmpty() ? custom
                : entity.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Value is "effect [duration] [level] [target]", e.g. "speed 30s 2 target". Modern names are
     * mapped to legacy Bukkit names first, and the raw name is tried when the mapped one is
     * unknown, so "strength" tries INCREASE_DAMAGE then STRENGTH. An unknown effect returns false.
     */
    private static boolean potion(Player player, Entity target, String text) {
        String[] parts = text.trim().split("\\s+");
        String raw = parts[0].toLowerCase(Locale.ROOT).replace("minecraft:", "");
        String canonical;
        switch (raw) {
            // Modern names mapped to the legacy effect names.
            case "jump_boost": canonical = "jump"; break;
            case "instant_health": case "heal": canonical = "heal"; break;
            case "instant_damage": case "harm": canonical = "harm"; break;
            case "regen": canonical = "regeneration"; break;
            case "slowness": case "slow": canonical = "slow"; break;
            case "haste": canonical = "fast_digging"; break;
            case "mining_fatigue": canonical = "slow_digging"; break;
            case "strength": canonical = "increase_damage"; break;
            case "resistance": canonical = "damage_resistance"; break;
            case "nausea": canonical = "confusion"; break;
            default: canonical = raw; break;
        }
        PotionEffectType type = PotionEffectType.getByName(canonical.toUpperCase(Locale.ROOT));
        if (type == null) {
            type = PotionEffectType.getByName(raw.toUpperCase(Locale.ROOT));
        }
        if (type == null) {
            return false;
        }
        // A missing or non-positive duration becomes 5000 ms.
        long millis = parts.length >= 2 ? LegacyCompat.parseDurationMillis(parts[1]) : 5000L;
        if (millis <= 0L) {
            millis = 5000L;
        }
        // Ticks are milliseconds over 50, at least 1: 30000 ms gives 600 ticks.
        int ticks = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, millis / 50L));
        // The level is one-based: "2" gives amplifier 1, and "0" clamps to 0.
        int amplifier = parts.length >= 3
                ? Math.max(0, Math.min(255, (int) parseFloat(parts[2], 1.0F) - 1)) : 0;
        // The effect goes to the target only when the fourth word is "target" and a living target
        // exists; otherwise to the player.
        LivingEntity recipient = parts.length >= 4 && "target".equalsIgnoreCase(parts[3])
                && target instanceof LivingEntity ? (LivingEntity) target : player;
        // The true argument replaces an existing effect of the same type.
        recipient.addPotionEffect(new PotionEffect(type, ticks, amplifier), true);
        return true;
    }

    /**
     * Grants permissions from a weighted pool such as "3:vip.kit 1:vip.fly". Nodes the player
     * already has are left out, so repeated use only draws missing ones; if none are left it
     * returns false, spending no use. With params pick: all every remaining node is given.
     */
    private boolean grant(Player player, String value, Map<String, Object> params) {
        // A weighted pool: "weight:permission" (or bare permissions at weight 1).
        List<String[]> choices = new ArrayList<String[]>();
        long total = 0L;
        for (String token : value.trim().split("[\\s,]+")) {
            int weight = 1;
            String node = token;
            int colon = token.indexOf(':');
            if (colon >= 0) {
                try {
                    // A token whose weight is not a number is dropped entirely, not given weight
                    // 1.
                    weight = Integer.parseInt(token.substring(0, colon).trim());
                } catch (NumberFormatException invalid) {
                    continue;
                }
                node = token.substring(colon + 1);
            }
            node = node.trim().toLowerCase(Locale.ROOT);
            // Weights below 1 and nodes outside the allowed characters or over 128 characters are
            // dropped.
            if (weight < 1 || !node.matches("[a-z0-9][a-z0-9_.*-]{0,127}")
                    || player.hasPermission(node)) {
                continue;
            }
            choices.add(new String[] {Integer.toString(weight), node});
            total += weight;
        }
        if (choices.isEmpty()) {
            return false;
        }
        List<String> give = new ArrayList<String>();
        if ("all".equalsIgnoreCase(String.valueOf(params.get("pick")))) {
            for (String[] choice : choices) {
                give.add(choice[1]);
            }
        } else {
            // Total is at least 1 here because every kept choice weighs at least 1. With weights 3
            // and 1, rolls 0 to 2 fall under the first choice and roll 3 under the second.
            long roll = ThreadLocalRandom.current().nextLong(total);
            for (String[] choice : choices) {
                roll -= Integer.parseInt(choice[0]);
                if (roll < 0) {
                    give.add(choice[1]);
                    break;
                }
            }
        }
        boolean any = false;
        for (String node : give) {
            // Every node is attempted; the step succeeds if any grant did.
            any |= givePermission(player, node);
        }
        return any;
    }

    private boolean givePermission(Player player, String node) {
        // LuckPerms through a console command when present, else the Vault
        // permission provider, else nothing.
        if (plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            // The console command result only tells whether the command was dispatched.
            return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + player.getUniqueId() + " permission set " + node + " true");
        }
        try {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
                return false;
            }
            // Reflection avoids a compile-time dependency on Vault; any failure counts as not
            // granted.
            Class<?> type = Class.forName("net.milkbowl.vault.permission.Permission");
            Object vault = plugin.getServer().getServicesManager().load(type);
            // A null world name asks Vault for a grant that is not tied to one world; only an
            // explicit true counts as success.
            return vault != null && Boolean.TRUE.equals(
                    type.getMethod("playerAdd", String.class, OfflinePlayer.class, String.class)
                            .invoke(vault, (String) null, player, node));
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Removes any number of leading slashes with spaces between them, so " / /say hi" becomes "say
     * hi".
     */
    static String cleanCommand(String raw) {
        String trimmed = raw.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        return trimmed;
    }

    /**
     * The first {placeholder} in a command step that no trigger can supply. A
     * typo or an invented token is refused here rather than dispatched, so the
     * server never runs a half-substituted command.
     */
    static String firstUnknownPlaceholder(String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            if (!PLACEHOLDERS.contains(matcher.group(1))) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Replaces each known {key} with its value; tokens without a value in the map are left as
     * written.
     */
    static String apply(String template, Map<String, String> values) {
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Whether a console command may run: an empty allowlist allows all, and an
     * entry matches the command name exactly, as "*", or as a "namespace:" prefix.
     */
    static boolean consoleAllowed(String command, Collection<String> allowlist) {
        // The command head is compared lowercased and without leading slashes, as are the
        // allowlist entries.
        String cleaned = cleanCommand(command);
        if (cleaned.isEmpty()) {
            return false;
        }
        if (allowlist.isEmpty()) {
            return true;
        }
        int space = cleaned.indexOf(' ');
        String head = (space >= 0 ? cleaned.substring(0, space) : cleaned).toLowerCase(Locale.ROOT);
        for (String raw : allowlist) {
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            String entry = cleanCommand(raw).toLowerCase(Locale.ROOT);
            // A "give" entry allows "give @p diamond" but not "minecraft:give"; a "minecraft:"
            // entry allows any command under that prefix.
            if ("*".equals(entry) || entry.endsWith(":") && head.startsWith(entry)
                    || head.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fallback for text that is not a number instead of failing the step.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw);
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * A live read-only view: it reflects later reloads and cannot be used to change the map.
     */
    Map<String, Tool> tools() {
        return Collections.unmodifiableMap(tools);
    }

    /**
     * Dispatches the powertool command and its aliases. The namespace is cut from the label, so
     * "allium:ptt" is handled like "ptt". The toggle and list aliases run before the
     * allium.powertool check; toggle applies its own permission. A false return means the input
     * was not handled.
     */
    boolean powertool(CommandSender sender, String label, String[] args) {
        String bare = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (bare.equals("ptt") || bare.equals("powertooltoggle") || bare.equals("pttoggle")) {
            return toggle(sender);
        }
        if (bare.equals("ptlist") || bare.equals("powertoollist")) {
            return list(sender, args.length > 0 ? args[0] : "", false);
        }
        if (!sender.hasPermission("allium.powertool")) {
            return refuse(sender);
        }
        if (args.length == 0) {
            return false;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list": return list(sender, args.length > 1 ? args[1] : "", false);
            case "info": return info(sender, args.length > 1 ? args[1] : null);
            case "toggle": return toggle(sender);
            case "get":
            case "give": return give(sender, sub.equals("get"),
                    Arrays.copyOfRange(args, 1, args.length), "/powertool", false);
            case "enable":
            case "disable": return setEnabled(sender, args, sub.equals("enable"));
            case "reload":
                if (!sender.hasPermission("allium.powertool.reload")) {
                    return refuse(sender);
                }
                // Reload rebuilds every tool from disk; in-memory cooldowns and toggles are kept.
                load();
                messages.send(sender, "powertool.reloaded",
                        "{prefix} &aReloaded &f{count} &apowertool(s).",
                        "{count}", Integer.toString(tools.size()));
                return true;
            // Editing subcommands are answered with a message pointing to the files and count as
            // handled.
            case "add": case "set": case "remove": case "clear": case "cooldown":
            case "perm": case "uses": case "cancel": case "sneak": case "hand":
            case "fish": case "save": case "delete": case "bind":
                // Tools are edited through their files on this runtime.
                messages.send(sender, "powertool.edit-modern-only",
                        "{prefix} &eEditing tools in game needs Minecraft 1.20+. "
                                + "Edit &fplugins/Allium/tools/<name>.yml &eand run &f/powertool reload&e.");
                return true;
            default:
                return false;
        }
    }

    /**
     * Vouchers are tools whose names start with "voucher_", served through their own command with
     * voucher permissions. The "vouchers" label always lists; otherwise the first argument is the
     * subcommand.
     */
    boolean voucher(CommandSender sender, String label, String[] args) {
        String bare = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        String sub = bare.equals("vouchers") ? "list"
                : args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list":
                if (!sender.hasPermission("allium.voucher.give")) {
                    return refuse(sender);
                }
                return list(sender, "", true);
            case "give":
                if (!sender.hasPermission("allium.voucher.give")) {
                    return refuse(sender);
                }
                return give(sender, false, Arrays.copyOfRange(args, 1, args.length),
                        "/voucher", true);
            case "reload":
                if (!sender.hasPermission("allium.voucher.reload")) {
                    return refuse(sender);
                }
                load();
                // Reload loads every tool, then reports only how many voucher_ tools there are.
                long count = tools.keySet().stream().filter(name -> name.startsWith("voucher_")).count();
                messages.send(sender, "voucher.reloaded",
                        "{prefix} &aReloaded the powertools; &f{count} &avoucher(s) loaded.",
                        "{count}", Long.toString(count));
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends one line listing tools with their state. In voucher mode only voucher_ tools pass and
     * are shown without the prefix; in powertool mode every tool is listed. The filter is a
     * lowercase substring of the shown name.
     */
    private boolean list(CommandSender sender, String filter, boolean vouchers) {
        List<String> rows = new ArrayList<String>();
        for (Tool tool : tools.values()) {
            if (vouchers != tool.name.startsWith("voucher_") && vouchers) {
                continue;
            }
            String shown = vouchers ? tool.name.substring("voucher_".length()) : tool.name;
            if (!filter.isEmpty() && !shown.contains(filter.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // An unsupported tool shows as needing 1.20+ whatever its enabled flag says.
            String state = tool.unsupported != null ? "&8needs 1.20+"
                    : tool.enabled ? "&aon" : "&coff";
            rows.add("&f" + shown + " &7(" + state + "&7)");
        }
        if (rows.isEmpty()) {
            if (vouchers) {
                messages.send(sender, "voucher.none",
                        "{prefix} &7No vouchers yet: save a powertool as &fvoucher_<name>&7.");
            } else {
                messages.send(sender, "powertool.none",
                        "{prefix} &7No powertools in plugins/Allium/tools.");
            }
            return true;
        }
        sender.sendMessage(LegacyCompat.color((vouchers ? "&6Vouchers: " : "&6Powertools: ")
                + String.join("&7, ", rows)));
        return true;
    }

    /**
     * Shows a tool by name or, without a name, the tool in the sender's main hand; a console
     * sender without a name gets false. After the header come the use permission, limited uses,
     * and one line per binding in trigger order.
     */
    private boolean info(CommandSender sender, String name) {
        Tool tool;
        if (name == null) {
            if (!(sender instanceof Player)) {
                return false;
            }
            String held = toolOf(((Player) sender).getInventory().getItemInMainHand());
            tool = held == null ? null : tools.get(held);
        } else {
            tool = tools.get(name.toLowerCase(Locale.ROOT));
        }
        if (tool == null) {
            messages.send(sender, "powertool.unknown", "{prefix} &cNo powertool &f{tool}&c.",
                    "{tool}", name == null ? "in your hand" : name);
            return true;
        }
        sender.sendMessage(LegacyCompat.color("&6Powertool &f" + tool.name + " &7("
                + tool.display + "&7): " + (tool.unsupported != null
                ? "&8needs 1.20+, as " + tool.unsupported
                : tool.enabled ? "&aon" : "&coff")));
        if (tool.usePermission != null) {
            sender.sendMessage(LegacyCompat.color("&7Permission: &f" + tool.usePermission));
        }
        if (tool.uses > 0) {
            sender.sendMessage(LegacyCompat.color("&7Uses: &f" + tool.uses
                    + (tool.consumeOnEmpty ? " &7(used up when empty)" : "")));
        }
        for (Map.Entry<Trigger, Binding> entry : tool.bindings.entrySet()) {
            Binding b = entry.getValue();
            List<String> steps = new ArrayList<String>();
            for (Step step : b.steps) {
                // Console steps are labelled console, other steps by their canonical type,
                // followed by the raw template.
                steps.add((step.console ? "console" : step.type)
                        + (step.value == null ? "" : " " + step.value));
            }
            sender.sendMessage(LegacyCompat.color("&e" + entry.getKey().id + "&7: &f"
                    + String.join("&7; &f", steps)
                    + (b.cooldownMillis > 0L
                    ? " &7(cooldown " + LegacyCompat.formatDuration(b.cooldownMillis) + ")" : "")));
        }
        return true;
    }

    /**
     * Gives a tool item to the sender (get) or a named online player (give). The voucher path
     * skips the powertool give permission because voucher() checks its own, and adds the voucher_
     * prefix when missing, so "gold" looks up voucher_gold.
     */
    private boolean give(CommandSender sender, boolean self, String[] args,
                         String command, boolean voucher) {
        if (!voucher && !sender.hasPermission("allium.powertool.give")) {
            return refuse(sender);
        }
        Player target;
        int index;
        if (self) {
            if (!(sender instanceof Player) || args.length < 1) {
                LegacyUsageCards.invalid(sender, command + " get <item> [amount]");
                return true;
            }
            target = (Player) sender;
            index = 0;
        } else {
            if (args.length < 2) {
                LegacyUsageCards.invalid(sender, command + " give <player> <"
                        + (voucher ? "voucher" : "item") + "> [amount]");
                return true;
            }
            target = plugin.getServer().getPlayerExact(args[0]);
            // A player hidden from a player sender is reported as not found, as if offline.
            if (target == null || sender instanceof Player && !((Player) sender).canSee(target)) {
                messages.send(sender, "error.player-not-found",
                        "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", args[0]);
                return true;
            }
            index = 1;
        }
        String name = args[index].toLowerCase(Locale.ROOT);
        Tool tool = tools.get(voucher && !name.startsWith("voucher_") ? "voucher_" + name : name);
        if (tool == null) {
            messages.send(sender, "powertool.unknown", "{prefix} &cNo powertool &f{tool}&c.",
                    "{tool}", args[index]);
            return true;
        }
        if (tool.unsupported != null) {
            messages.send(sender, "powertool.modern-only",
                    "{prefix} &e{tool} needs Minecraft 1.20+, as {reason}.",
                    "{tool}", tool.name, "{reason}", tool.unsupported);
            return true;
        }
        int amount = 1;
        if (args.length > index + 1) {
            try {
                // Clamped to 1 through 64, so "100" gives 64 and "0" gives 1.
                amount = Math.max(1, Math.min(64, Integer.parseInt(args[index + 1])));
            } catch (NumberFormatException invalid) {
                messages.send(sender, "economy.invalid-amount",
                        "{prefix} &cEnter a whole number from 1 to 64.");
                return true;
            }
        }
        // Items that do not fit are dropped at the target's feet.
        for (ItemStack left : target.getInventory().addItem(item(tool, amount)).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left);
        }
        messages.send(sender, "powertool.given",
                "{prefix} &aGave &f{amount}x {tool} &ato &f{player}&a.",
                "{amount}", Integer.toString(amount), "{tool}", tool.name,
                "{player}", target.getName());
        return true;
    }

    /**
     * Turns a tool on or off by writing enabled into its file and then updating memory; a failed
     * save leaves the in-memory flag unchanged. Either the save or the global toggle permission
     * suffices.
     */
    private boolean setEnabled(CommandSender sender, String[] args, boolean on) {
        if (!sender.hasPermission("allium.powertool.save")
                && !sender.hasPermission("allium.powertool.toggle.global")) {
            return refuse(sender);
        }
        if (args.length < 2) {
            return false;
        }
        Tool tool = tools.get(args[1].toLowerCase(Locale.ROOT));
        if (tool == null) {
            messages.send(sender, "powertool.unknown", "{prefix} &cNo powertool &f{tool}&c.",
                    "{tool}", args[1]);
            return true;
        }
        File file = new File(new File(plugin.getDataFolder(), DIRECTORY), tool.name + ".yml");
        // The file is read fresh from disk before setting the key, so other edits made since load
        // are kept.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("enabled", on);
        try {
            yaml.save(file);
        } catch (IOException failed) {
            messages.send(sender, "economy.storage-unavailable", "{prefix} &cCould not save the tool.");
            return true;
        }
        tool.enabled = on;
        messages.send(sender, on ? "powertool.enabled" : "powertool.disabled",
                on ? "{prefix} &aTurned &f{tool} &aon." : "{prefix} &eTurned &f{tool} &eoff.",
                "{tool}", tool.name);
        return true;
    }

    private boolean toggle(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return false;
        }
        if (!sender.hasPermission("allium.powertool.toggle")) {
            return refuse(sender);
        }
        UUID id = ((Player) sender).getUniqueId();
        // Set.add returns true only when the player was not in the set, meaning powertools are now
        // off; otherwise the entry is removed and they are back on.
        boolean off = toggledOff.add(id);
        if (!off) {
            toggledOff.remove(id);
        }
        messages.send(sender, off ? "powertool.toggle-off" : "powertool.toggle-on",
                off ? "{prefix} &ePowertools are off for you."
                        : "{prefix} &aPowertools are on for you.");
        return true;
    }

    /**
     * Returns true so the caller treats the command as handled after sending the permission
     * message.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission",
                "{prefix} &cYou don't have permission to do that.");
        return true;
    }

    /**
     * Tab completion. For the voucher command, the first argument completes subcommands and the
     * second, after give, online player names. For powertool, the first argument completes
     * subcommands, give's second argument player names, and any other second argument or give's
     * third argument tool names.
     */
    List<String> complete(CommandSender sender, String command, String[] args, String prefix) {
        List<String> out = new ArrayList<String>();
        if (command.equals("voucher")) {
            if (args.length == 1) {
                for (String s : Arrays.asList("give", "list", "reload")) {
                    if (s.startsWith(prefix)) {
                        out.add(s);
                    }
                }
            } else if (args.length == 3 && "give".equalsIgnoreCase(args[0])) {
                for (String name : tools.keySet()) {
                    if (name.startsWith("voucher_") && name.substring(8).startsWith(prefix)) {
                        out.add(name.substring(8));
                    }
                }
            }
            if (args.length == 2 && "give".equalsIgnoreCase(args[0])) {
                out.addAll(players(prefix));
            }
            return out;
        }
        if (args.length == 1) {
            for (String s : Arrays.asList("list", "info", "get", "give", "enable",
                    "disable", "toggle", "reload")) {
                if (s.startsWith(prefix)) {
                    out.add(s);
                }
            }
        } else if (args.length == 2 && "give".equalsIgnoreCase(args[0])) {
            out.addAll(players(prefix));
        } else if (args.length == 2 || args.length == 3 && "give".equalsIgnoreCase(args[0])) {
            for (String name : tools.keySet()) {
                if (name.startsWith(prefix)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    /**
     * Names are lowercased before comparing, so the prefix matches only when given in lowercase.
     */
    private List<String> players(String prefix) {
        List<String> out = new ArrayList<String>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(online.getName());
            }
        }
        return out;
    }

    /**
     * A snapshot copy in load order, unlike tools(), which stays live.
     */
    Set<String> loadedNames() {
        return new LinkedHashSet<String>(tools.keySet());
    }

}
