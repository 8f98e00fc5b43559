// Stand-in for org.bukkit.event.entity.EntityTargetEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityTargetEvent extends org.bukkit.event.Event {
}
