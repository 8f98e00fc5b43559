// Stand-in for net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent, written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.api.event;

public class CraftEngineReloadEvent {
}
