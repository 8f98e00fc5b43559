// Stand-in for org.bukkit.entity.Axolotl, written from the plug-in's calls.
package org.bukkit.entity;

public interface Axolotl {
}
