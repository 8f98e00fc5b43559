// Stand-in for org.bukkit.block.data.type.Bed (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {
    Part getPart();

    enum Part { HEAD, FOOT }
}
