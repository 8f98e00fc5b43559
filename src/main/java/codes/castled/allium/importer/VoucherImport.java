/*
 * Builds a plan for turning each entry under the vouchers section of a config into a tool
 * definition document. Nothing is written here; each voucher becomes one Item with a status. plan
 * walks the keys in order and blocks ids that are not sections, that make no tool name, or that
 * collide with an earlier id. For the rest it calls document(), which builds the item spec and a
 * single right-click binding whose actions come from grants() and command(). All server facts
 * reach the plan through Context: registered labels, the console allowlist, selector blocking, the
 * text of an existing file, and validation. The status comes from comparing yaml(document) with
 * that existing text.
 */
package codes.castled.allium.importer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolBinding;
import codes.castled.allium.tool.powertool.PowerToolCodec;
import codes.castled.allium.tool.powertool.PowerToolCooldownScope;
import codes.castled.allium.tool.powertool.PowerToolGrants;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSecurity;
import codes.castled.allium.tool.powertool.PowerToolTrigger;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Imports {@code vouchers.yml}: each voucher becomes a custom item plus a tool file whose right-click binding
 * runs the voucher's grants and console commands once and then says it was redeemed. A tool file that already
 * exists and differs is kept.
 */
public final class VoucherImport {

    public static final String SOURCE = "vouchers.yml";
    /**
     * Prepended to every cleaned id, and counted when toolName checks the full name for validity.
     */
    public static final String PREFIX = "voucher_";

    /** The colors whose Essentials glow node is carried over as an {@code allium.glow.<color>} node. */
    static final Set<String> GLOW_COLORS = Set.of("black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua",
            "red", "light_purple", "yellow", "white");

    /**
     * Matches the whole lowercased node; group 1 is the color, which must also be in GLOW_COLORS,
     * so essentials.glow.color.pink is kept as typed.
     */
    private static final Pattern ESSENTIALS_GLOW = Pattern.compile("^essentials\\.glow\\.color\\.([a-z_]+)$");

