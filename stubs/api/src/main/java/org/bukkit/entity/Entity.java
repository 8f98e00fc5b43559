// Stand-in for org.bukkit.entity.Entity, written from the plug-in's calls.
package org.bukkit.entity;

public interface Entity {
}
