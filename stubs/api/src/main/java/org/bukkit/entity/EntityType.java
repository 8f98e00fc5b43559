// Stand-in for org.bukkit.entity.EntityType, written from the plug-in's calls.
package org.bukkit.entity;

public enum EntityType {
}
