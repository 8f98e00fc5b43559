// Stand-in for org.bukkit.potion.PotionType, written from the plug-in's calls.
package org.bukkit.potion;

public enum PotionType {
}
