// Stand-in for org.bukkit.event.entity.EntityDamageByEntityEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityDamageByEntityEvent extends org.bukkit.event.Event {
}
