// Stand-in for org.bukkit.block.BlockSupport, written from the plug-in's calls.
package org.bukkit.block;

public enum BlockSupport {
}
