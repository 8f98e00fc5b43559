/*
 * Decides whether a resolved item may be spawned by /give, using configured deny and allow rule
 * lists plus optional permission nodes. Rule strings are parsed once into Rule records at
 * construction, each carrying a specificity score. evaluate finds the best match in each list with
 * bestMatch, weighs deny against allow according to the mode, and only then, if enabled, walks
 * requiredPermissionNodes. Instances are immutable, and a malformed rule string makes the
 * constructor throw IllegalArgumentException.
 */
package codes.castled.allium.item.spec;

import codes.castled.allium.item.ProviderKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Gates {@code /give} item spawning. It is a <b>pure decision type</b>: no Bukkit types
 * are imported.
 *
 * <p><b>Evaluation.</b> Each requested item, resolved to its canonical {@link ProviderKey},
 * is classified against the rule sets:
 * <ul>
 *   <li>{@code DENYLIST} (default) &mdash; items are allowed unless a deny rule matches;</li>
 *   <li>{@code ALLOWLIST} &mdash; an item is allowed only when an allow rule matches and no
 *       deny rule overrides it.</li>
 * </ul>
 * On a rule collision the <b>most specific rule wins</b> (deterministic; ties prefer deny).
 * Independent of the list, an opt-in {@code permissionBasedSpawn} mode additionally
 * requires the matching namespaced {@code allium.give.item.*} node.</p>
 */
public final class GiveItemPolicy {

    /** Bypasses the spawn gate (lists and permission nodes). */
    public static final String PERMISSION_BYPASS = "allium.give.bypass.policy";

    /** Prefix of the permission-based spawn nodes. */
    public static final String PERMISSION_ITEM_PREFIX = "allium.give.item.";

    /** List evaluation mode for the {@code /give} spawn gate. */
    public enum Mode {
        /** Allow everything except items matched by a deny rule (the default). */
        DENYLIST("denylist"),
        /** Allow only items matched by an allow rule (and not denied). */
        ALLOWLIST("allowlist");

        /**
         * Returned by configName(); parse matches its own literal tokens and aliases, not this
         * field.
         */
        private final String configName;

        Mode(String configName) {
            this.configName = configName;
        }

        /** The canonical config token for this mode. */
        public String configName() {
            return configName;
        }

