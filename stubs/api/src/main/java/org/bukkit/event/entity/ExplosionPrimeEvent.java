// Stand-in for org.bukkit.event.entity.ExplosionPrimeEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class ExplosionPrimeEvent extends org.bukkit.event.Event {
}
