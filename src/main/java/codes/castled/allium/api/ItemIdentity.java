/*
 * What an Allium item stack is: its appearance reference, its behaviour id (namespace:id, or null
 * for none) and its state values.
 */
package codes.castled.allium.api;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record ItemIdentity(String appearance, @Nullable String behaviorId, Map<String, String> state) {
}
