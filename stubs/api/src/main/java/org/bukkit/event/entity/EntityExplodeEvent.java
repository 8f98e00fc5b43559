// Stand-in for org.bukkit.event.entity.EntityExplodeEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class EntityExplodeEvent extends org.bukkit.event.Event {
}
