// Stand-in for org.bukkit.inventory.meta.Repairable, written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface Repairable {
}
