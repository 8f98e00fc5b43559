/*
 * Maps a fixed set of convenience actions to a cost and a cooldown; the map is built once from
 * configuration and only read afterwards. The constructor normalises keys, rejects unknown actions
 * and drops rules that are fully free, so lookups for unconfigured actions and for free ones both
 * end at Rule.FREE. Key normalisation is shared with the bypass permission builders and the
 * cooldown repository, so all of them agree on how an action is spelled.
 */
package codes.castled.allium.economy;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable configuration-owned pricing and cooldown rules for selected convenience actions.
 *
 * <p>An action without a configured rule is free and has no cooldown. Construction canonicalises
 * and validates every rule.</p>
 */
public final class CommandActionPolicy {
    /** Bypasses every configured command cost. */
    public static final String PERMISSION_BYPASS_COST = "allium.command.bypass.cost";

    /** Bypasses every configured command cooldown. */
    public static final String PERMISSION_BYPASS_COOLDOWN = "allium.command.bypass.cooldown";

    /** The maximum supported 30-day cooldown in milliseconds. */
    public static final long MAX_COOLDOWN_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /** Supported action keys. */
    public static final Set<String> SUPPORTED_ACTIONS = Set.of(
            "repair", "repair-all", "heal", "feed", "ext", "hat", "workbench",
            "anvil", "disposal", "grindstone", "cartographytable", "stonecutter",
            "loom", "smithing");

    /** One action's charge and cooldown. The all-zero rule is free/no-cooldown. */
    public record Rule(Money cost, long cooldownMillis) {
        /**
         * Zero cost and zero cooldown; returned for any action with no stored rule.
         */
        public static final Rule FREE = new Rule(new Money(0L), 0L);

        /**
         * Rejects a null or negative cost and any cooldown outside 0 to MAX_COOLDOWN_MILLIS, which
         * is 2,592,000,000 ms or 2,592,000 seconds, as the message states.
         */
        public Rule {
            Objects.requireNonNull(cost, "cost");
            if (cost.minor() < 0L) {
                throw new IllegalArgumentException("command-policy cost must be non-negative");
            }
            if (cooldownMillis < 0L || cooldownMillis > MAX_COOLDOWN_MILLIS) {
                throw new IllegalArgumentException(
                        "command-policy cooldown must be 0 to 2592000 seconds");
            }
        }

        /**
         * True only when both parts are zero; a rule with a cost and no cooldown is not free.
         */
        public boolean isFree() {
            return cost.minor() == 0L && cooldownMillis == 0L;
        }
    }

    public static CommandActionPolicy empty() {
        return EMPTY;
    }

    /**
     * Declared after empty() but set up when the class is initialised, so empty() always returns
     * this one instance.
     */
    private static final CommandActionPolicy EMPTY = new CommandActionPolicy(Map.of());

    private final Map<String, Rule> rules;

    public CommandActionPolicy(Map<String, Rule> rules) {
        Objects.requireNonNull(rules, "rules");
        Map<String, Rule> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Rule> entry : rules.entrySet()) {
            // A key such as " Heal " becomes "heal" before the support check; the error message
            // still shows the raw key.
            String key = normalizeKey(entry.getKey());
            if (!SUPPORTED_ACTIONS.contains(key)) {
                throw new IllegalArgumentException("unsupported command-policy action '"
                        + entry.getKey() + "'; supported: "
                        + String.join(", ", SUPPORTED_ACTIONS.stream().sorted().toList()));
            }
            Rule rule = Objects.requireNonNull(entry.getValue(), "rule");
            // Free rules are not stored. If two raw keys normalise to the same action, a later
            // non-free rule replaces the earlier one, while a later free rule leaves it in place.
            if (!rule.isFree()) normalized.put(key, rule);
        }
        // The stored map is unmodifiable, so rules() can hand it out directly; insertion order is
        // not kept.
        this.rules = Map.copyOf(normalized);
    }

    /** Returns the effective rule for an action key, or {@link Rule#FREE} when none is configured. */
    public Rule ruleFor(String action) {
        // Null and unsupported names fall back to FREE rather than throwing.
        if (action == null) return Rule.FREE;
        return rules.getOrDefault(normalizeKey(action), Rule.FREE);
    }

    /** Immutable view, restricted to nonzero charge or cooldown. */
    public Map<String, Rule> rules() {
        return rules;
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /** Canonicalises one YAML key or lookup name without collapsing internal spelling. */
    public static String normalizeKey(String raw) {
        // Only trims and lower-cases with the root locale, so "Repair-All" becomes "repair-all"
        // but "repairall" stays a different key; null becomes empty.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /** Returns the canonical Bukkit permission that bypasses only this action's cost. */
    public static String bypassCostPermission(String action) {
        // For example, "Heal" gives allium.command.bypass.cost.heal.
        return PERMISSION_BYPASS_COST + '.' + normalizeKey(action);
    }

    /** Returns the canonical single-action cooldown-bypass Bukkit permission node. */
    public static String bypassCooldownPermission(String action) {
        return PERMISSION_BYPASS_COOLDOWN + '.' + normalizeKey(action);
    }
}
