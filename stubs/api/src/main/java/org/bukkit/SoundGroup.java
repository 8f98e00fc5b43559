// Stand-in for org.bukkit.SoundGroup (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface SoundGroup {
    float getVolume();
    float getPitch();
    Sound getPlaceSound();
}
