/*
 * Turns a tool's config section into PowerToolParameters. The result has three parts: the optional
 * uses block, the click guard from timing, and one binding per trigger key under bindings, each
 * binding holding an ordered action list. parseParameters calls parseBinding for each trigger,
 * which calls parseAction for each list entry; both use parseDurationField for cooldowns and
 * delays. A bad value is passed to ConfigReader.error, and parsing then carries on with a default
 * or skips the entry, so one pass gathers every problem. Each action map gets its own reader,
 * whose errors are copied back onto the binding reader under an actions[i] key.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The power tool concept's behavior type.
 *
 * <p>Shape:
 * <pre>
 * type: allium:powertool
 * uses:          # omit the whole section for unlimited use
 *   max: 100             # -1 unlimited, 0 invalid, or 1..10000
 *   consume-on-empty: false
 *   recharge-seconds: 0
 *   require-single-item: true
 *   bypassable: false
 * timing:
 *   click-guard-millis: 100
 * bindings:
 *   left-click:
 *     cancel-interaction: true
 *     require-permission: allium.tool.run.bomb
 *     hand: both             # main | off | both
 *     sneak: any             # any | require | disallow
 *     worlds: [arena]        # empty = every world
 *     fishing: [bite]        # fishing trigger only
 *     cooldown: 5s
 *     cooldown-scope: player
 *     visual-cooldown: true
 *     actions:
 *       - type: command
 *         value: say hi
 *         as: player
 *         delay: 2s
 *         required: false
 * </pre>
 *
 * <p>Problems are reported through the reader instead of stopping at the
 * first bad entry.
 */
public final class PowerToolBehaviorType implements ToolBehaviorType<PowerToolParameters> {

    public static final String ID = "allium:powertool";
    public static final String INLINE_BEHAVIOR_ID = "allium:powertool_inline";

    /**
     * Permission slot keys; PERMISSIONS gives each one its default holder.
     */
    public static final String PERM_USE = "use";
    public static final String PERM_BYPASS = "bypass";

    /**
     * Message slot keys; MESSAGES maps each one to a message key.
     */
    public static final String MSG_NO_PERMISSION = "no-permission";
    public static final String MSG_COOLDOWN = "cooldown";
    public static final String MSG_NO_USES = "no-uses";
    public static final String MSG_RECHARGING = "recharging";
    public static final String MSG_SINGLE_ITEM = "single-item";

    /** Lowercase action ids, optionally namespaced with a colon. */
    private static final Pattern ACTION_TYPE = Pattern.compile("^[a-z0-9_:-]{1,64}$");
    /**
     * Applied to the trimmed, lowercased node: the first character must be a letter or digit, and
     * the whole node is at most 128 characters.
     */
    private static final Pattern PERM_NODE = Pattern.compile("^[a-z0-9][a-z0-9_.-]{0,127}$");

    private static final Map<String, PermissionDefault> PERMISSIONS;
    private static final Map<String, String> MESSAGES;

