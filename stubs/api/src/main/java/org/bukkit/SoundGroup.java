// Stand-in for org.bukkit.SoundGroup, written from the plug-in's calls.
package org.bukkit;

public interface SoundGroup {
}
