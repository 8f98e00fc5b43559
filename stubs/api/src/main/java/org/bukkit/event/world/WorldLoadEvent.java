// Stand-in for org.bukkit.event.world.WorldLoadEvent, written from the plug-in's calls.
package org.bukkit.event.world;

public class WorldLoadEvent extends org.bukkit.event.Event {
}
