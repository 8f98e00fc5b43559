// Stand-in for org.bukkit.block.data.Orientable (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.Axis;

public interface Orientable extends BlockData {
    Axis getAxis();
    void setAxis(Axis axis);
    Set<Axis> getAxes();
}
