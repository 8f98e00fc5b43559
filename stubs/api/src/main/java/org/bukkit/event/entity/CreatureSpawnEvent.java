// Stand-in for org.bukkit.event.entity.CreatureSpawnEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class CreatureSpawnEvent extends org.bukkit.event.Event {
}
