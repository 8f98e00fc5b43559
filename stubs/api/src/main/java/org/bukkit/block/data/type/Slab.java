// Stand-in for org.bukkit.block.data.type.Slab (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Slab extends Waterlogged {
    Type getType();
    void setType(Type type);

    enum Type { TOP, BOTTOM, DOUBLE }
}
