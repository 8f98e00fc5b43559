// Stand-in for net.momirealms.craftengine.bukkit.item.BukkitItemDefinition, written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.item;

public class BukkitItemDefinition {
}
