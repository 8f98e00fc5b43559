// Stand-in for net.momirealms.craftengine.core.plugin.CraftEngine, written from the plug-in's calls.
package net.momirealms.craftengine.core.plugin;

public class CraftEngine {
}
