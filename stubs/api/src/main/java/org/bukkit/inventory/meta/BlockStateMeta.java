// Stand-in for org.bukkit.inventory.meta.BlockStateMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface BlockStateMeta {
}
