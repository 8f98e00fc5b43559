/*
 * What an Allium item stack is: its appearance reference, its behaviour id (namespace:id, empty
 * for none) and its state values.
 */
package codes.castled.allium.api;

import java.util.Map;
import java.util.Optional;

public record ItemIdentity(String appearance, Optional<String> behaviorId, Map<String, String> state) {
}
