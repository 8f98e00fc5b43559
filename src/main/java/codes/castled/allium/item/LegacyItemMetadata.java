/*
 * Holds the legacy item data read from an item: an optional old custom item ID and a map of string
 * tags. hasLegacyData is true when either one is present.
 */
package codes.castled.allium.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record LegacyItemMetadata(Optional<String> legacyCustomItemId,
                                 Map<String, String> alliumCardsTags) {
    public static final LegacyItemMetadata EMPTY = new LegacyItemMetadata(Optional.empty(), Collections.emptyMap());

    public LegacyItemMetadata {
        // Null becomes empty, so callers never have to check the Optional itself for null.
        legacyCustomItemId = legacyCustomItemId == null ? Optional.empty() : legacyCustomItemId;
        // A copy keeps the caller's order, and the unmodifiable view stops later changes from
        // either side. A null or empty map becomes the shared empty map.
        alliumCardsTags = alliumCardsTags == null || alliumCardsTags.isEmpty()
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(alliumCardsTags));
    }

    public boolean hasLegacyData() {
        return legacyCustomItemId.isPresent() || !alliumCardsTags.isEmpty();
    }
}
