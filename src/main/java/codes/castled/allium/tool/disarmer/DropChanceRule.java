/*
 * A NaN or non-positive chance never drops and a chance of at least 1 always drops; otherwise the
 * roll must fall below the chance.
 */
package codes.castled.allium.tool.disarmer;

/** Decides whether a weapon drops for a given chance and random roll. */
public final class DropChanceRule {
    private DropChanceRule() {
    }

    public static boolean drops(float chance, float roll) {
        if (Float.isNaN(chance) || chance <= 0F) return false;
        if (chance >= 1F) return true;
        return roll < chance;
    }
}
