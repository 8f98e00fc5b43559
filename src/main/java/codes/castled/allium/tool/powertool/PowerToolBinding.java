/*
 * Holds one trigger's settings on a power tool and gives event handlers match checks for hand,
 * sneak, fishing state and world. The compact constructor normalizes every value: blank strings
 * become null, hand and sneak fall back to main and any, lists become unmodifiable copies, fishing
 * states become canonical names, and cooldowns are clamped at zero. Every with-method builds a new
 * record through that same constructor, so edits made later are normalized just as parsed values
 * are. The instance itself never changes.
 */
package codes.castled.allium.tool.powertool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One trigger's configured behavior on a power tool.
 *
 * @param requirePermission a node the player must hold to run the binding,
 *     or null for none
 * @param cancelInteraction whether the vanilla interaction should be
 *     cancelled
 * @param hand {@code main}, {@code off}, or {@code both}
 * @param sneak {@code any}, {@code require}, or {@code disallow}
 * @param worlds empty means every world
 * @param fishing the fishing states this binding answers, or empty for all
 *     of them
 * @param cooldownMillis trigger-level cooldown, scoped by
 *     {@code cooldownScope}; 0 means no cooldown
 * @param cooldownId explicit cooldown identity, or null
 * @param cooldownMessage message shown on cooldown, or null for the default
 * @param visualCooldown whether to show a visual item cooldown
 * @param consumeUse whether a run consumes a use
 * @param actions the ordered action pipeline
 */