        /** Parse a configured token, tolerating casing and simple aliases; blank defaults to {@link #DENYLIST}. */
        public static Mode parse(String value) {
            if (value == null || value.isBlank()) return DENYLIST;
            // Example: " Whitelist " trims and lower-cases to "whitelist", giving ALLOWLIST; an
            // unknown token throws, quoting the untrimmed value.
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "denylist", "blacklist", "deny" -> DENYLIST;
                case "allowlist", "whitelist", "allow" -> ALLOWLIST;
                default -> throw new IllegalArgumentException("items.give.policy.mode must be denylist or "
                        + "allowlist, got '" + value + "'");
            };
        }
    }

    /**
     * The spawn decision: permitted, or refused with a human-readable reason and the rule
     * or required permission node that caused the refusal.
     */
    public record Decision(boolean allowed, String reason, String matchedRule) {

        /** Spawn permitted. */
        public static Decision permit() {
            // Uses empty strings rather than null, so callers can print reason and rule directly.
            return new Decision(true, "", "");
        }

        /** Spawn refused, citing the (possibly empty) matched rule. */
        public static Decision refuse(String reason, String matchedRule) {
            // A null matched rule becomes "" so that Decision fields are never null.
            return new Decision(false, Objects.requireNonNull(reason, "reason"),
                    matchedRule == null ? "" : matchedRule);
        }
    }

    /**
     * One parsed item rule: a provider scope plus an id glob. Specificity orders matching
     * so the most specific rule wins.
     *
     * @param raw the rule as configured (for diagnostics)
     * @param provider the provider scope — a registered name or {@code *}
     * @param idPattern the id glob (lower-cased for the minecraft, allium and craftengine providers)
     * @param tier coarse specificity: 3 exact key, 2 id glob, 1 provider
     *             wildcard, 0 global wildcard
     * @param literalChars non-{@code *} characters (intra-tier tie-breaker)
     */
    public record Rule(String raw, String provider, String idPattern, int tier, int literalChars) {

        /** Parse one rule token. */
        public static Rule parse(String value) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("items.give.policy rule must not be blank");
            }
            String body = value.trim();
            // Both spellings collapse to the same raw "*:*" with tier 0 and score 0.
            if (body.equals("*") || body.equals("*:*")) {
                return new Rule("*:*", "*", "*", 0, 0);
            }
            int colon = body.indexOf(':');
            String provider;
            String idPattern;
            if (colon < 0) {
                // Bare id: the implicit minecraft namespace.
                provider = "minecraft";
                // Example: "Diamond_Sword" becomes minecraft:diamond_sword, tier 3, with 13
                // literal characters.
                idPattern = body.toLowerCase(Locale.ROOT);
            } else if (colon == 0 || colon == body.length() - 1) {
                throw new IllegalArgumentException("malformed items.give.policy rule '" + value + "'");
            } else {
                provider = body.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                idPattern = body.substring(colon + 1).trim();
                if (provider.equals("ci") || provider.equals("custom")) {
                    throw new IllegalArgumentException("legacy prefix '" + provider + ":' is retired in "
                            + "items.give.policy; use 'allium:" + idPattern + "'");
                }
                if (provider.equals("ce")) provider = "craftengine";
                // Ids of these three providers compare case-insensitively; other providers keep
                // their case, e.g. "oraxen:Ruby_*" keeps "Ruby_*".
                if (provider.equals("minecraft") || provider.equals("allium")
                        || provider.equals("craftengine")) {
                    idPattern = idPattern.toLowerCase(Locale.ROOT);
                }
            }
            // Also rejects "oraxen: " (id trimmed empty) and "a::b" (id ":b").
            if (provider.isEmpty() || idPattern.isEmpty()
                    || idPattern.startsWith(":") || idPattern.endsWith(":")) {
                throw new IllegalArgumentException("malformed items.give.policy rule '" + value + "'");
            }
            int tier;
            // A wildcard provider with a specific id ranks as tier 2, so "*:stone" is weaker than
            // an exact "minecraft:stone".
            if (provider.equals("*")) tier = idPattern.equals("*") ? 0 : 2;
            else tier = idPattern.equals("*") ? 1 : (idPattern.indexOf('*') >= 0 ? 2 : 3);
            int literal = 0;
            // Example: "ruby*" has 4 literal characters, so within tier 2 it outranks "r*" with 1.
            for (int i = 0; i < idPattern.length(); i++) if (idPattern.charAt(i) != '*') literal++;
            // raw holds the normalized form, e.g. "minecraft:diamond_sword" for "Diamond_Sword";
            // refusal messages show this form.
            return new Rule(provider + ":" + idPattern, provider, idPattern, tier, literal);
        }

        /** {@code true} when {@code key} is within this rule's scope. */
        public boolean matches(ProviderKey key) {
            // The provider must match exactly; rule providers are stored lower-case.
            if (!provider.equals("*") && !provider.equals(key.provider())) return false;
            // The glob is case-sensitive, so case-insensitivity relies on the lower-casing done at
            // parse time for the three named providers.
            return idPattern.equals("*") || globMatches(idPattern, key.id());
        }

        /** Specificity rank: tier dominates literal length, so any exact/narrower rule
         *  outranks any broader one regardless of how many characters the id consumes. */
        private int rankScore() {
            // Example: exact "minecraft:stone" scores 30005 and glob "minecraft:stone*" scores
            // 20005. Tiers stay separate while a pattern has fewer than 10,000 literal characters.
            return tier * 10_000 + literalChars;
        }
    }

    /**
     * One shared instance, returned by allowAll.
     */
    private static final GiveItemPolicy ALLOW_ALL =
            new GiveItemPolicy(Mode.DENYLIST, List.of(), List.of(), false);

    private final Mode mode;
    private final List<Rule> deny;
    private final List<Rule> allow;
    private final boolean permissionBasedSpawn;

    /**
     * @param mode the list mode
     * @param denyEntries the deny rule tokens from config
     * @param allowEntries the allow rule tokens from config
     * @param permissionBasedSpawn when {@code true}, spawning additionally requires the
     *                             matching {@link #PERMISSION_ITEM_PREFIX} node
     */
    public GiveItemPolicy(Mode mode, List<String> denyEntries, List<String> allowEntries,
                          boolean permissionBasedSpawn) {
        this.mode = Objects.requireNonNull(mode, "mode");
        // Compilation keeps config order, which bestMatch relies on to break ties.
        this.deny = compile(denyEntries);
        this.allow = compile(allowEntries);
        this.permissionBasedSpawn = permissionBasedSpawn;
    }

    /** A fully permissive policy. */
    public static GiveItemPolicy allowAll() {
        return ALLOW_ALL;
    }

    /** The list mode. */
    public Mode mode() {
        return mode;
    }

    /** The compiled deny rules. */
    public List<Rule> denyRules() {
        return deny;
    }

    /** The compiled allow rules. */
    public List<Rule> allowRules() {
        return allow;
    }

    /** {@code true} when spawning also requires the matching permission node. */
    public boolean permissionBasedSpawn() {
        return permissionBasedSpawn;
    }

    /** {@code true} when the policy permits everything (DENYLIST, empty deny, no permissions). */
    public boolean isDefaultPermissive() {
        // In DENYLIST mode allow rules only override deny matches, so without deny rules they
        // cannot change the result.
        return mode == Mode.DENYLIST && deny.isEmpty() && !permissionBasedSpawn;
    }

    /**
     * Evaluate the spawn gate for a resolved item.
     *
     * @param key the resolved canonical key
     * @param bypass {@code true} when the actor holds {@link #PERMISSION_BYPASS}
     * @param hasPermission permission check for the actor (only consulted in
     *                      permission-based-spawn mode)
     */
    public Decision evaluate(ProviderKey key, boolean bypass, Predicate<String> hasPermission) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(hasPermission, "hasPermission");
        // Bypass skips both the rule lists and the permission nodes.
        if (bypass) return Decision.permit();

        // Both lists are searched in either mode, since each mode weighs one result against the
        // other.
        Rule denied = bestMatch(deny, key);
        Rule allowed = bestMatch(allow, key);
        if (mode == Mode.DENYLIST) {
            // Ties favour deny. Example: deny "*" (score 0) against allow "oraxen:ruby" (30004)
            // permits oraxen:ruby, but deny and allow of the same exact key refuse it.
            if (denied != null && (allowed == null || denied.rankScore() >= allowed.rankScore())) {
                return Decision.refuse("blocked by deny rule '" + denied.raw() + "'", denied.raw());
            }
        } else if (allowed == null
                || (denied != null && denied.rankScore() >= allowed.rankScore())) {
            // Without any allow match, the refusal cites the marker "mode:allowlist" instead of a
            // rule.
            if (allowed == null) return Decision.refuse("not permitted by allowlist", "mode:allowlist");
            return Decision.refuse("blocked by deny rule '" + denied.raw() + "'", denied.raw());
        }

        // Reached only after the list checks pass; holding any one node in the chain is enough.
        if (permissionBasedSpawn) {
            List<String> nodes = requiredPermissionNodes(key);
            for (String node : nodes) {
                if (hasPermission.test(node)) return Decision.permit();
            }
            // The refusal cites the most specific node. The list always has at least three
            // entries, so nodes.get(0) exists.
            return Decision.refuse("requires permission " + nodes.get(0), nodes.get(0));
        }
        return Decision.permit();
    }

    /**
     * The most-specific-first chain of spawn permission nodes for a resolved item: the
     * prefix plus {@code provider.id} (lower-cased, {@code ':'} written as {@code '.'}),
     * for the {@code minecraft} provider also the un-namespaced {@code id}, for an id with
     * a {@code ':'} namespace {@code provider.namespace.*}, then {@code provider.*} and the
     * global {@code allium.give.item.*}.
     */
    public static List<String> requiredPermissionNodes(ProviderKey key) {
        Objects.requireNonNull(key, "key");
        String provider = key.provider().toLowerCase(Locale.ROOT);
        // Writing ':' as '.' keeps namespaced ids inside the dotted permission hierarchy.
        String id = key.id().toLowerCase(Locale.ROOT).replace(':', '.');
        List<String> nodes = new ArrayList<>();
        // Example: allium with id "pack:Sword" gives allium.give.item.allium.pack.sword, then
        // allium.give.item.allium.pack.*, allium.give.item.allium.*, allium.give.item.*.
        nodes.add(PERMISSION_ITEM_PREFIX + provider + "." + id);
        if ("minecraft".equals(provider)) {
            // Vanilla grants keep the readable un-namespaced spelling alongside the canonical one.
            nodes.add(PERMISSION_ITEM_PREFIX + id);
        }
        // Uses the original id, and a colon at index 0 adds no namespace node.
        int colon = key.id().indexOf(':');
        if (colon > 0) {
            nodes.add(PERMISSION_ITEM_PREFIX + provider + "."
                    + key.id().substring(0, colon).toLowerCase(Locale.ROOT) + ".*");
        }
        nodes.add(PERMISSION_ITEM_PREFIX + provider + ".*");
        nodes.add(PERMISSION_ITEM_PREFIX + "*");
        return List.copyOf(nodes);
    }

    private static List<Rule> compile(List<String> entries) {
        // Null or empty input yields an empty immutable list.
        if (entries == null || entries.isEmpty()) return List.of();
        List<Rule> rules = new ArrayList<>(entries.size());
        // The first malformed entry throws, so a policy is never built from a partial rule list.
        for (String entry : entries) rules.add(Rule.parse(entry));
        return List.copyOf(rules);
    }

    /** The most specific rule in {@code rules} matching {@code key}, or {@code null}.
     *  Ties in specificity resolve to the first-configured rule (strict {@code >}). */
    private static Rule bestMatch(List<Rule> rules, ProviderKey key) {
        Rule best = null;
        for (Rule rule : rules) {
            // Strict > keeps the earlier rule on equal scores.
            if (rule.matches(key) && (best == null || rule.rankScore() > best.rankScore())) {
                best = rule;
            }
        }
        return best;
    }

    /** Iterative glob match; {@code *} matches any run of characters, everything else is
     *  literal. Only the last star is revisited, so there is no recursive backtracking. */
    static boolean globMatches(String pattern, String value) {
        // p and v are the pattern and value positions; star is the last '*' seen, and mark is the
        // value position where that star's current match ends.
        int p = 0;
        int v = 0;
        int star = -1;
        int mark = 0;
        while (v < value.length()) {
            // The literal comparison comes first, so a '*' in the value matches a '*' in the
            // pattern as an ordinary character.
            if (p < pattern.length() && pattern.charAt(p) == value.charAt(v)) {
                p++;
                v++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // The star first matches nothing; later mismatches widen it one character at a
                // time.
                star = p++;
                mark = v;
            } else if (star >= 0) {
                // Backtracks: the last star absorbs one more value character, and matching resumes
                // just after the star.
                p = star + 1;
                v = ++mark;
            } else {
                // A mismatch with no earlier star cannot be recovered.
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') p++;
        // Trailing stars were consumed above, so "*" matches "". Trace "a*c" against "abc": 'a'
        // matches, the star is recorded, 'b' mismatches, so the star absorbs 'b', then 'c' matches
        // and p reaches 3, giving true.
        return p == pattern.length();
    }
}
