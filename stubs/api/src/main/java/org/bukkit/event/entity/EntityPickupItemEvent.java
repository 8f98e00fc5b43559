// Stand-in for org.bukkit.event.entity.EntityPickupItemEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityPickupItemEvent extends org.bukkit.event.Event {
}