public record PowerToolBinding(
        PowerToolTrigger trigger,
        @Nullable String requirePermission,
        boolean cancelInteraction,
        String hand,
        String sneak,
        List<String> worlds,
        List<String> fishing,
        long cooldownMillis,
        PowerToolCooldownScope cooldownScope,
        @Nullable String cooldownId,
        @Nullable String cooldownMessage,
        boolean visualCooldown,
        boolean consumeUse,
        List<PowerToolAction> actions
) {

    /**
     * Hand modes compared in matchesHand.
     */
    public static final String HAND_MAIN = "main";
    public static final String HAND_OFF = "off";
    public static final String HAND_BOTH = "both";

    /**
     * Sneak modes checked in matchesSneak.
     */
    public static final String SNEAK_ANY = "any";
    public static final String SNEAK_REQUIRE = "require";
    public static final String SNEAK_DISALLOW = "disallow";

    /** The canonical fishing states a fishing binding may answer. */
    public static final List<String> FISH_STATES = List.of(
            "cast", "bite",
            "lured", "caught-fish",
            "caught-entity", "in-ground",
            "failed", "reel-in");

    /**
     * The trigger is the only required argument; every other value gets a default. Hand and sneak
     * are lowercased but not checked against the constants, so an unknown mode is stored as given.
     */
    public PowerToolBinding {
        Objects.requireNonNull(trigger, "trigger");
        requirePermission = requirePermission == null || requirePermission.isBlank() ? null : requirePermission;
        hand = hand == null || hand.isBlank() ? HAND_MAIN : hand.trim().toLowerCase(Locale.ROOT);
        sneak = sneak == null || sneak.isBlank() ? SNEAK_ANY : sneak.trim().toLowerCase(Locale.ROOT);
        // List.copyOf throws NullPointerException on a null element, so neither worlds nor actions
        // can hold nulls.
        worlds = worlds == null ? List.of() : List.copyOf(worlds);
        // Example: [throw, cast, nope] becomes [cast]. Unknown names are dropped and aliases that
        // land on the same state are merged.
        fishing = fishing == null ? List.of() : fishing.stream()
                .map(PowerToolBinding::fishState)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // A negative cooldown is stored as 0, which hasCooldown treats as no cooldown.
        cooldownMillis = Math.max(0L, cooldownMillis);
        cooldownScope = cooldownScope == null ? PowerToolCooldownScope.PLAYER : cooldownScope;
        cooldownId = cooldownId == null || cooldownId.isBlank() ? null : cooldownId;
        cooldownMessage = cooldownMessage == null || cooldownMessage.isBlank() ? null : cooldownMessage;
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    /** A binding with default settings and no actions. */
    public static PowerToolBinding empty(PowerToolTrigger trigger) {
        // Takes cancel-interaction from the trigger's default and keeps consumeUse true; the rest
        // are the constructor's defaults.
        return new PowerToolBinding(trigger, null, trigger.defaultCancelInteraction(), HAND_MAIN, SNEAK_ANY,
                List.of(), List.of(), 0L, PowerToolCooldownScope.PLAYER, null, null, false, true, List.of());
    }

    public boolean hasPermission() {
        // The constructor has already turned blank into null, so this is true exactly when a node
        // is set.
        return requirePermission != null && !requirePermission.isBlank();
    }

    public boolean hasCooldown() {
        return cooldownMillis > 0L;
    }

    /** Whether this binding answers the hand the event came from. */
    public boolean matchesHand(String eventHand) {
        // both accepts any event hand, even null. Otherwise the match ignores case, and a null
        // event hand fails.
        return HAND_BOTH.equals(hand) || hand.equalsIgnoreCase(eventHand);
    }

    /** Whether this binding answers the player's sneak state. */
    public boolean matchesSneak(boolean sneaking) {
        // Any value other than require or disallow, including an unknown mode, acts like any.
        return switch (sneak) {
            case SNEAK_REQUIRE -> sneaking;
            case SNEAK_DISALLOW -> !sneaking;
            default -> true;
        };
    }

    /** Whether a fishing event state passes the filter (empty means every state). */
    public boolean matchesFishing(@Nullable String eventState) {
        if (fishing.isEmpty()) {
            return true;
        }
        // The event state goes through the same alias mapping as the stored states. A null or
        // unknown state fails whenever a filter is set.
        String canonical = fishState(eventState);
        return canonical != null && fishing.contains(canonical);
    }

    /** Maps the config spellings onto the canonical fishing state names, or null if unknown. */
    @Nullable
    public static String fishState(@Nullable String state) {
        if (state == null || state.isBlank()) {
            return null;
        }
        // Underscores become hyphens first, so CAUGHT_FISH and caught-fish both map to
        // caught-fish.
        return switch (state.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "cast", "throw", "fishing" -> "cast";
            case "bite" -> "bite";
            case "lured", "lure" -> "lured";
            case "caught-fish", "caught", "catch" -> "caught-fish";
            case "caught-entity", "hooked", "hook", "hook-entity", "entity" -> "caught-entity";
            case "in-ground", "ground", "block" -> "in-ground";
            case "failed", "failed-attempt", "fail", "miss" -> "failed";
            case "reel-in", "reel", "retract" -> "reel-in";
            default -> null;
        };
    }

    /** Whether the binding fires in this world. */
    public boolean matchesWorld(String world) {
        // World names match without regard to case; an empty list accepts every world.
        if (worlds.isEmpty()) {
            return true;
        }
        for (String entry : worlds) {
            if (entry.equalsIgnoreCase(world)) {
                return true;
            }
        }
        return false;
    }

    // Copies of this binding with one part changed.

    public PowerToolBinding withActionAdded(PowerToolAction action) {
        // Each edit copies into a mutable list and then goes through withActions, whose
        // constructor makes it unmodifiable again.
        List<PowerToolAction> next = new ArrayList<>(actions);
        next.add(Objects.requireNonNull(action, "action"));
        return withActions(next);
    }

    public PowerToolBinding withActionReplaced(int index, PowerToolAction action) {
        List<PowerToolAction> next = new ArrayList<>(actions);
        // An index outside the list throws IndexOutOfBoundsException; the same holds for
        // withActionRemoved.
        next.set(index, Objects.requireNonNull(action, "action"));
        return withActions(next);
    }

    public PowerToolBinding withActionRemoved(int index) {
        List<PowerToolAction> next = new ArrayList<>(actions);
        next.remove(index);
        return withActions(next);
    }

    public PowerToolBinding withActions(List<PowerToolAction> next) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, next);
    }

    /**
     * Replaces the cooldown length, scope, id and visual flag together, and keeps the cooldown
     * message.
     */
    public PowerToolBinding withCooldown(long millis, PowerToolCooldownScope scope, @Nullable String id, boolean visual) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, fishing,
                millis, scope, id, cooldownMessage, visual, consumeUse, actions);
    }

    public PowerToolBinding withPermission(@Nullable String permission) {
        return new PowerToolBinding(trigger, permission, cancelInteraction, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    public PowerToolBinding withCancelInteraction(boolean cancel) {
        return new PowerToolBinding(trigger, requirePermission, cancel, hand, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    public PowerToolBinding withSneak(String mode) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, mode, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    public PowerToolBinding withHand(String mode) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, mode, sneak, worlds, fishing,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    public PowerToolBinding withFishing(List<String> states) {
        return new PowerToolBinding(trigger, requirePermission, cancelInteraction, hand, sneak, worlds, states,
                cooldownMillis, cooldownScope, cooldownId, cooldownMessage, visualCooldown, consumeUse, actions);
    }

    @Nullable
    public String requirePermission() {
        return requirePermission;
    }

    @Nullable
    public String cooldownId() {
        return cooldownId;
    }

    @Nullable
    public String cooldownMessage() {
        return cooldownMessage;
    }
}
