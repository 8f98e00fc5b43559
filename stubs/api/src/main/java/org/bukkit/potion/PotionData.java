// Stand-in for org.bukkit.potion.PotionData, written from the plug-in's calls.
package org.bukkit.potion;

public class PotionData {
}
