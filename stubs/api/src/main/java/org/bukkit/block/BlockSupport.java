// Stand-in for org.bukkit.block.BlockSupport (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public enum BlockSupport {
    FULL, CENTER, RIGID
}
