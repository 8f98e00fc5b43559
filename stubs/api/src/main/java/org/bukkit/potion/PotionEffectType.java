// Stand-in for org.bukkit.potion.PotionEffectType, written from the plug-in's calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
}