    static {
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
        // insertion order here is not kept.
        Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
        permissions.put(PERM_USE, PermissionDefault.EVERYONE);
        permissions.put(PERM_BYPASS, PermissionDefault.OPERATORS);
        PERMISSIONS = Map.copyOf(permissions);

        Map<String, String> messages = new LinkedHashMap<>();
        messages.put(MSG_NO_PERMISSION, "error.no-permission");
        messages.put(MSG_COOLDOWN, "tool.powertool.cooldown");
        messages.put(MSG_NO_USES, "tool.powertool.no-uses");
        messages.put(MSG_RECHARGING, "tool.powertool.recharging");
        messages.put(MSG_SINGLE_ITEM, "tool.powertool.single-item");
        MESSAGES = Map.copyOf(messages);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Map<String, PermissionDefault> permissionSlots() {
        return PERMISSIONS;
    }

    @Override
    public Map<String, String> messageSlots() {
        return MESSAGES;
    }

    @Override
    public Map<String, ToolSound> soundSlots() {
        // Power tools have no fixed sound slots; sounds come from `sound` actions.
        return Map.of();
    }

    @Override
    public PowerToolParameters parse(ConfigReader section, ToolEnvironment environment) {
        return parseParameters(section);
    }

    /** Parses the power tool block out of a reader positioned on the tool. */
    public static PowerToolParameters parseParameters(ConfigReader tool) {
        // With no uses section the tool stays UNLIMITED and none of the use settings below are
        // read.
        PowerToolUses uses = PowerToolUses.UNLIMITED;
        if (tool.has("uses")) {
            ConfigReader usesSection = tool.section("uses");
            // The allowed range is -1 to 10000, so 0 passes the reader's own range check and needs
            // the separate error below.
            int max = usesSection.integer("max", -1, -1, 10000);
            if (max == 0) {
                usesSection.error("max", "must be -1 (unlimited) or between 1 and 10000 (got 0)");
            }
            boolean consumeOnEmpty = usesSection.bool("consume-on-empty", false);
            int rechargeSeconds = usesSection.integer("recharge-seconds", 0, 0, 86400);
            // Defaults to true only for a finite charge that does not consume the item.
            boolean requireSingle = usesSection.bool("require-single-item", max > 0 && !consumeOnEmpty);
            // When absent, bypassable defaults to true here.
            boolean bypassable = usesSection.bool("bypassable", true);
            uses = new PowerToolUses(max, consumeOnEmpty, rechargeSeconds, requireSingle, bypassable);
        }

        // Default is 100 ms and the configured range is 0 to 10000 ms.
        long clickGuardMillis = 100L;
        if (tool.has("timing")) {
            ConfigReader timing = tool.section("timing");
            clickGuardMillis = timing.whole("click-guard-millis", 100L, 0L, 10000L);
        }

        // LinkedHashMap keeps bindings in the order their trigger keys appear in the config.
        Map<PowerToolTrigger, PowerToolBinding> bindings = new LinkedHashMap<>();
        if (tool.has("bindings")) {
            ConfigReader section = tool.section("bindings");
            // An unknown trigger key is reported with the list of canonical ids and then skipped;
            // the other keys are still parsed.
            for (String key : section.keys()) {
                PowerToolTrigger trigger = PowerToolTrigger.parse(key);
                if (trigger == null) {
                    section.error(key, "unknown trigger '" + key + "'; expected one of "
                            + String.join(", ", PowerToolTrigger.canonicalIds()));
                    continue;
                }
                PowerToolBinding binding = parseBinding(trigger, section.section(key));
                // parseBinding has already reported why no action survived, so the binding is
                // dropped here with no second error.
                if (binding == null || binding.actions().isEmpty()) {
                    // A binding without actions is dropped.
                    continue;
                }
                // Two keys that parse to the same trigger keep the first one. This check runs
                // after the empty-actions check, so a duplicate key with no actions is dropped
                // without a duplicate error.
                if (bindings.containsKey(trigger)) {
                    section.error(key, "duplicate trigger binding '" + trigger.id() + "'");
                    continue;
                }
                bindings.put(trigger, binding);
            }
        }

        return new PowerToolParameters(uses, clickGuardMillis, bindings);
    }

    /**
     * Reports problems on the binding's reader but still returns a binding built from the values
     * that could be read. Values with errors either fall back to their defaults or are left out of
     * their lists.
     */
    private static PowerToolBinding parseBinding(PowerToolTrigger trigger, ConfigReader reader) {
        String permission = reader.string("require-permission", null);
        // Blank nodes skip the check; the record constructor turns them into null. The error
        // quotes the node as written, while the node that gets stored is trimmed and lowercased.
        if (permission != null && !permission.isBlank()
                && !PERM_NODE.matcher(permission.trim().toLowerCase(Locale.ROOT)).matches()) {
            reader.error("require-permission", "'" + permission + "' is not a valid permission node");
        }

        // The trigger supplies the default, so the default differs from one trigger to another.
        boolean cancelInteraction = reader.bool("cancel-interaction", trigger.defaultCancelInteraction());
        String hand = reader.choice("hand", PowerToolBinding.HAND_MAIN,
                List.of(PowerToolBinding.HAND_MAIN, PowerToolBinding.HAND_OFF, PowerToolBinding.HAND_BOTH));
        String sneak = reader.choice("sneak", PowerToolBinding.SNEAK_ANY,
                List.of(PowerToolBinding.SNEAK_ANY, PowerToolBinding.SNEAK_REQUIRE, PowerToolBinding.SNEAK_DISALLOW));
        List<String> worlds = reader.stringList("worlds", List.of());

        List<String> fishing = new ArrayList<>();
        // Each unknown state gets its own error. Valid states are kept as written, and the
        // PowerToolBinding constructor maps them to canonical names and removes duplicates.
        for (String state : reader.stringList("fishing", List.of())) {
            if (PowerToolBinding.fishState(state) == null) {
                reader.error("fishing", "unknown fishing state '" + state + "'; expected "
                        + String.join(", ", PowerToolBinding.FISH_STATES));
            } else {
                fishing.add(state);
            }
        }
        // The states are still stored after this error; only the ON_FISH trigger is meant to use
        // them.
        if (!fishing.isEmpty() && trigger != PowerToolTrigger.ON_FISH) {
            reader.error("fishing", "only applies to the " + PowerToolTrigger.ON_FISH.id() + " trigger");
        }

        long cooldown = parseDurationField(reader, "cooldown", 0);
        // Should parse return null, the constructor call below falls back to PLAYER.
        PowerToolCooldownScope scope = PowerToolCooldownScope.parse(reader.choice("cooldown-scope",
                PowerToolCooldownScope.PLAYER.id(), List.of("player", "item", "global")));
        String cooldownId = reader.string("cooldown-id", null);
        String cooldownMessage = reader.string("cooldown-message", null);
        boolean visualCooldown = reader.bool("visual-cooldown", false);
        boolean consumeUse = reader.bool("consume-use", true);

        List<PowerToolAction> actions = new ArrayList<>();
        // The three branches below treat the actions key differently. A missing or null key, or an
        // empty list, is an error. A list is read entry by entry. Any other type is an error.
        Object rawActions = reader.raw("actions").orElse(null);
        if (rawActions == null) {
            reader.error("actions", "is required and must contain at least one action");
        } else if (rawActions instanceof List<?> list) {
            if (list.isEmpty()) {
                reader.error("actions", "must contain at least one action");
            }
            for (int i = 0; i < list.size(); i++) {
                // Entries that are not maps, such as a bare string, are reported by index and
                // skipped.
                if (!(list.get(i) instanceof Map<?, ?> map)) {
                    reader.error("actions[" + i + "]", "must be a section of action settings");
                    continue;
                }
                @SuppressWarnings("unchecked")
                ConfigReader actionReader = ConfigReader.of((Map<String, Object>) map);
                PowerToolAction action = parseAction(actionReader);
                // rejectUnknown runs after parseAction, so its errors are collected in the loop
                // below together with the parse errors.
                actionReader.rejectUnknown();
                for (String error : actionReader.errors()) {
                    reader.error("actions[" + i + "]", error);
                }
                // parseAction returns null only when the type is missing or invalid, so an action
                // with other errors is still added.
                if (action != null) {
                    actions.add(action);
                }
            }
        } else {
            reader.error("actions", "must be a list of action maps");
        }

        return new PowerToolBinding(trigger, permission == null ? null : permission.trim().toLowerCase(Locale.ROOT),
                cancelInteraction, hand, sneak, worlds, fishing, cooldown,
                scope == null ? PowerToolCooldownScope.PLAYER : scope, cooldownId, cooldownMessage,
                visualCooldown, consumeUse, actions);
    }

    /**
     * Shorthand: an entry with only command: say hi becomes type command with value say hi. Only a
     * missing or invalid type makes this return null; every other problem is reported and the
     * action is still built.
     */
    private static PowerToolAction parseAction(ConfigReader reader) {
        String command = reader.has("command") ? reader.string("command", null) : null;
        String type = reader.has("type") ? reader.string("type", null) : (command != null ? "command" : null);
        if (type == null || type.isBlank()) {
            reader.error("type", "is required (or provide 'command')");
            return null;
        }
        String normalizedType = PowerToolAction.normalizeType(type);
        if (!ACTION_TYPE.matcher(normalizedType).matches()) {
            reader.error("type", "'" + type + "' is not a valid action type");
            return null;
        }

        // An explicit value wins over the command field. Without one, command also fills the value
        // when a type is given.
        String value = reader.has("value") ? reader.string("value", null) : command;
        // The console type always runs as console, whatever as says; for it, as also defaults to
        // console. Other types default to player. Example: type command with as: console gives
        // true.
        boolean runAsConsole = "console".equals(reader.choice("as",
                "console".equals(normalizedType) ? "console" : "player",
                List.of("player", "console"))) || "console".equals(normalizedType);

        // Built-in actions with a fixed payload must have a value.
        if (("command".equals(normalizedType)
                || "console".equals(normalizedType)
                || "message".equals(normalizedType)
                || "actionbar".equals(normalizedType)
                || "sound".equals(normalizedType)
                || "particle".equals(normalizedType)
                || "potion".equals(normalizedType)
                || "grant".equals(normalizedType))
                && (value == null || value.isBlank())) {
            reader.error("value", "is required for action type '" + normalizedType + "'");
        }
        // Grant values must be permission nodes or weight:node pairs.
        if ("grant".equals(normalizedType) && value != null && !value.isBlank()) {
            // Only the first bad entry is reported, not every one.
            String bad = PowerToolGrants.firstInvalid(value);
            if (bad != null) {
                reader.error("value", "'" + bad + "' is not a permission node or weight:node");
            }
        }

        long cooldown = parseDurationField(reader, "cooldown", 0);
        PowerToolCooldownScope cooldownScope = PowerToolCooldownScope.parse(reader.choice("cooldown-scope",
                PowerToolCooldownScope.PLAYER.id(), List.of("player", "item", "global")));
        String cooldownId = reader.string("cooldown-id", null);

        long delayMillis = parseDurationField(reader, "delay", 0);
        // The delay is held in ticks; PowerToolDurations does the conversion from milliseconds.
        long delayTicks = PowerToolDurations.millisToTicks(delayMillis);

        String actionPermission = reader.string("require-permission", null);
        // Same node check as the binding-level require-permission, and the node is stored the same
        // way, trimmed and lowercased.
        if (actionPermission != null && !actionPermission.isBlank()
                && !PERM_NODE.matcher(actionPermission.trim().toLowerCase(Locale.ROOT)).matches()) {
            reader.error("require-permission", "'" + actionPermission + "' is not a valid permission node");
        }

        boolean required = reader.bool("required", false);
        // The action is still built after this error, with both required and its delay kept.
        if (required && delayMillis > 0) {
            reader.error("required", "a required action cannot have a delay: whether it worked is only known afterwards");
        }

        // Extra action parameters, copied with string keys; null keys and values are skipped.
        Map<String, Object> params = new LinkedHashMap<>();
        if (reader.has("params")) {
            // A params key holding null adds nothing and raises no error.
            Object rawParams = reader.raw("params").orElse(null);
            if (rawParams instanceof Map<?, ?> map) {
                map.forEach((key, paramValue) -> {
                    if (key != null && paramValue != null) {
                        params.put(String.valueOf(key), paramValue);
                    }
                });
            } else if (rawParams != null) {
                reader.error("params", "must be a section of action parameters");
            }
        }

        if ("block_replace".equals(normalizedType)) {
            // Only block_replace has its params checked; other types keep theirs unchecked.
            validateBlockReplaceParams(reader, params);
        }

        return new PowerToolAction(normalizedType, value, runAsConsole, cooldown,
                cooldownScope == null ? PowerToolCooldownScope.PLAYER : cooldownScope, cooldownId, delayTicks,
                actionPermission == null ? null : actionPermission.trim().toLowerCase(Locale.ROOT), params, required);
    }

    /**
     * Reads a duration in milliseconds, either as a plain number or as a
     * string such as {@code 5s}; falls back to the default when the field is
     * absent or invalid.
     */
    private static long parseDurationField(ConfigReader reader, String key, long fallback) {
        if (!reader.has(key)) {
            return fallback;
        }
        Object raw = reader.raw(key).orElse(null);
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            // longValue truncates fractions, so 1.9 becomes 1 ms.
            long millis = number.longValue();
            if (millis < 0) {
                reader.error(key, "must be >= 0 (got " + millis + ")");
                return fallback;
            }
            return millis;
        }
        if (raw instanceof String text) {
            try {
                return PowerToolDurations.parseMillis(text);
            } catch (IllegalArgumentException e) {
                // The parser's exception message becomes the config error text.
                reader.error(key, e.getMessage());
                return fallback;
            }
        }
        // Reached for any other type, such as a boolean or a list.
        reader.error(key, "must be a duration like 5s, 500ms, 20t, or milliseconds");
        return fallback;
    }

