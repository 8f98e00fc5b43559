// Stand-in for org.bukkit.event.world.EntitiesUnloadEvent, written from the plug-in's calls.
package org.bukkit.event.world;

public class EntitiesUnloadEvent extends org.bukkit.event.Event {
}
