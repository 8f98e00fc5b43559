// Stand-in for org.bukkit.entity.Tameable, written from the plug-in's calls.
package org.bukkit.entity;

public interface Tameable {
}
