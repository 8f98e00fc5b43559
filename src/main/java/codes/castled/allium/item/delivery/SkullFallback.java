/*
 * Holds the two configurable responses to a degraded skull lookup and parses their config
 * spellings; ItemDeliveryService reads it to decide whether a degraded batch still goes out.
 */
package codes.castled.allium.item.delivery;

import java.util.Locale;
import java.util.Optional;

/**
 * What a skull delivery does when profile resolution comes back degraded.
 * {@link #UNTEXTURED} delivers the untextured skull and lets the caller message it;
 * {@link #REFUSE} refuses the delivery.
 */
public enum SkullFallback {
    UNTEXTURED("untextured"),
    REFUSE("refuse");

    private final String configName;

    SkullFallback(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static Optional<SkullFallback> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Input is trimmed and lowercased with the root locale; null or any other spelling yields
        // an empty Optional.
        String lower = value.trim().toLowerCase(Locale.ROOT);
        for (SkullFallback fallback : values()) {
            if (fallback.configName.equals(lower)) {
                return Optional.of(fallback);
            }
        }
        return Optional.empty();
    }
}
