/*
 * Holds one delegation's state as returned by a backend, and for players as rewritten by
 * CreativeAccess.resolve. It turns that state into the given-or-not answer and the tooltip line
 * shown for it.
 */
package codes.castled.allium.creative.manage;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a single delegation, as two questions with different answers:
 *
 * <ul>
 *     <li>{@link #set} — is the node written on this holder, under no context? This is what
 *         granting and revoking edit.</li>
 *     <li>{@link #effective} — can they actually do it, wherever that came from?</li>
 * </ul>
 *
 * @param set       the value written directly on the holder, or {@code null} if none or unknown
 * @param effective whether the check passes, or {@code null} if unknown
 * @param setKnown  whether the backend can tell what is written directly on the holder
 * @param source    where {@code effective} came from
 */
public record FlagValue(@Nullable Boolean set, @Nullable Boolean effective, boolean setKnown, String source) {

    /** Whether the flag counts as given on this holder. */
    public boolean givenHere() {
        // Under LuckPerms, a flag only inherited (set null, setKnown true) counts as not given
        // here even when effective is true. Under Vault, setKnown is false, so an effective true
        // counts as given.
        return setKnown ? Boolean.TRUE.equals(set) : Boolean.TRUE.equals(effective);
    }

    /** A line for the tooltip: whether it is allowed, and where that came from. */
    public String describeEffective() {
        // For example, effective true with source "inherited" gives "&aallowed &7(inherited)".
        // Vault's empty source adds no bracket.
        String effect = effective == null ? "&7unknown" : effective ? "&aallowed" : "&cnot allowed";
        return source.isEmpty() ? effect : effect + " &7(" + source + ")";
    }
}
