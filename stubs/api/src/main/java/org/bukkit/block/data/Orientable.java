// Stand-in for org.bukkit.block.data.Orientable (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Orientable extends BlockData {
}
