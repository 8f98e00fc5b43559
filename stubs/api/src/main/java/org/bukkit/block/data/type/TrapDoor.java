// Stand-in for org.bukkit.block.data.type.TrapDoor, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface TrapDoor {
}
