/*
 * A kind of tool behavior as the definition parser sees it: its id, the permission, message, sound
 * and particle slots it declares with their defaults, and the parser of its own settings. The
 * parser fills every slot a definition leaves out from these defaults.
 */
package codes.castled.allium.tool.definition;

import java.util.List;
import java.util.Map;

/**
 * One registered behavior, e.g. {@code allium:fell_tree}.
 *
 * @param <P> the behavior's parsed settings
 */
public interface ToolBehaviorType<P extends ToolParameters> {

    /** The behavior id a definition names under {@code behavior}. */
    String id();

    /** Permission slots with who holds them by default. */
    Map<String, PermissionDefault> permissionSlots();

    /** Message slots with their default lang keys. */
    Map<String, String> messageSlots();

    /** Sound slots with their default sounds. */
    Map<String, ToolSound> soundSlots();

    /** Particle slots with their default effects; none unless the behavior declares some. */
    default Map<String, List<String>> particleSlots() {
        return Map.of();
    }

    /** Reads the behavior's own settings, recording problems on the reader. */
    P parse(ConfigReader reader, ToolEnvironment environment);
}
