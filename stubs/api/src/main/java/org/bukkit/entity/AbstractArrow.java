// Stand-in for org.bukkit.entity.AbstractArrow, written from the plug-in's calls.
package org.bukkit.entity;

public interface AbstractArrow {
}
