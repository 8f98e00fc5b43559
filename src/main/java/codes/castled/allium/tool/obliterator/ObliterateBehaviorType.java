/*
 * Declares the phantom-obliterator behaviour type: a fixed id, the permission, message, sound and
 * particle slots with their built-in defaults, and a parser that turns a tool's config into an
 * immutable ObliterateParameters. The slot maps are built once when the class is initialised and
 * are shared by every instance, each as an unmodifiable map that keeps insertion order. parse
 * reads the charge rules first because the appearance variants are sized by the parsed maximum
 * charge count. Each bad entity-type entry is reported through the reader's error method and then
 * skipped, and the remaining entries are still read.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.tool.charge.ChargeSettings;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.DisarmTargetPolicy;
import codes.castled.allium.tool.disarmer.DisarmerRules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The built-in {@code phantom-obliterator} spec: charge rules, charge-variant appearances, a
 * range, an entity-type allow-list, and the two classes of protected mob.
 */
public final class ObliterateBehaviorType implements ToolBehaviorType<ObliterateParameters> {

    /**
     * ObliterateTool's constructor compares this against a definition's behaviour and rejects any
     * definition that binds a different id.
     */
    public static final String ID = "allium:obliterate_phantoms";

    /**
     * Permission slot names, resolved per tool through the definition; permissions() gives use to
     * everyone and bypass to operators by default.
     */
    public static final String PERMISSION_USE = "use";
    public static final String PERMISSION_BYPASS = "bypass";

    /**
     * Message slot names; messages() maps no-permission to the shared error key and every other
     * slot to a tool-specific key built from the slot name.
     */
    public static final String MSG_NO_PERMISSION = "no-permission";
    public static final String MSG_OBLITERATED = "obliterated";
    public static final String MSG_OBLITERATED_BYPASS = "obliterated-bypass";
    public static final String MSG_NOTHING_IN_RANGE = "nothing-in-range";
    public static final String MSG_PROTECTED = "protected";
    public static final String MSG_LAST_CHARGE = "last-charge";
    public static final String MSG_BROKE = "broke";
    public static final String MSG_BROKEN = "broken";
    public static final String MSG_RECHARGING = "recharging";
    public static final String MSG_SINGLE_ITEM = "single-item";
    public static final String MSG_UPDATE_FAILED = "update-failed";

    /**
     * Sound slot names; recharging is also a message slot name, but the two live in separate maps
     * so they do not collide.
     */
    public static final String SOUND_OBLITERATE = "obliterate";
    public static final String SOUND_RECHARGING = "recharging";

    /** Particles shown at each target. */
    public static final String PARTICLES_TARGET = "target";
    /** Particles shown at the user. */
    public static final String PARTICLES_USER = "user";

    /** The shipped charge budget, and the shipped recharge period. */
    public static final int DEFAULT_MAX_CHARGES = 3;
    /**
     * Passed with the charge budget to ChargeSettings.rules as that reader's defaults.
     */
    public static final long DEFAULT_RECHARGE_SECONDS = 120;

    /** The shipped target range. */
    public static final double DEFAULT_RADIUS = 64.0D;
    /**
     * Default cap on targets per use; the config may set any value from 1 to 256.
     */
    public static final int DEFAULT_MAX_TARGETS = 64;

