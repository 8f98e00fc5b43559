/*
 * Migrates a legacy single-file configuration into the current layout. legacy decides whether a
 * loaded file uses the old format. plan then walks every leaf of that file and sorts it into three
 * groups: moves that write to config.yml or another file, paths delegated to another owner, and
 * retired paths. apply writes one file's moves into the current configuration without overwriting
 * customized values, and report renders the plan and each move's outcome as text. leftovers,
 * extractLeftovers and removeLegacy use the same routing tables at the bottom to find or strip
 * legacy paths in other configurations.
 */
package codes.castled.allium.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class LegacyConfigMigration {

    /**
     * File names used by the migration; of these, only SOURCE is read here, in the report header.
     */
    static final String SOURCE = "config.legacy.yml";
    static final String CLEANUP_BACKUP = "config.yml.before-legacy-cleanup";
    static final String REPORT = "import/config-migration.txt";

    /**
     * One write of value to path inside file; legacyPath is the key it came from, used by the
     * report and by removeLegacy. One legacy key can yield several moves: teleport.cooldown gives
     * one per target cooldown.
     */
    record Move(String legacyPath, String file, String path, Object value) {
    }

    /**
     * How write resolved a move: APPLIED wrote the value, EQUAL found it already present,
     * CONFLICT_KEPT left the existing value untouched.
     */
    enum MoveOutcome {APPLIED, EQUAL, CONFLICT_KEPT}

    record AppliedMove(Move move, MoveOutcome outcome) {
    }

    /**
     * A legacy path whose section belongs to another file or addon; owner is the readable
     * description taken from ELSEWHERE.
     */
    record Delegated(String legacyPath, String owner) {
    }

    /**
     * A legacy path that is not migrated, with the reason printed in the report.
     */
    record Retired(String legacyPath, String reason) {
    }

    record Plan(List<Move> moves, List<Delegated> delegated, List<Retired> retired) {
        /**
         * Keeps the moves whose file equals fileName exactly, in plan order; for example
         * "explosions.yml" selects the explode and creeper moves.
         */
        List<Move> into(String fileName) {
            return moves.stream().filter(move -> move.file().equals(fileName)).toList();
        }
    }

    /**
     * The three path lists hold target paths, not legacy paths, in the order the moves were
     * applied; outcomes pairs each move with how it ended.
     */
    record Result(List<String> changed, List<String> kept, List<String> equal, List<AppliedMove> outcomes) {
    }

    private LegacyConfigMigration() {
    }

    /**
     * Loads into a new instance on each call; malformed YAML surfaces as
     * InvalidConfigurationException rather than as an empty configuration.
     */
    static YamlConfiguration read(Path file) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        return yaml;
    }

    /**
     * A file counts as legacy only when it has the old version key, lacks the current
     * config-version key and has at least one section typical of the old layout; a file with only
     * version set is not treated as legacy.
     */
    static boolean legacy(ConfigurationSection yaml) {
        return yaml.isSet("version")
                && !yaml.isSet("config-version")
                && (yaml.isConfigurationSection("chat")
                || yaml.isConfigurationSection("auto-restart")
                || yaml.isConfigurationSection("redeem-settings"));
    }

    /**
     * Collects, in insertion order and without duplicates, the legacy paths the migration knows
     * about that current does not set. A top-level key qualifies when it is routed as a whole or
     * is the first segment of a routed nested path: with no teleport key in current, the whole
     * teleport section is taken because RENAMED lists teleport.delay. Keys listed only in SAME are
     * never returned.
     */
    static List<String> leftovers(ConfigurationSection legacy, ConfigurationSection current) {
        Set<String> paths = new LinkedHashSet<>();
        Set<String> matched = new LinkedHashSet<>();
        for (String key : legacy.getKeys(false)) {
            if (current.isSet(key)) {
                continue;
            }
            if (ELSEWHERE.containsKey(key) || RETIRED.containsKey(key) || RENAMED.containsKey(key)
                    || RENAMED.keySet().stream().anyMatch(route -> route.startsWith(key + "."))
                    || RETIRED.keySet().stream().anyMatch(route -> route.startsWith(key + "."))
                    || NESTED_SPECIAL.stream().anyMatch(special -> special.startsWith(key + "."))) {
                paths.add(key);
                matched.add(key);
            }
        }
        // Nested routed paths are checked one by one, but only under top-level keys not already
        // taken whole; if current sets teleport, teleport.delay is still returned when legacy sets
        // it and current does not.
        for (String path : nestedLegacyPaths()) {
            if (matched.contains(path.split("\\.", 2)[0])) {
                continue;
            }
            if (legacy.isSet(path) && !current.isSet(path)) {
                paths.add(path);
            }
        }
        return List.copyOf(paths);
    }

    /**
     * Builds a standalone configuration that holds only the leftover paths, copied from legacy
     * with their nesting kept.
     */
    static YamlConfiguration extractLeftovers(ConfigurationSection legacy, ConfigurationSection current) {
        YamlConfiguration leftovers = new YamlConfiguration();
        for (String path : leftovers(legacy, current)) {
            copyPath(legacy, leftovers, path);
        }
        return leftovers;
    }

    /**
     * A scalar is copied directly. A section is copied leaf by leaf through its deep keys,
     * skipping non-empty subsections because their own leaves are visited anyway; a section with
     * no keys is recreated empty so the key is not lost.
     */
    private static void copyPath(ConfigurationSection section, YamlConfiguration leftovers, String path) {
        if (!section.isConfigurationSection(path)) {
            leftovers.set(path, section.get(path));
            return;
        }
        ConfigurationSection parent = section.getConfigurationSection(path);
        if (parent == null) {
            return;
        }
        Set<String> children = parent.getKeys(true);
        if (children.isEmpty()) {
            leftovers.createSection(path);
            return;
        }
        for (String child : children) {
            if (parent.isConfigurationSection(child) && !parent.getConfigurationSection(child).getKeys(false).isEmpty()) {
                continue;
            }
            leftovers.set(path + "." + child, parent.get(child));
        }
    }

    /**
     * Dotted keys from RENAMED and RETIRED, followed by NESTED_SPECIAL; top-level keys are handled
     * by the first loop of leftovers.
     */
    private static List<String> nestedLegacyPaths() {
        List<String> paths = new ArrayList<>();
        for (String legacyPath : RENAMED.keySet()) {
            if (legacyPath.contains(".")) {
                paths.add(legacyPath);
            }
        }
        for (String legacyPath : RETIRED.keySet()) {
            if (legacyPath.contains(".")) {
                paths.add(legacyPath);
            }
        }
        paths.addAll(NESTED_SPECIAL);
        return paths;
    }

    /**
     * Copies only when target is absent, so later runs never overwrite the first backup; file
     * attributes such as the modification time are copied too.
     */
    static void backup(Path source, Path target) throws IOException {
        if (!Files.exists(target)) {
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Routes every leaf of the legacy file; the first matching branch wins, so the order of the
     * checks matters. lang and creeper-explosion-regen-speed also appear in RETIRED or ELSEWHERE
     * but are converted by their own branches first, and auto-restart.* and explode-command.* are
     * rewritten before the ELSEWHERE check could delegate them.
     */
    static Plan plan(ConfigurationSection legacy, ConfigurationSection current) {
        List<Move> moves = new ArrayList<>();
        List<Delegated> delegated = new ArrayList<>();
        List<Retired> retired = new ArrayList<>();
        for (String key : legacy.getKeys(true)) {
            // Only leaves and empty sections are routed; a non-empty section is represented by its
            // children, which getKeys(true) also yields.
            if (legacy.isConfigurationSection(key) && !legacy.getConfigurationSection(key).getKeys(false).isEmpty()) {
                continue;
            }
            // config-version belongs to the current format and is never carried over.
            if (key.equals("config-version")) {
                continue;
            }
            Object value = legacy.get(key);
            // A SAME entry covers its whole subtree: chat matches chat.format but not chat-format,
            // which is listed separately.
            if (underAny(key, SAME)) {
                moves.add(new Move(key, "config.yml", key, value));
            } else if (RENAMED.containsKey(key)) {
                for (String target : RENAMED.get(key)) {
                    moves.add(new Move(key, "config.yml", target, value));
                }
            } else if (key.equals("lang")) {
                // The locale is normalized on the way, so lang: EN becomes settings.locale en_US.
                moves.add(new Move(key, "config.yml", "settings.locale", locale(String.valueOf(value))));
            } else if (key.equals("give.drop-overflow-items")) {
                // The boolean becomes a mode: true gives drop, while false or a missing value
                // gives partial.
                moves.add(new Move(key, "config.yml", "items.give.overflow", legacy.getBoolean(key) ? "drop" : "partial"));
            } else if (key.equals("give.max-items-dropped")) {
                retired.add(new Retired(key, "/give drops whatever does not fit; see items.give.overflow"));
            } else if (key.equals("economy.symbol-before-amount")) {
                // Inverted because the new key states the opposite: symbol-before-amount true
                // becomes currency-symbol-suffix false.
                moves.add(new Move(key, "config.yml", "economy.currency-symbol-suffix", !legacy.getBoolean(key)));
            } else if (key.equals("mail.cooldown")) {
                // A cooldown of N seconds becomes a limit of one send per N seconds; 30 gives
                // sends 1 and per-seconds 30, and 0 or a negative value is raised to 1.
                moves.add(new Move(key, "config.yml", "mail.rate-limit.sends", 1));
                moves.add(new Move(key, "config.yml", "mail.rate-limit.per-seconds", Math.max(1, legacy.getInt(key))));
            } else if (key.startsWith("auto-restart.")) {
                // The prefix is dropped, so auto-restart.<name> lands at <name> in
                // autorestart.yml.
                moves.add(new Move(key, "autorestart.yml", key.substring("auto-restart.".length()), value));
            } else if (key.startsWith("explode-command.")) {
                // Only max, min and default have new keys; any other child of explode-command is
                // retired.
                String target = switch (key.substring("explode-command.".length())) {
                    case "max" -> "explode.max-power";
                    case "min" -> "explode.min-power";
                    case "default" -> "explode.default-power";
                    default -> null;
                };
                if (target == null) {
                    retired.add(new Retired(key, "/explode has no such setting"));
                } else {
                    moves.add(new Move(key, "explosions.yml", target, value));
                }
            } else if (key.equals("creeper-explosion-regen-speed")) {
                // The old speed only decides whether creeper regeneration is on: 5 gives true and
                // 0 gives false.
                moves.add(new Move(key, "explosions.yml", "regeneration.sources.creeper", legacy.getInt(key) > 0));
            } else if (topIn(key, ELSEWHERE)) {
                delegated.add(new Delegated(key, ELSEWHERE.get(key.split("\\.", 2)[0])));
            } else if (RETIRED.containsKey(key) || topIn(key, RETIRED)) {
                String owning = RETIRED.containsKey(key) ? key : key.split("\\.", 2)[0];
                retired.add(new Retired(key, RETIRED.get(owning)));
            } else if (current.isSet(key) && !current.isConfigurationSection(key)) {
                moves.add(new Move(key, "config.yml", key, value));
            } else {
                retired.add(new Retired(key, "not a setting of this Allium"));
            }
        }
        return new Plan(List.copyOf(moves), List.copyOf(delegated), List.copyOf(retired));
    }

    /**
     * Writes each move's value at its path in current and ignores move.file, so the caller passes
     * the moves of a single file, such as those from Plan.into. Moves run in list order, so a
     * later move sees what an earlier one wrote.
     */
    static Result apply(List<Move> moves, YamlConfiguration current, ConfigurationSection legacy) {
        List<String> changed = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        List<String> equal = new ArrayList<>();
        List<AppliedMove> outcomes = new ArrayList<>();
        for (Move move : moves) {
            MoveOutcome outcome = write(current, legacy, move.path(), move.value(), changed, kept, equal);
            outcomes.add(new AppliedMove(move, outcome));
        }
        return new Result(List.copyOf(changed), List.copyOf(kept), List.copyOf(equal), List.copyOf(outcomes));
    }

    /**
     * Renders one line per move outcome, then one per delegated path and one per retired path.
     * Labels are padded to one width. The arrow and target appear only when the file or path
     * changes, and the file name appears only when it is not config.yml. For example,
     * teleport.delay gives "applied       teleport.delay -> teleport.warmup-seconds", and
     * explode-command.max ends in "-> explosions.yml explode.max-power".
     */
    static String report(Plan plan, List<AppliedMove> outcomes, String headline) {
        StringBuilder text = new StringBuilder();
        text.append("# ").append(headline).append('\n');
        text.append("# The legacy file is plugins/Allium/").append(SOURCE).append("; nothing in it was changed.\n");
        for (AppliedMove outcome : outcomes) {
            Move move = outcome.move();
            boolean sameName = move.file().equals("config.yml") && move.path().equals(move.legacyPath());
            String target = (move.file().equals("config.yml") ? "" : move.file() + " ") + move.path();
            switch (outcome.outcome()) {
                case APPLIED -> {
                    text.append("applied       ").append(move.legacyPath());
                    if (!sameName) {
                        text.append(" -> ").append(target);
                    }
                    text.append('\n');
                }
                case EQUAL -> {
                    text.append("equal         ").append(move.legacyPath());
                    if (!sameName) {
                        text.append(" -> ").append(target);
                    }
                    text.append(" (already equal)\n");
                }
                case CONFLICT_KEPT -> {
                    text.append("conflict-kept ").append(move.legacyPath());
                    if (!sameName) {
                        text.append(" -> ").append(target);
                    }
                    text.append(" (kept existing customized value)\n");
                }
            }
        }
        for (Delegated delegated : plan.delegated()) {
            text.append("delegated     ").append(delegated.legacyPath())
                    .append(": owned by ").append(delegated.owner()).append('\n');
        }
        for (Retired retired : plan.retired()) {
            text.append("retired       ").append(retired.legacyPath())
                    .append(": ").append(retired.reason()).append('\n');
        }
        return text.toString();
    }

    /**
     * Strips plan paths from fresh, but skips any path that the given legacy section still sets. A
     * move whose path is unchanged is never removed, since in config.yml that key now holds the
     * migrated value.
     */
    static void removeLegacy(YamlConfiguration fresh, Plan plan, ConfigurationSection legacy) {
        for (Move move : plan.moves()) {
            if (!move.legacyPath().equals(move.path()) && !legacy.isSet(move.legacyPath())) {
                fresh.set(move.legacyPath(), null);
            }
        }
        for (Delegated delegated : plan.delegated()) {
            if (!legacy.isSet(delegated.legacyPath())) {
                fresh.set(delegated.legacyPath(), null);
            }
        }
        for (Retired retired : plan.retired()) {
            if (!legacy.isSet(retired.legacyPath())) {
                fresh.set(retired.legacyPath(), null);
            }
        }
        // Parent sections left empty by the removals are dropped afterwards.
        prune(fresh, fresh);
    }

    /**
     * Depth first: children are pruned before their parent is tested, so a chain a.b.c that became
     * empty disappears entirely.
     */
    private static void prune(YamlConfiguration root, ConfigurationSection task) {
        for (String key : task.getKeys(false)) {
            if (!task.isConfigurationSection(key)) {
                continue;
            }
            ConfigurationSection section = task.getConfigurationSection(key);
            prune(root, section);
            if (section.getKeys(false).isEmpty()) {
                task.set(key, null);
            }
        }
    }

    /**
     * Known short and lowercase codes map to fixed locales. Any other value is kept only when the
     * original text already has the form xx_XX. So EN gives en_US, es_es gives es_ES, fr_FR stays
     * as is, and fr or fr_fr fall back to en_US.
     */
    static String locale(String legacy) {
        return switch (legacy.toLowerCase(Locale.ROOT)) {
            case "en", "en_us" -> "en_US";
            case "es", "es_es" -> "es_ES";
            default -> legacy.matches("[a-z]{2}_[A-Z]{2}") ? legacy : "en_US";
        };
    }

    /**
     * Matches whole path segments only, never a mere text prefix.
     */
    private static boolean underAny(String key, List<String> roots) {
        for (String root : roots) {
            if (key.equals(root) || key.startsWith(root + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the first segment; a key without a dot is its own first segment.
     */
    private static boolean topIn(String key, Map<String, ?> roots) {
        return roots.containsKey(key.split("\\.", 2)[0]);
    }

    /**
     * Decides one move against current. Equal values need no write. A scalar on any ancestor of
     * path, such as teleport.cooldowns: 5 when writing teleport.cooldowns.tpa, would have to be
     * replaced by a section, so the existing value is kept. A section at path itself does not
     * block the write and is replaced.
     */
    private static MoveOutcome write(YamlConfiguration current, ConfigurationSection legacy, String path, Object value,
                                     List<String> changed, List<String> kept, List<String> equal) {
        Object existing = current.get(path);
        if (Objects.equals(existing, value)) {
            equal.add(path);
            return MoveOutcome.EQUAL;
        }
        int dot = path.indexOf('.');
        while (dot != -1) {
            String parent = path.substring(0, dot);
            if (current.isSet(parent) && !current.isConfigurationSection(parent)) {
                kept.add(path);
                return MoveOutcome.CONFLICT_KEPT;
            }
            dot = path.indexOf('.', dot + 1);
        }
        // A current value that differs from the legacy file's value at the same path
        // counts as customized and is kept.
        if (legacy != null && existing != null && !(existing instanceof ConfigurationSection)
                && !Objects.equals(existing, legacy.get(path))) {
            kept.add(path);
            return MoveOutcome.CONFLICT_KEPT;
        }
        // Reached when the path is unset, holds a section, or legacy is null. For a renamed target
        // an existing scalar gets here only when legacy holds that same value at the new path, so
        // teleport.warmup-seconds 5 stays when legacy had only teleport.delay 3.
        current.set(path, value);
        changed.add(path);
        return MoveOutcome.APPLIED;
    }

    /**
     * Builds a read-only map from alternating key and value arguments, keeping their order so
     * iteration over the routing tables is predictable; the argument count must be even.
     */
    private static <V> Map<String, V> ordered(Object... pairs) {
        Map<String, V> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            @SuppressWarnings("unchecked")
            V value = (V) pairs[i + 1];
            map.put((String) pairs[i], value);
        }
        return Collections.unmodifiableMap(map);
    }

    // Legacy paths, and everything under them, that keep the same path in config.yml.
    static final List<String> SAME = List.of(
            "enable-chat-formatting",
            "chat", "chat-format", "chat-hover", "join-and-quit-messages",
            "creative-manager", "allow-unsafe-enchants", "redeem-settings",
            "end-gateway",
            "economy.currency-symbol", "economy.starting-balance",
            "nickname.updates-per-tick",
            "player-colors",
            "restore.enabled");

    /**
     * Maps a legacy leaf path to one or more new config.yml paths, each receiving the same value.
     * Dotted keys also make their parent section count in leftovers.
     */
    static final Map<String, List<String>> RENAMED = ordered(
            "server-name", List.of("discord.server-name"),
            "discord.escalate_webhook", List.of("discord.channels.escalations.webhook"),
            "discord.escalate_mentions", List.of("discord.channels.escalations.mentions"),
            "discord.bot_name", List.of("discord.webhook-name"),
            "discord.bot_avatar", List.of("discord.webhook-avatar"),
            "teleport.delay", List.of("teleport.warmup-seconds"),
            "teleport.expire", List.of("teleport.request-expiry-seconds"),
            // The single legacy teleport cooldown seeds both the tpa and tpahere cooldowns.
            "teleport.cooldown", List.of("teleport.cooldowns.tpa", "teleport.cooldowns.tpahere"),
            "home.cooldown", List.of("teleport.cooldowns.home"),
            "home.spawn-if-no-home", List.of("homes.spawn-if-no-home"),
            "handcuffs.commands-on-quit", List.of("restraints.commands-on-quit"),
            "restore.snapshot-retention-days", List.of("restore.retention-days"),
            "addons.enabled.party-locator", List.of("addons.enabled.partylocator"));


    // Legacy sections now owned by another file or addon, with a description of the owner.
    static final Map<String, String> ELSEWHERE = ordered(
            "auto-restart", "autorestart.yml",
            "explode-command", "explosions.yml",
            "creeper-explosion-regen-speed", "explosions.yml",
            "modguard", "modguard.yml (ModGuard reads it from config.legacy.yml on its first start)",
            "ore-generation", "the Ores addon (it reads config.legacy.yml on its first start)",
            "pregen", "the Ores addon (it reads config.legacy.yml on its first start)",
            "party-manager", "the PartyLocator addon (it reads config.legacy.yml on its first start)",
            "spawnercraft", "the SpawnerCraft addon's config.yml");

    /**
     * Legacy paths that are dropped, each with the reason printed in the report; a top-level key
     * retires its whole subtree. plan never reaches the lang entry because it converts lang first,
     * but the entry still makes lang count in leftovers.
     */
    static final Map<String, String> RETIRED = ordered(
            "version", "legacy's own version stamp",
            "debug-mode", "debug logging is configured per module",
            "debug-scheduler", "debug logging is configured per module",
            "group_migration_completed", "a legacy upgrade marker",
            "player_migration_completed", "a legacy upgrade marker",
            "update-checker", "there is no update checker",
            "discord-moderation", "Discord moderation commands are not part of Allium",
            "maintenance", "maintenance mode is not part of Allium",
            "anti-bot", "the command-probe ban is not part of Allium",
            "dialog", "join dialogs are not part of Allium",
            "block-unicode", "chat does not block Unicode",
            "commands", "visible commands are set in hide.yml",
            "heal.cooldown", "/heal has no cooldown",
            "feed.cooldown", "/feed has no cooldown",
            "home.show-location", "/home always shows the destination",
            "teleport.tppet-radius", "/tppet takes pets by leash and ownership; see teleport.entity-limits",
            "economy.allow-negative-balance", "balances never go below zero",
            "economy.decimal-places", "amounts always have two decimals",
            "economy.space-between", "economy.currency-symbol is written as it is configured",
            "world-defaults", "set gamerules per world with /gamerule",
            "nickname.sync-to-essentials", "Allium replaces Essentials' nicknames",
            "lang", "settings.locale",
            "addons.enabled.modguard", "ModGuard is a built-in module under modules.modguard",
            "addons.enabled.custom-items", "custom items are built into the items module and addons");

    // Nested legacy paths that the plan handles with their own rules.
    static final List<String> NESTED_SPECIAL = List.of(
            "give.drop-overflow-items", "give.max-items-dropped",
            "economy.symbol-before-amount", "mail.cooldown");
}
