// Stand-in for org.bukkit.event.entity.EntityDamageEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityDamageEvent extends org.bukkit.event.Event {
}
