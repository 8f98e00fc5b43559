/*
 * Names a jail and its location. The name is normalized and the location checked on construction.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.teleport.SavedLocation;

public record JailRecord(String name, SavedLocation location) {
    public JailRecord {
        name = ModerationRepository.jailName(name);
        ModerationRepository.validateLocation(location);
    }
}
