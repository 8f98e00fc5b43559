/*
 * Lists the actions that can fire a power tool, each with a canonical id, alternative spellings
 * and whether the interaction is cancelled by default. parse maps free text to a constant by
 * comparing a normalized form against ids and aliases. canonicalIds returns the ids in declaration
 * order.
 */
package codes.castled.allium.tool.powertool;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum PowerToolTrigger {
    LEFT("left", false, "l", "lmb", "left-click", "left_click"),
    RIGHT("right", true, "r", "rmb", "right-click", "right_click"),
    SHIFT_LEFT("shift-left", false, "sl", "shift_left", "shift-lmb", "shift_lmb"),
    SHIFT_RIGHT("shift-right", true, "sr", "shift_right", "shift-rmb", "shift_rmb"),
    SWAP("swap", false, "f", "swap-hands", "swap_hands"),
    DROP("drop", true, "q", "drop-item", "drop_item"),
    ON_BREAK("on-break", false, "on_break", "break", "block-break", "block_break"),
    ON_INTERACT_ENTITY("on-interact-entity", true,
            "on_interact_entity", "interact-entity", "interact_entity",
            "entity-interact", "right-entity", "right_entity"),
    ON_HIT("on-hit", false, "on_hit", "hit", "attack", "damage-entity", "damage_entity"),
    ON_CONSUME("on-consume", false, "on_consume", "consume", "eat"),
    ON_FISH("on-fish", false, "on_fish", "fish", "fishing", "rod");

    private final String id;
    /**
     * True for RIGHT, SHIFT_RIGHT, DROP and ON_INTERACT_ENTITY, false for the rest.
     */
    private final boolean defaultCancel;
    private final List<String> aliases;

    PowerToolTrigger(String id, boolean defaultCancel, String... aliases) {
        this.id = id;
        this.defaultCancel = defaultCancel;
        this.aliases = List.of(aliases);
    }

    public String id() {
        return this.id;
    }

    public boolean defaultCancelInteraction() {
        return this.defaultCancel;
    }

    public List<String> aliases() {
        return this.aliases;
    }

    @Nullable
    public static PowerToolTrigger parse(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Trimming, lowercasing and turning underscores into hyphens lets "Right_Click" become
        // "right-click", which matches an alias of RIGHT.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // Constants are tried in declaration order and the first id or alias match wins; unknown
        // text falls through to null.
        for (PowerToolTrigger trigger : values()) {
            if (trigger.id.equals(normalized)) {
                return trigger;
            }
            for (String alias : trigger.aliases) {
                // Aliases get the same underscore conversion, so an alias and its underscore twin
                // match identical input.
                if (alias.replace('_', '-').equals(normalized)) {
                    return trigger;
                }
            }
        }
        return null;
    }

    public static List<String> canonicalIds() {
        return Arrays.stream(values()).map(PowerToolTrigger::id).toList();
    }
}