    /**
     * Used only to raise notes about %word% tokens left after %player% is translated; it never
     * rewrites the line.
     */
    private static final Pattern LEGACY_PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_]+)%");

    /**
     * Case-insensitive & or § codes, including the &#rrggbb hex form; stripping them from the
     * display name gives the tool's plain title.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])");

    /** What applying does with one voucher. */
    public enum Status { WRITE, SAME, KEPT, BLOCKED }

    /** One voucher's outcome. */
    public record Item(String legacyId, @Nullable String toolName, Status status,
                       @Nullable Map<String, Object> document, List<String> notes) {
        /**
         * Copies the notes so later changes to the caller's list do not reach the record;
         * List.copyOf also rejects null elements.
         */
        public Item { notes = List.copyOf(notes); }
    }

    /** The whole plan. */
    public record Plan(List<Item> items) {
        public Plan { items = List.copyOf(items); }

        /**
         * A linear scan on every call, which suits summary counts such as how many items will be
         * written or are blocked.
         */
        public long count(Status status) {
            return items.stream().filter(item -> item.status() == status).count();
        }
    }

    /**
     * Everything the plan needs from the live server, handed in rather than reached for.
     */
    public record Context(Set<String> alliumLabels, List<String> allowlist,
                          boolean blockSelectors,
                          Function<String, String> existing,
                          Function<Map<String, Object>, List<String>> validate) {}

    private VoucherImport() {
    }

    /** The tool name the voucher {@code legacyId} becomes, or {@code null} when the id does not make one. */
    @Nullable
    public static String toolName(String legacyId) {
        // Trims and lowercases the id, turns each run of other characters into one underscore,
        // collapses repeated underscores and strips edge underscores: "  Gold Key!" becomes
        // "gold_key_" and then "gold_key".
        String cleaned = legacyId.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
        String name = PREFIX + cleaned;
        // An id with nothing left after cleaning, such as "!!!", yields null before any check;
        // otherwise PowerToolSecurity judges the prefixed name.
        return cleaned.isEmpty() || !PowerToolSecurity.isValidToolName(name) ? null : name;
    }

    public static Plan plan(ConfigurationSection root, Context context) {
        List<Item> items = new ArrayList<>();
        ConfigurationSection vouchers = root.getConfigurationSection("vouchers");
        // A config with no vouchers section gives an empty plan rather than an error.
        if (vouchers == null) {
            return new Plan(items);
        }
        // Holds tool names already claimed in this run, so the first id in key order wins;
        // "Gold-Key" and "gold_key" both make voucher_gold_key, and the later one is blocked.
        Set<String> seen = new HashSet<>();
        for (String legacyId : vouchers.getKeys(false)) {
            // This is null when the key holds a scalar; the tool name is computed first so that
            // even this blocked item can report it.
            ConfigurationSection section = vouchers.getConfigurationSection(legacyId);
            String toolName = toolName(legacyId);
            if (section == null) {
                items.add(new Item(legacyId, toolName, Status.BLOCKED, null, List.of("it is not a section of voucher settings")));
                continue;
            }
            if (toolName == null) {
                items.add(new Item(legacyId, null, Status.BLOCKED, null,
                        List.of("its id does not make a tool name (2 to 48 of a-z, 0-9 and _, after 'voucher_')")));
                continue;
            }
            if (!seen.add(toolName)) {
                items.add(new Item(legacyId, toolName, Status.BLOCKED, null,
                        List.of("another voucher already becomes " + toolName
                                + " (ids differ only in case or punctuation)")));
                continue;
            }
            List<String> notes = new ArrayList<>();
            // document() appends its notes to this same list, so any validation errors come after
            // the notes from building it.
            Map<String, Object> document = document(legacyId, toolName, section, context, notes);
            // A document that fails validation is still kept in the Item for display, but it is
            // blocked, and the existing file is not consulted.
            List<String> errors = context.validate().apply(document);
            if (!errors.isEmpty()) {
                notes.addAll(errors);
                items.add(new Item(legacyId, toolName, Status.BLOCKED, document, notes));
                continue;
            }
            // Returns the current file text, or null when there is no file, which means WRITE.
            String existing = context.existing().apply(toolName);
            Status status;
            if (existing == null) {
                status = Status.WRITE;
            } else if (existing.equals(yaml(document))) {
                status = Status.SAME;
            } else {
                status = Status.KEPT;
                notes.add("tools/" + toolName + ".yml already exists and differs; it is kept (delete it and"
                        + " run the import again to replace it)");
            }
            items.add(new Item(legacyId, toolName, status, document, notes));
        }
        return new Plan(items);
    }

    /** The tool file as YAML text, for the existing-file comparison. */
    public static String yaml(Map<String, Object> document) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Top-level keys are set in the map's iteration order, so the saved text follows the order
        // in which the document was built.
        document.forEach(((MemorySection) yaml)::set);
        return yaml.saveToString();
    }

    private static Map<String, Object> document(String legacyId, String toolName, ConfigurationSection section,
                                                Context context, List<String> notes) {
        // Anything that does not name an item falls back to paper.
        String materialName = section.getString("Material", "PAPER");
        Material material = materialName == null ? null : Material.matchMaterial(materialName.trim());
        // Unknown names, air, and materials with no item form all fall back to paper with a note,
        // so a document is always produced.
        if (material == null || material.isAir() || !material.isItem()) {
            notes.add("Material '" + materialName + "' is no item; it is paper, as pre-recode Allium made it");
            material = Material.PAPER;
        }

        // This raw name, formatting codes included, also appears in the redemption message and is
        // the source of the plain title.
        String displayName = section.getString("DisplayName", "&fVoucher");
        List<String> lore = section.getStringList("Lore");
        boolean enchanted = section.getBoolean("Enchanted", false);

        // The material id is the lowercased enum name, for example DIAMOND becomes "diamond"; an
        // enchanted voucher carries unbreaking 1 and no enchantment otherwise.
        BuiltInItemSpec spec = new BuiltInItemSpec(material.name().toLowerCase(Locale.ROOT),
                displayName, null, lore,
                enchanted ? Map.of("unbreaking", 1) : Map.of(), false,
                // An enchanted voucher shows the glint without listing the enchantment.
                enchanted ? List.of("HIDE_ENCHANTS") : List.of());

        List<PowerToolAction> actions = new ArrayList<>();

        // All surviving grants share one action line; null means none survived and no grant action
        // is added.
        String grant = grants(section.getStringList("Grant"), notes);
        if (grant != null) {
            actions.add(new PowerToolAction("grant", grant, false, 0L, PowerToolCooldownScope.PLAYER,
                    null, 0L, null, Map.of(), true));
        }

        // Each command becomes its own console action in config order; command() returns null for
        // blank lines, which are dropped.
        for (String command : section.getStringList("Commands")) {
            String line = command(command, context, notes);
            if (line != null) {
                actions.add(new PowerToolAction("console", line, true, 0L, PowerToolCooldownScope.PLAYER,
                        null, 0L, null, Map.of()));
            }
        }
        // This runs before the message action is added, so it reflects only grants and commands.
        if (actions.isEmpty()) {
            notes.add("it has no commands and no grants, so it only says it was redeemed");
        }

        // The message is always added last, after any grants and commands, and it is added even
        // when there is nothing else.
        actions.add(new PowerToolAction("message", "&aVoucher redeemed: " + displayName, false, 0L,
                PowerToolCooldownScope.PLAYER, null, 0L, null, Map.of()));

        PowerToolBinding binding = new PowerToolBinding(PowerToolTrigger.RIGHT, null, true, "both", "any",
                List.of(), List.of(), 0L, PowerToolCooldownScope.PLAYER, null, null, false, true, actions);
        // The behavior map holds only the RIGHT binding, keyed by the same trigger, and that
        // binding owns the whole action list.
        Map<PowerToolTrigger, PowerToolBinding> behavior = new LinkedHashMap<>();
        behavior.put(PowerToolTrigger.RIGHT, binding);

        PowerToolParameters parameters = new PowerToolParameters(
                new PowerToolUses(1, true, 0, false, false), 100L, behavior);

        // "&6&lGold Key" becomes "Gold Key"; a name made only of codes leaves nothing, and the
        // legacy id is used as the title instead.
        String plain = FORMATTING.matcher(displayName).replaceAll("").trim();
        return PowerToolCodec.toDefinitionDocument(toolName, plain.isEmpty() ? legacyId : plain,
                spec, ProviderKey.allium(toolName), parameters, null, null);
    }

    // == grants ==
    //
    // Each grant is chance:permission; a chance of 0 is left out, and larger chances are capped.

    /** The grants joined into one grant action line, or {@code null} when none survive. */
    @Nullable
    private static String grants(List<String> grants, List<String> notes) {
        // Holds the surviving entries as "chance:node", in input order.
        List<String> kept = new ArrayList<>();
        for (String raw : grants) {
            // The limit of 2 lets the permission part contain colons; a null entry gives an empty
            // array, and the chance then becomes -1.
            String[] split = raw == null ? new String[0] : raw.split(":", 2);
            int chance;
            try {
                // A missing colon or a non-numeric chance both give -1, which is treated as
                // malformed.
                chance = split.length == 2 ? Integer.parseInt(split[0].trim()) : -1;
            } catch (NumberFormatException exception) {
                chance = -1;
            }
            // split[1] is read only when the chance is not negative, which means the split
            // produced two parts; short-circuiting keeps the index in range.
            if (chance < 0 || split[1].trim().isEmpty()) {
                notes.add("grant '" + raw + "' is not chance:permission; it is left out");
                continue;
            }
            if (chance == 0) {
                notes.add("grant '" + raw + "' has chance 0, so it was never picked; it is left out");
                continue;
            }
            // The node is lowercased before the glow match, so an uppercase Essentials node is
            // translated too.
            String node = split[1].trim().toLowerCase(Locale.ROOT);
            Matcher glow = ESSENTIALS_GLOW.matcher(node);
            if (glow.matches() && GLOW_COLORS.contains(glow.group(1))) {
                String translated = "allium.glow." + glow.group(1);
                notes.add(node + " is " + translated + " in Allium (Essentials' node does nothing here)");
                node = translated;
            }
            // Chances above 1,000,000 are capped: "5000000:vip.kit" becomes "1000000:vip.kit". The
            // entry is added first so firstInvalid checks exactly the text that will be kept, and
            // it is removed if invalid.
            kept.add(Math.min(chance, 1_000_000) + ":" + node);
            if (PowerToolGrants.firstInvalid(kept.get(kept.size() - 1)) != null) {
                notes.add("grant '" + raw + "' does not name a valid permission node; it is left out");
                kept.remove(kept.size() - 1);
            }
        }
        // Entries are joined with single spaces, for example "50:a.b 100:c.d".
        return kept.isEmpty() ? null : String.join(" ", kept);
    }

    // == commands ==

    /**
     * One command, carried over, or {@code null} when it is blank. {@code %player%} is the pre-recode spelling
     * of {@code {player}} and is translated; problems that will stop it from running are noted.
     */
    @Nullable
    private static String command(@Nullable String raw, Context context, List<String> notes) {
        // The raw text is normalized by cleanCommand; a null or blank result drops the command.
        String command = raw == null ? "" : PowerToolSecurity.cleanCommand(raw);
        if (command.isEmpty()) {
            return null;
        }
        // Only %player% is translated; any other %word% is left as typed and reported below.
        String line = command.replace("%player%", "{player}");

        Matcher legacy = LEGACY_PLACEHOLDER.matcher(line);
        // Each occurrence adds its own note, so a command with two tokens gets two notes.
        while (legacy.find()) {
            notes.add("'" + raw + "' has " + legacy.group() + ", which pre-recode Allium never filled in"
                    + " either; it is passed as typed");
        }

        // This check runs on the translated line, so the {player} produced by translation is what
        // firstUnknownPlaceholder sees.
        String placeholder = PowerToolSecurity.firstUnknownPlaceholder(line);
        if (placeholder != null) {
            notes.add("'" + raw + "' has {" + placeholder + "}, which powertools refuse, so this command will not run");
        }

        int space = line.indexOf(' ');
        // The label is the first word, lowercased: "give {player} diamond" gives "give".
        String label = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        // A label that already has a namespace, such as minecraft:give, is never pinned; "kit
        // {player}" becomes "allium:kit {player}" when kit is one of Allium's labels.
        if (!label.contains(":") && context.alliumLabels().contains(label)) {
            // A bare label Allium also registers is pinned to Allium's namespace.
            line = "allium:" + line;
            label = "allium:" + label;
        }
        // The allowlist is checked against the pinned line, so the note names the namespaced label
        // the allowlist must contain.
        if (!PowerToolSecurity.isConsoleCommandAllowed(line, context.allowlist())) {
            notes.add("'" + line + "' will not run until '" + label + "' is in powertools.console-allowlist"
                    + " (config.yml)");
        }
        if (context.blockSelectors() && PowerToolSecurity.containsSelectors(line)) {
            notes.add("'" + line + "' uses a target selector, which powertools.block-selectors refuses");
        }
        // The line is returned even when the notes say it will not run; problems are reported, not
        // filtered out.
        return line;
    }
}
