/*
 * Decides for each equipment slot whether a disarmed mob's item drops, and maps the drop-rule
 * config strings to the two rules.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Locale;
import java.util.Optional;

/**
 * Which gear a disarm yields: everything, or whatever the per-slot drop chance keeps.
 */
public enum DisarmDropRule {

    /** Drop every slot regardless of the per-slot chance. */
    ALWAYS("always"),

    /** Apply each slot's drop chance independently. */
    SLOT_CHANCE("slot-chance");

    /**
     * The exact lower-case, hyphenated string that fromConfig compares against.
     */
    private final String configName;

    DisarmDropRule(String configName) {
        this.configName = configName;
    }

    /** The value the {@code drop-rule} option accepts. */
    public String configName() {
        return this.configName;
    }

    /**
     * Whether one slot's item falls.
     *
     * @param chance the configured chance; consulted only under {@link #SLOT_CHANCE}.
     * @param forced whether the slot is forced to drop.
     * @param roll   the roll compared against the chance.
     */
    public boolean drops(float chance, boolean forced, float roll) {
        // ALWAYS or a forced slot drops without consulting the chance; the expression
        // short-circuits before DropChanceRule is called.
        return this == ALWAYS || forced || DropChanceRule.drops(chance, roll);
    }

    /** Parses a config value, case-insensitively and with {@code _} read as {@code -}. */
    public static Optional<DisarmDropRule> fromConfig(String raw) {
        // A null value gives empty rather than throwing.
        if (raw == null) {
            return Optional.empty();
        }
        // Normalises before matching, so " Slot_Chance " becomes slot-chance and yields
        // SLOT_CHANCE. Anything unmatched gives empty.
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (DisarmDropRule rule : values()) {
            if (rule.configName.equals(key)) {
                return Optional.of(rule);
            }
        }
        return Optional.empty();
    }
}
