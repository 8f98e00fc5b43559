// Stand-in for org.bukkit.block.sign.SignSide, written from the plug-in's calls.
package org.bukkit.block.sign;

public interface SignSide {
}
