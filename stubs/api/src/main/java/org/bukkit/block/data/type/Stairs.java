// Stand-in for org.bukkit.block.data.type.Stairs, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface Stairs {
}