    /**
     * The values are checked, trimmed and lowercased, but never written back, so params keep their
     * original spelling. A missing key is never an error.
     */
    private static void validateBlockReplaceParams(ConfigReader reader, Map<String, Object> params) {
        Object source = params.get("source");
        if (source != null) {
            String value = String.valueOf(source).trim().toLowerCase(Locale.ROOT);
            if (!List.of("hotbar", "inventory", "offhand", "list").contains(value)) {
                reader.error("params.source", "must be one of hotbar, inventory, offhand, list (got '" + source + "')");
            }
        }
        Object selection = params.get("selection");
        if (selection != null) {
            String value = String.valueOf(selection).trim().toLowerCase(Locale.ROOT);
            // The accepted set includes order, although the error text names only three choices.
            if (!List.of("random", "sequential", "cycle", "order").contains(value)) {
                reader.error("params.selection", "must be one of random, sequential, cycle (got '" + selection + "')");
            }
        }
        Object dropOld = params.get("drop-old");
        if (dropOld != null) {
            // A Boolean is compared as true or false; any other value is trimmed and lowercased
            // before the comparison.
            String value = dropOld instanceof Boolean ? String.valueOf(dropOld)
                    : String.valueOf(dropOld).trim().toLowerCase(Locale.ROOT);
            if (!List.of("none", "inventory", "natural", "true", "false").contains(value)) {
                reader.error("params.drop-old", "must be one of none, inventory, natural, true, false (got '" + dropOld + "')");
            }
        }
    }
}
