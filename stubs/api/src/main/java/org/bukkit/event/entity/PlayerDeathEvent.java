// Stand-in for org.bukkit.event.entity.PlayerDeathEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class PlayerDeathEvent extends org.bukkit.event.Event {
}
