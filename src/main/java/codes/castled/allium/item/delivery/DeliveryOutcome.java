/*
 * Carries the result of one delivery as a status plus counts: how many items were asked for,
 * handed over, dropped on the ground and left undelivered, along with any warnings collected on
 * the way. The delivery engine builds it, and callers read it to give feedback.
 */
package codes.castled.allium.item.delivery;

import java.util.List;
import java.util.Objects;

/**
 * What the engine actually got into the player's inventory, so the caller never has to
 * reverse-engineer "did it work, and how much".
 */
public record DeliveryOutcome(Status status, int requested, int given, int dropped,
                              int leftover, List<String> warnings) {

    public enum Status {
        /** Everything handed over. */
        DELIVERED,
        /** Everything handed over, but a degraded path ran — e.g. a skull fell back untextured. */
        DEGRADED,
        /** Some items did not fit and were left as leftover. */
        PARTIAL,
        /** The batch did not fit and the policy refused it; nothing was touched. */
        REFUSED_FULL,
        /** {@link codes.castled.allium.item.delivery.SkullFallback#REFUSE} ran and refused. */
        REFUSED_UNRESOLVED,
        /** The target was offline or could not be reached. */
        TARGET_OFFLINE,
        /** An {@link ItemGiveEvent} was cancelled. */
        CANCELLED_BY_EVENT,
        /** An unexpected error escaped delivery. */
        FAILED
    }

    public DeliveryOutcome {
        Objects.requireNonNull(status, "status");
        // Copying makes the warnings list unmodifiable and detached from the caller's list;
        // List.copyOf also throws on a null list or a null element.
        warnings = List.copyOf(warnings);
    }

    /** An outcome in which nothing was delivered. */
    public static DeliveryOutcome nothing(Status status, int requested, List<String> warnings) {
        return new DeliveryOutcome(status, requested, 0, 0, requested, warnings);
    }
}
