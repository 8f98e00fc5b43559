/*
 * Thrown by AlliumApi.connect when Allium refuses an addon; the message says why and what to do.
 */
package codes.castled.allium.api;

public final class AddonRefusedException extends RuntimeException {

    public AddonRefusedException(String message) {
        super(message);
    }
}
