// Stand-in for org.bukkit.block.data.type.Leaves (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    boolean isPersistent();
    int getDistance();
}
