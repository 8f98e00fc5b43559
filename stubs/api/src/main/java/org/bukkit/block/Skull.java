// Stand-in for org.bukkit.block.Skull, written from the plug-in's calls.
package org.bukkit.block;

public interface Skull {
}
