// Stand-in for org.bukkit.event.entity.EntityChangeBlockEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityChangeBlockEvent extends org.bukkit.event.Event {
}
