// Stand-in for org.bukkit.block.data.type.Slab, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface Slab {
}
