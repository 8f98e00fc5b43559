/*
 * Reports a malformed item spec, adding a one-based character position to the message while
 * keeping the zero-based index for code.
 */
package codes.castled.allium.item.spec;

/**
 * A malformed item spec; carries the zero-based character position of the failure.
 */
public final class ItemSpecException extends IllegalArgumentException {

    private final int position;

    /**
     * @param message human-readable cause (without any position suffix)
     * @param position zero-based index into the spec where the problem starts, or
     *                 {@code -1} when no specific location applies
     */
    public ItemSpecException(String message, int position) {
        // Example: position 4 appends "(at character 5)"; a negative position leaves the message
        // unchanged.
        super(position >= 0 ? message + " (at character " + (position + 1) + ")" : message);
        this.position = position;
    }

    public ItemSpecException(String message) {
        this(message, -1);
    }

    /** Zero-based failure index, or {@code -1} when no specific location applies. */
    public int position() {
        return position;
    }
}
