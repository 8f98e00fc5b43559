// Stand-in for org.bukkit.event.entity.EntityCombustByEntityEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityCombustByEntityEvent extends org.bukkit.event.Event {
}
