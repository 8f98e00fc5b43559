/*
 * Maps a disarmer's charges to one of five display states; broken outranks empty, and the partial
 * states come from rounding the charge fraction to thirds.
 */
package codes.castled.allium.tool.disarmer;

/** Visual state derived from a disarmer's charges. */
public enum DisarmerVisualState {
    FULL("full"),
    TWO_THIRDS("two_thirds"),
    ONE_THIRD("one_third"),
    EMPTY("empty"),
    BROKEN("broken");

    private final String key;

    DisarmerVisualState(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public static DisarmerVisualState of(DisarmerCharges charges, int maxCharges) {
        if (charges.broken()) return BROKEN;
        if (charges.charges() <= 0) return EMPTY;
        if (charges.charges() >= maxCharges) return FULL;
        // Rounds charges*3/max: with max 9, 4 charges gives 1.33, rounded to 1, so ONE_THIRD; 5
        // charges gives 1.67, rounded to 2, so TWO_THIRDS.
        long sixths = Math.round(charges.charges() * 3D / maxCharges);
        return sixths >= 2 ? TWO_THIRDS : ONE_THIRD;
    }
}
