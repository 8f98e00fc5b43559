// Stand-in for org.bukkit.block.sign.Side, written from the plug-in's calls.
package org.bukkit.block.sign;

public enum Side {
}
