/*
 * Describes the disarm behavior to the tool definition system: fixed tables of permission, message
 * and sound slots with their defaults, and a parse step that turns a definition's config into
 * DisarmParameters. Parsing reads charges, recharge and appearance variants through
 * ChargeSettings, then the targets, disarm and timing sections. Each option falls back to a
 * constant default and is bounded to a range. The slot tables are built once in static fields and
 * shared by every call.
 */
package codes.castled.allium.tool.disarmer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.charge.ChargeSettings;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code allium:disarm} behavior: a charged tool that disarms mobs in range. Declares
 * the behavior's permission, message and sound slots and parses its configuration.
 */
public final class DisarmBehaviorType implements ToolBehaviorType<DisarmParameters> {

    /** The registry id a definition binds to. */
    public static final String ID = "allium:disarm";

    /** Permission that lets a player use the disarmer at all. */
    public static final String PERMISSION_USE = "use";

    /** Permission for bypass uses. */
    public static final String PERMISSION_BYPASS = "bypass";

    /** Message slot: the player lacks {@link #PERMISSION_USE}. */
    public static final String MSG_NO_PERMISSION = "no-permission";

    /** Message slot: a normal disarm. */
    public static final String MSG_DISARMED = "disarmed";

    /** Message slot: a bypass disarm. */
    public static final String MSG_DISARMED_BYPASS = "disarmed-bypass";

    /** Message slot: a disarm that spent the last charge. */
    public static final String MSG_LAST_CHARGE = "last-charge";

    /** Message slot: a disarm whose roll broke the disarmer. */
    public static final String MSG_BROKE = "broke";

    /** Message slot: a use of a disarmer that is already broken. */
    public static final String MSG_BROKEN = "broken";

    /** Message slot: a disarm attempt with no charges left to spend. */
    public static final String MSG_RECHARGING = "recharging";

    /** Message slot: the status readout. */
    public static final String MSG_STATUS = "status";

    /** Message slot: the status readout for a bypass user. */
    public static final String MSG_STATUS_BYPASS = "status-bypass";

    /** Message slot: the target is a player. */
    public static final String MSG_PLAYER_TARGET = "player-target";

    /** Message slot: the target is excluded. */
    public static final String MSG_EXCLUDED = "excluded";

    /** Message slot: the target is out of range. */
    public static final String MSG_TOO_FAR = "too-far";

    /** Message slot: the target is protected. */
    public static final String MSG_PROTECTED = "protected";

    /** Message slot: the target is protected, with a reason. */
    public static final String MSG_PROTECTED_REASON = "protected-reason";

    /** Message slot: a stack of more than one where a single item is required. */
    public static final String MSG_SINGLE_ITEM = "single-item";

    /** Message slot: updating the item failed. */
    public static final String MSG_UPDATE_FAILED = "update-failed";

    /** Sound slot: a successful disarm. */
    public static final String SOUND_DISARM = "disarm";

    /** Default charge count. */
    public static final int DEFAULT_MAX_CHARGES = DisarmerRules.LEGACY.maxCharges();

    /** Default recharge window, in seconds. */
    public static final long DEFAULT_RECHARGE_SECONDS = DisarmerRules.LEGACY.rechargeMillis() / 1000L;

    /** Default target radius, in blocks. */
    public static final double DEFAULT_RADIUS = 6.0D;

    /** Default pickup block, in seconds. */
    public static final long DEFAULT_PICKUP_BLOCK_SECONDS = 120L;

    /** Default duplicate-click window, in milliseconds. */
    public static final long DEFAULT_CLICK_GUARD_MILLIS = 200L;

    /** Default status cooldown, in milliseconds. */
    public static final long DEFAULT_STATUS_COOLDOWN_MILLIS = 1_000L;

    /** Default sound for a successful disarm. */
    public static final ToolSound DEFAULT_DISARM_SOUND =
            new ToolSound("minecraft:item.shield.break", 1.0F, 1.2F);

    /**
     * This is the upper bound accepted for pickup-block-seconds. Even after parse multiplies the
     * largest value by 1000, it still fits easily in a long.
     */
    private static final long MAX_SECONDS = 31_536_000L;

    /**
     * Built through ordered, so use is listed before bypass. Use defaults to everyone and bypass
     * to operators.
     */
    private static final Map<String, PermissionDefault> PERMISSIONS =
            ordered(PERMISSION_USE, PermissionDefault.EVERYONE,
                    PERMISSION_BYPASS, PermissionDefault.OPERATORS);

    private static final Map<String, String> MESSAGES = messages();

    /**
     * Map.of is immutable, so callers cannot change the single sound slot.
     */
    private static final Map<String, ToolSound> SOUNDS =
            Map.of(SOUND_DISARM, DEFAULT_DISARM_SOUND);

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Map<String, PermissionDefault> permissionSlots() {
        // Returns the shared unmodifiable table, not a fresh map.
        return PERMISSIONS;
    }

    @Override
    public Map<String, String> messageSlots() {
        return MESSAGES;
    }

    @Override
    public Map<String, ToolSound> soundSlots() {
        return SOUNDS;
    }

