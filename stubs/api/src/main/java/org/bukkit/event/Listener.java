// Stand-in for org.bukkit.event.Listener (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

public interface Listener {
}
