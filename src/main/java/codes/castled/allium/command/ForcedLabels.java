/*
 * Turns configuration values into the list of unprefixed labels to hold, and maps a label back to
 * the Allium command that declares it. labels normalises the configured list, or the defaults, and
 * then applies the retired switches. owner searches command names first and aliases second.
 * Neither method touches server state, and both accept null inputs.
 */
package codes.castled.allium.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves which unprefixed labels Allium answers to.
 *
 * <p>Pure, so none of it needs a server. The three retired booleans still win over the list on
 * their own commands.
 */
public final class ForcedLabels {

    /**
     * Same key as CoreLabelClaim.OPTION.
     */
    public static final String OPTION = "force-register-commands";

    /** The defaults, lower-cased and without a leading {@code /}. */
    public static final List<String> DEFAULTS = Collections.unmodifiableList(
            Arrays.asList("core", "god", "heal", "pt", "restore"));

    /** Retired switch to the label it governed. */
    public static final Map<String, String> OLD_SWITCHES;

    static {
        // The linked map keeps the switches in declaration order, which is also the order install
        // checks and records them.
        Map<String, String> switches = new LinkedHashMap<>();
        switches.put("force-register-core-command", "core");
        switches.put("force-register-god-command", "god");
        switches.put("force-register-heal-command", "heal");
        OLD_SWITCHES = Collections.unmodifiableMap(switches);
    }

    private ForcedLabels() {}

    /**
     * The labels to hold. Empty means hold none.
     *
     * <p>Entries are trimmed, lower-cased and stripped of leading {@code /}; duplicates after that
     * are dropped. A null list means the defaults.
     *
     * @param oldSwitches the retired booleans, keyed by their config path. Absent keys mean the
     *     switch was never written; an explicit false removes that switch's label.
     */
    public static List<String> labels(List<String> configured, Map<String, Boolean> oldSwitches) {
        List<String> labels = new ArrayList<>();

        // Example: ["/Core", " core ", "", "god"] normalises to [core, god]; the blank entry and
        // the repeat are dropped, and null entries are skipped.
        for (String raw : configured == null ? DEFAULTS : configured) {
            if (raw == null) continue;
            String lowered = raw.trim().toLowerCase(Locale.ROOT);
            while (lowered.startsWith("/")) lowered = lowered.substring(1);
            if (!lowered.isEmpty() && !labels.contains(lowered)) labels.add(lowered);
        }

        if (oldSwitches != null) {
            for (Map.Entry<String, Boolean> entry : oldSwitches.entrySet()) {
                // Keys outside OLD_SWITCHES are ignored. A true value never adds its label back,
                // so with the list above and force-register-god-command set to false the result is
                // [core].
                String label = OLD_SWITCHES.get(entry.getKey());
                if (label == null) continue;
                // Only an explicit false removes.
                if (Boolean.FALSE.equals(entry.getValue())) labels.remove(label);
            }
        }
        return labels;
    }

    /**
     * The top-level command a label belongs to: the entry itself, or the entry one of whose aliases
     * matches, compared case-insensitively. Null when Allium owns nothing by that name.
     */
    public static String owner(Map<String, Map<String, Object>> commands, String label) {
        if (commands == null) return null;

        // All names are scanned before any alias, so a command named like the label beats another
        // command that lists it as an alias. The declared key is returned in its own casing.
        for (String name : commands.keySet()) {
            if (name.equalsIgnoreCase(label)) return name;
        }

        for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            // aliases may be a list or a single value; a single value is compared by its string
            // form.
            if (aliases instanceof Iterable<?>) {
                for (Object alias : (Iterable<?>) aliases) {
                    if (alias != null && label.equalsIgnoreCase(alias.toString())) return entry.getKey();
                }
            } else if (aliases != null && label.equalsIgnoreCase(aliases.toString())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
