// Stand-in for org.bukkit.TreeType (Bukkit API), written from the plug-in's calls.
package org.bukkit;

// TREE and BIG_TREE are named by the plug-in; the rest are the kinds /tree <type> users type.
public enum TreeType {
    TREE, BIG_TREE, REDWOOD, TALL_REDWOOD, BIRCH, TALL_BIRCH, JUNGLE, SMALL_JUNGLE, JUNGLE_BUSH,
    SWAMP, ACACIA, DARK_OAK, MEGA_REDWOOD, CHERRY, MANGROVE, AZALEA, RED_MUSHROOM, BROWN_MUSHROOM
}
