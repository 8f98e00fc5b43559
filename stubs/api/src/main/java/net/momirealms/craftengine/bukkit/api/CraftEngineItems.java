// Stand-in for net.momirealms.craftengine.bukkit.api.CraftEngineItems, written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.api;

public class CraftEngineItems {
}
