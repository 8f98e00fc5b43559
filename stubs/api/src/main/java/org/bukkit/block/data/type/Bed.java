// Stand-in for org.bukkit.block.data.type.Bed, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface Bed {
}