    /**
     * Reads each section with a default and a range, so a missing option yields the constant
     * above. The appearance variants are sized by the parsed maximum charge count, so they must be
     * read after the rules.
     */
    @Override
    public DisarmParameters parse(ConfigReader config, ToolEnvironment environment) {
        // Charges and recharge are read by the shared charge settings.
        DisarmerRules rules = ChargeSettings.rules(config, DEFAULT_MAX_CHARGES,
                DEFAULT_RECHARGE_SECONDS);

        ConfigReader targets = config.section("targets");
        // The radius is bounded to 0 through 64 blocks; when absent, it is 6.
        double radius = targets.decimal("radius", DEFAULT_RADIUS, 0.0D, 64.0D);
        // Starts from the built-in exclusions, in a mutable copy because the configured list may
        // replace them.
        List<String> excluded = new ArrayList<>(DisarmTargetPolicy.DEFAULT_EXCLUDED_TYPES);
        if (targets.has("excluded-mobs")) {
            // Setting excluded-mobs replaces the defaults rather than adding to them, so an empty
            // list excludes nothing.
            excluded.clear();
            List<String> raw = targets.stringList("excluded-mobs", List.of());
            for (int i = 0; i < raw.size(); i++) {
                // Each entry is normalised first, so zombie becomes minecraft:zombie before the
                // environment checks it.
                String type = DisarmTargetPolicy.normalizeType(raw.get(i));
                if (type == null || !environment.isEntityType(type)) {
                    // A blank or unknown entry is reported against its index, for example
                    // excluded-mobs[2], and left out of the list. Parsing continues with the
                    // remaining entries.
                    targets.error("excluded-mobs[" + i + "]",
                            "'" + raw.get(i) + "' is not an entity type");
                } else {
                    excluded.add(type);
                }
            }
        }
        // NPCs are excluded unless this option turns the exclusion off.
        boolean excludeNpcs = targets.bool("exclude-npcs", true);

        ConfigReader disarm = config.section("disarm");
        // The choice is limited to always and slot-chance. If fromConfig still finds no match,
        // slot-chance is used.
        DisarmDropRule drop = DisarmDropRule.fromConfig(disarm.choice("drop-rule",
                DisarmDropRule.SLOT_CHANCE.configName(), List.of("always", "slot-chance")))
                .orElse(DisarmDropRule.SLOT_CHANCE);
        long pickupSeconds = disarm.whole("pickup-block-seconds",
                DEFAULT_PICKUP_BLOCK_SECONDS, 0L, MAX_SECONDS);

        ConfigReader timing = config.section("timing");
        // The click guard is bounded to 0 through 10 000 ms, where 0 turns the guard off. The
        // status cooldown may run up to 3 600 000 ms.
        long clickGuardMillis = timing.whole("click-guard-millis",
                DEFAULT_CLICK_GUARD_MILLIS, 0L, 10_000L);
        long statusCooldownMillis = timing.whole("status-cooldown-millis",
                DEFAULT_STATUS_COOLDOWN_MILLIS, 0L, 3_600_000L);

        List<Map<Integer, ProviderKey>> variants =
                ChargeSettings.variants(config.section("appearance"), rules.maxCharges());

        // The pickup block is passed in milliseconds, so the default of 120 seconds becomes 120
        // 000.
        return new DisarmParameters(rules, variants, radius,
                new DisarmTargetPolicy(excluded, excludeNpcs), drop,
                pickupSeconds * 1000L, clickGuardMillis, statusCooldownMillis);
    }

    /**
     * Builds the message slot table. No-permission points at a shared error key, and every other
     * slot points at tool.mob-disarmer plus its slot name; for example, too-far maps to
     * tool.mob-disarmer.too-far.
     */
    private static Map<String, String> messages() {
        // LinkedHashMap keeps the slots in declaration order for callers that iterate them.
        Map<String, String> slots = new LinkedHashMap<>();
        slots.put(MSG_NO_PERMISSION, "error.no-permission");
        for (String slot : List.of(MSG_DISARMED, MSG_DISARMED_BYPASS, MSG_LAST_CHARGE,
                MSG_BROKE, MSG_BROKEN, MSG_RECHARGING, MSG_STATUS, MSG_STATUS_BYPASS,
                MSG_PLAYER_TARGET, MSG_EXCLUDED, MSG_TOO_FAR, MSG_PROTECTED,
                MSG_PROTECTED_REASON, MSG_SINGLE_ITEM, MSG_UPDATE_FAILED)) {
            slots.put(slot, "tool.mob-disarmer." + slot);
        }
        // Wrapped as unmodifiable so the static table cannot be altered through messageSlots.
        return Collections.unmodifiableMap(slots);
    }

    /**
     * Builds a two-entry map that keeps insertion order, which Map.of does not guarantee.
     */
    private static Map<String, PermissionDefault> ordered(String firstName,
            PermissionDefault first, String secondName, PermissionDefault second) {
        Map<String, PermissionDefault> slots = new LinkedHashMap<>();
        slots.put(firstName, first);
        slots.put(secondName, second);
        return Collections.unmodifiableMap(slots);
    }
}
