// Stand-in for org.bukkit.Sound (Bukkit API), written from the plug-in's calls.
package org.bukkit;

// Constants the plug-in names directly, by reflection or in its default sound settings.
public enum Sound {
    BLOCK_BEACON_ACTIVATE, BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_HARP, BLOCK_NOTE_BLOCK_HAT,
    BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_BREAK, ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}
