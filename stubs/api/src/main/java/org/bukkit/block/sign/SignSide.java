// Stand-in for org.bukkit.block.sign.SignSide (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

public interface SignSide {
    String[] getLines();
    void setLine(int index, String line);
    DyeColor getColor();
    void setColor(DyeColor color);
    boolean isGlowingText();
    void setGlowingText(boolean glowing);
}
