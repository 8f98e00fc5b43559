// Stand-in for org.bukkit.potion.PotionEffect, written from the plug-in's calls.
package org.bukkit.potion;

public class PotionEffect {
}
