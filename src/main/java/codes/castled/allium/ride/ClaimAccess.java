/*
 * Defines what dismount bans need from a claim provider. check decides whether a dismounter may
 * ban a rider and in which claim, isInside tests a player against a claim id, and ban applies the
 * ban. A Check carries either an allowed claim id or a Refusal with an optional detail; its
 * factories never set both.
 */
package codes.castled.allium.ride;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Bridge to a claim provider for dismount bans.
 */
public interface ClaimAccess {

    /**
     * Verifies one ban request.
     *
     * @param dismounter the dismounting player
     * @param rider      the mount rider
     * @return the claim to ban in, or the reason nothing happens
     */
    Check check(Player dismounter, Player rider);

    /**
     * Whether {@code player} stands in the claim with the given id.
     *
     * @param player  the player to check
     * @param claimId the claim's id
     * @return {@code true} when the player is inside that claim
     */
    boolean isInside(Player player, String claimId);

    /**
     * Bans {@code target} from the claim via the claim provider.
     *
     * @param claimId the claim to ban in
     * @param target  the player to ban
     * @param sender  attributed as the ban author
     * @return {@code true} when the ban succeeded
     */
    boolean ban(String claimId, Player target, CommandSender sender);

    /** Why {@link #check} refused. */
    enum Refusal {
        UNAVAILABLE,
        NOT_IN_CLAIM,
        NO_CLAIM_ID,
        NOT_MANAGER,
        TRUSTED,
        ALREADY_BANNED
    }

    /**
     * A verdict from {@link #check}: either the claim to ban in, or the reason
     * nothing happens, with an optional detail.
     */
    record Check(@Nullable String claimId, @Nullable Refusal refusal, @Nullable String detail) {

        /**
         * Leaves refusal null, which is what makes allowed() true.
         */
        public static Check allowed(String claimId) {
            return new Check(claimId, null, null);
        }

        public static Check denied(Refusal refusal) {
            return new Check(null, refusal, null);
        }

        /**
         * Works like the one-argument form but also keeps a detail for the refusal.
         */
        public static Check denied(Refusal refusal, String detail) {
            return new Check(null, refusal, detail);
        }

        /** Whether the ban may land. */
        public boolean allowed() {
            // Decided by refusal alone, so a Check built directly with both fields null counts as
            // allowed even though it has no claim id.
            return this.refusal == null;
        }

        /** The claim to ban in, when {@link #allowed()}. */
        public @Nullable String claimId() {
            return this.claimId;
        }

        /** Why nothing happens, when not {@link #allowed()}. */
        public @Nullable Refusal refusal() {
            return this.refusal;
        }

        /** Extra detail for a refusal, else {@code null}. */
        public @Nullable String detail() {
            return this.detail;
        }
    }
}
