// Stand-in for org.bukkit.block.Lidded, written from the plug-in's calls.
package org.bukkit.block;

public interface Lidded {
}
