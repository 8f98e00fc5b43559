// Stand-in for org.bukkit.block.Block, written from the plug-in's calls.
package org.bukkit.block;

public interface Block {
}
