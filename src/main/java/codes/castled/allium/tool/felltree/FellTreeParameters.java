/*
 * Holds one fell-tree tool's settings as a ToolParameters value; limits() passes the scan caps to
 * TreeScanner, and fellsWhileSneaking() turns the sneak setting into a yes or no for each attempt.
 */
package codes.castled.allium.tool.felltree;

import codes.castled.allium.tool.definition.ToolParameters;

import java.util.List;
import java.util.Objects;

public record FellTreeParameters(
        List<TreeFamily> families,
        boolean stripped,
        int maxBlocks,
        int maxRadius,
        int maxHeight,
        int minNaturalLeaves,
        int blocksPerTick,
        boolean breakAsPlayer,
        boolean stopBeforeBreak,
        String sneak,
        long cooldownMillis,
        boolean importLegacy) implements ToolParameters {

    public FellTreeParameters {
        // Copies the list so later changes to the caller's list never reach the tool; a null list
        // or a null family throws here.
        families = List.copyOf(families);
        Objects.requireNonNull(sneak, "sneak");
    }

    public TreeScanner.Limits limits() {
        return new TreeScanner.Limits(maxBlocks, maxRadius, maxHeight, minNaturalLeaves, stripped);
    }

    /** Whether a felling attempt is allowed for the player's sneak state. */
    public boolean fellsWhileSneaking(boolean sneaking) {
        // Any sneak value other than the two named ones allows felling whether or not the player
        // sneaks.
        return switch (sneak) {
            case "disables" -> !sneaking;
            case "required" -> sneaking;
            default -> true;
        };
    }
}
