// Stand-in for org.bukkit.block.data.type.Leaves, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface Leaves {
}
