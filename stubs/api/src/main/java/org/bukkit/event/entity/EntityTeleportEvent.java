// Stand-in for org.bukkit.event.entity.EntityTeleportEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityTeleportEvent extends org.bukkit.event.Event {
}
