// Stand-in for org.bukkit.block.sign.Side (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
