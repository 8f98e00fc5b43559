/*
 * Reads a fell-tree tool's configuration into an immutable FellTreeParameters. Family names are
 * normalised, checked against TreeFamily.ALL and deduplicated in order. Each invalid entry is
 * reported through the reader without stopping the rest of the parse. Numeric settings are read
 * with a default and bounds, and the string choices for break mode and sneak are reduced to what
 * FellTreeBehavior queries. It also declares the single use permission and the message keys the
 * behaviour sends.
 */
package codes.castled.allium.tool.felltree;

import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The fell-tree behaviour as a {@link ToolBehaviorType} plugin: the felling
 * parameters schema, parsed and validated up front so the behaviour
 * queries immutable snapshots only. The {@code too-large}/{@code busy}/
 * {@code stopped-axe} messages map to {@code tool.lazy-axe.*} keys.
 */
public final class FellTreeBehaviorType implements ToolBehaviorType<FellTreeParameters> {

    /**
     * Also the first key FellTreeBehavior tries when picking a destination tool for legacy
     * adoption.
     */
    public static final String ID = "allium:fell_tree";

    public static final String PERMISSION_USE = "use";
    public static final String MSG_TOO_LARGE = "too-large";
    public static final String MSG_BUSY = "busy";
    public static final String MSG_STOPPED = "stopped-axe";

    /** Families felled when none are configured. */
    public static final List<String> DEFAULT_FAMILIES = List.of("overworld_logs", "mangrove", "cherry", "pale_oak");

    private static final Map<String, PermissionDefault> PERMISSIONS =
            Map.of(PERMISSION_USE, PermissionDefault.EVERYONE);

    /**
     * Built once; ordered by the too-large, busy, stopped sequence.
     */
    private static final Map<String, String> MESSAGES = messages();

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
        return Map.of();
    }

    @Override
    public FellTreeParameters parse(ConfigReader reader, ToolEnvironment environment) {
        // families — names of known tree families, deduplicated in order.
        List<String> wanted = reader.stringList("families", DEFAULT_FAMILIES);
        List<TreeFamily> families = new ArrayList<>();
        for (int i = 0; i < wanted.size(); i++) {
            // Example: " Pale-Oak " becomes "pale_oak" before lookup, so case, spacing and hyphens
            // do not matter.
            String name = wanted.get(i).trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_');
            Optional<TreeFamily> family = TreeFamily.of(name);
            if (family.isEmpty()) {
                // Reports the error under the entry's index and its original spelling, listing the
                // known family names sorted.
                reader.error(
                        "families[" + i + "]",
                        "'" + wanted.get(i) + "' is not a tree family; known: "
                                + String.join(
                                        ", ", TreeFamily.ALL.keySet().stream().sorted().toList()));
            } else if (!families.contains(family.get())) {
                families.add(family.get());
            }
        }
        // Only an empty configured list triggers this error; a list whose entries all fail reports
        // each entry separately instead.
        if (wanted.isEmpty()) {
            reader.error("families", "must name at least one tree family");
        }
        boolean stripped = reader.bool("stripped", true);

        ConfigReader search = reader.section("search");
        // Integer settings are read as key, default, lower bound, upper bound; for example
        // max-blocks defaults to 256 within 1 to 2048.
        int maxBlocks = search.integer("max-blocks", 256, 1, 2048);
        int maxRadius = search.integer("max-radius", 8, 1, 32);
        int maxHeight = search.integer("max-height", 48, 1, 256);
        int minLeaves = search.integer("min-natural-leaves", 4, 1, 64);

        ConfigReader breaking = reader.section("breaking");
        int blocksPerTick = breaking.integer("blocks-per-tick", 6, 1, 64);
        // Only two modes are allowed; the string is reduced to the breakAsPlayer flag when the
        // parameters are built.
        String mode = breaking.choice("mode", "break-as-player", List.of("break-as-player", "direct"));
        boolean stopBeforeBreak = breaking.bool("stop-before-break", true);

        // Passed on as the raw string; fellsWhileSneaking interprets it against the player's sneak
        // state.
        String sneak = reader.choice("sneak", "disables", List.of("disables", "required", "ignored"));
        // Capped at 3,600,000 milliseconds, which is one hour; 0 disables the cooldown gate
        // entirely.
        long cooldown = reader.whole("cooldown-millis", 0L, 0L, 3_600_000L);

        boolean importLegacy = reader.section("legacy").bool("import", true);

        return new FellTreeParameters(
                families,
                stripped,
                maxBlocks,
                maxRadius,
                maxHeight,
                minLeaves,
                blocksPerTick,
                mode.equals("break-as-player"),
                stopBeforeBreak,
                sneak,
                cooldown,
                importLegacy);
    }

    private static Map<String, String> messages() {
        Map<String, String> messages = new LinkedHashMap<>();
        for (String key : List.of(MSG_TOO_LARGE, MSG_BUSY, MSG_STOPPED)) {
            // Example: "busy" maps to "tool.lazy-axe.busy".
            messages.put(key, "tool.lazy-axe." + key);
        }
        return Collections.unmodifiableMap(messages);
    }
}