    /**
     * Built once and returned unchanged by the slot accessors, so callers all see the same
     * unmodifiable maps.
     */
    private static final Map<String, PermissionDefault> PERMISSIONS = permissions();
    private static final Map<String, String> MESSAGES = messages();
    private static final Map<String, ToolSound> SOUNDS = sounds();
    private static final Map<String, List<String>> PARTICLES = particles();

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
        return SOUNDS;
    }

    @Override
    public Map<String, List<String>> particleSlots() {
        return PARTICLES;
    }

    @Override
    public ObliterateParameters parse(ConfigReader config, ToolEnvironment environment) {
        // Parsed before anything else because rules.maxCharges() is needed when the appearance
        // variants are read at the end.
        DisarmerRules rules = ChargeSettings.rules(
                config, DEFAULT_MAX_CHARGES, DEFAULT_RECHARGE_SECONDS);

        ConfigReader targets = config.section("targets");
        // Default 64, with 1 and 128 passed to the reader as the lower and upper bounds.
        double radius = targets.decimal("radius", DEFAULT_RADIUS, 1.0D, 128.0D);
        // A LinkedHashSet keeps config order and keeps one copy of any type that appears twice
        // after normalisation.
        Set<String> entityTypes = new LinkedHashSet<>();
        // An absent key yields the single entry "phantom".
        List<String> typeKeys = targets.stringList("entity-types", List.of("phantom"));
        for (int i = 0; i < typeKeys.size(); i++) {
            String type = DisarmTargetPolicy.normalizeType(typeKeys.get(i));
            // A null from normalizeType and an id the environment does not recognise produce the
            // same error.
            if (type == null || !environment.isEntityType(type)) {
                // The error path carries the list index, so the third entry is reported under
                // entity-types[2].
                targets.error("entity-types[" + i + "]",
                        "'" + typeKeys.get(i) + "' is not an entity type");
                continue;
            }
            // Players are never valid targets.
            if (type.equals("minecraft:player")) {
                targets.error("entity-types[" + i + "]", "players can never be targets");
                continue;
            }
            entityTypes.add(type);
        }
        // Tests the raw list, not the accepted set: a list whose entries were all rejected gets
        // only the per-entry errors, and this error appears only when the list itself is empty.
        if (typeKeys.isEmpty()) {
            targets.error("entity-types", "must name at least one entity type");
        }
        boolean requireUnnamed = targets.bool("require-unnamed", true);
        boolean excludeNpcs = targets.bool("exclude-npcs", true);
        // Default 64, bounded to 1 through 256.
        int maxTargets = targets.integer("max-targets", DEFAULT_MAX_TARGETS, 1, 256);
        // Only "attributed" makes the kill attributed; "silent" turns attributedKill off.
        String kill = config.choice("kill", "attributed", List.of("attributed", "silent"));

        ConfigReader timing = config.section("timing");
        // Default 200 ms, up to 10 seconds; ObliterateTool hands this to its ClickGuard.
        long clickGuardMillis = timing.whole("click-guard-millis", 200L, 0L, 10_000L);
        // Default one second, up to one hour (3,600,000 ms); ObliterateTool.admitStatus compares
        // against it.
        long statusCooldownMillis = timing.whole("status-cooldown-millis", 1_000L, 0L, 3_600_000L);
        boolean importLegacy = config.section("legacy").bool("import", true);

        // The appearance section is read with rules.maxCharges(), which is why the rules were
        // parsed first.
        return new ObliterateParameters(rules,
                ChargeSettings.variants(config.section("appearance"), rules.maxCharges()), radius,
                entityTypes, requireUnnamed, excludeNpcs, maxTargets,
                kill.equals("attributed"), clickGuardMillis, statusCooldownMillis, importLegacy);
    }

    private static Map<String, PermissionDefault> permissions() {
        Map<String, PermissionDefault> slots = new LinkedHashMap<>();
        slots.put(PERMISSION_USE, PermissionDefault.EVERYONE);
        slots.put(PERMISSION_BYPASS, PermissionDefault.OPERATORS);
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, String> messages() {
        Map<String, String> slots = new LinkedHashMap<>();
        slots.put(MSG_NO_PERMISSION, "error.no-permission");
        for (String slot : List.of(MSG_OBLITERATED, MSG_OBLITERATED_BYPASS, MSG_NOTHING_IN_RANGE,
                MSG_PROTECTED, MSG_LAST_CHARGE, MSG_BROKE, MSG_BROKEN, MSG_RECHARGING,
                MSG_SINGLE_ITEM, MSG_UPDATE_FAILED)) {
            // For example, the broke slot maps to "tool.phantom-obliterator.broke".
            slots.put(slot, "tool.phantom-obliterator." + slot);
        }
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, ToolSound> sounds() {
        Map<String, ToolSound> slots = new LinkedHashMap<>();
        slots.put(SOUND_OBLITERATE,
                new ToolSound("minecraft:entity.evoker.cast_spell", 1.0F, 0.65F));
        slots.put(SOUND_RECHARGING,
                new ToolSound("minecraft:block.note_block.bass", 0.6F, 0.6F));
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, List<String>> particles() {
        Map<String, List<String>> slots = new LinkedHashMap<>();
        // Target particles are keyed by PARTICLES_TARGET and user particles by PARTICLES_USER; a
        // tool's definition returns the configured list for each.
        slots.put(PARTICLES_TARGET, List.of("soul_fire_flame", "reverse_portal"));
        slots.put(PARTICLES_USER, List.of("enchant"));
        return Collections.unmodifiableMap(slots);
    }
}
