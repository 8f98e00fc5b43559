// Stand-in for org.bukkit.material.Colorable, written from the plug-in's calls.
package org.bukkit.material;

public interface Colorable {
}
