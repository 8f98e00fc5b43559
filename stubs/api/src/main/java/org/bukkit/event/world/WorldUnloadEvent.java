// Stand-in for org.bukkit.event.world.WorldUnloadEvent, written from the plug-in's calls.
package org.bukkit.event.world;

public class WorldUnloadEvent extends org.bukkit.event.Event {
}
