// Stand-in for org.bukkit.enchantments.Enchantment, written from the plug-in's calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
}
