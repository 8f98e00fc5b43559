/*
 * Names where an argument's tab completions come from. The renderer and the completion context
 * map each constant to a live lookup; the literal list that travels with a SuggestionSpec means
 * something only for LITERAL_LIST and GAMEMODES (the values offered) and KNOWN_OR_ONLINE_PLAYERS
 * (the permissions that reveal known offline names).
 */
package codes.castled.allium.command.spec;

/** The kinds of tab-completion source an argument can draw on. */
public enum SuggestionSource {
    /** Offers nothing. */
    NONE,
    /** Online players the sender can see. */
    ONLINE_PLAYERS,
    /** Every name in the player name index, online or not. */
    KNOWN_PLAYERS,
    /** Known names for senders holding one of the listed permissions, visible online players otherwise. */
    KNOWN_OR_ONLINE_PLAYERS,
    /** Ids of the sender's mail that can be claimed. */
    MAIL_CLAIM_IDS,
    /** Ids of the sender's mail that can be deleted. */
    MAIL_DELETE_IDS,
    /** Kits the sender may use. */
    KIT_NAMES,
    /** Every defined kit, for administration. */
    ALL_KIT_NAMES,
    /** The game modes in the literal list, each filtered by its own permission. */
    GAMEMODES,
    /** The fixed values in the literal list. */
    LITERAL_LIST,
    /** Defined jails. */
    JAIL_NAMES,
    /** Server warps. */
    WARP_NAMES,
    /** The sender's homes. */
    HOME_NAMES
}
