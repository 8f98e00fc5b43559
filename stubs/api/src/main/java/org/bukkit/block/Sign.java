// Stand-in for org.bukkit.block.Sign (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    SignSide getSide(Side side);
    String[] getLines();
    void setLine(int index, String line);
    // Reached by reflection (EditSignCommand: a waxed sign is locked).
    boolean isWaxed();
}
