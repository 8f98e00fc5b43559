// Stand-in for org.bukkit.block.data.Bisected (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
