/*
 * Unchecked exception with a message and optional cause, so callers need not declare it.
 */
package codes.castled.allium.economy;

public final class EconomyUnavailableException extends RuntimeException {
    public EconomyUnavailableException(String message) { super(message); }
    public EconomyUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
