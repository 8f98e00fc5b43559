// Stand-in for org.bukkit.block.Banner, written from the plug-in's calls.
package org.bukkit.block;

public interface Banner {
}
