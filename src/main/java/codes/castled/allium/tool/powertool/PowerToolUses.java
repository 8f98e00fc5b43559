/*
 * Describes a tool's use limit and recharge time. Any max of zero or below means unlimited, and a
 * negative recharge becomes zero.
 */
package codes.castled.allium.tool.powertool;

public record PowerToolUses(int max, boolean consumeOnEmpty, int rechargeSeconds, boolean requireSingleItem, boolean bypassable) {
    public static final PowerToolUses UNLIMITED = new PowerToolUses(-1, false, 0, false);

    /**
     * The four-argument form sets bypassable to true.
     */
    public PowerToolUses(int max, boolean consumeOnEmpty, int rechargeSeconds, boolean requireSingleItem) {
        this(max, consumeOnEmpty, rechargeSeconds, requireSingleItem, true);
    }

    public PowerToolUses {
        if (max == 0) {
            max = -1;
        }
        if (rechargeSeconds < 0) {
            rechargeSeconds = 0;
        }
    }

    public boolean isLimited() {
        return this.max > 0;
    }

    public long rechargeMillis() {
        // The long multiplier avoids int overflow; 30 seconds gives 30000.
        return this.rechargeSeconds * 1000L;
    }
}
