// Stand-in for org.bukkit.block.Lidded (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public interface Lidded {
}
