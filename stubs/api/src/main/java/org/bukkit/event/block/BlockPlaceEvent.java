// Stand-in for org.bukkit.event.block.BlockPlaceEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockPlaceEvent extends org.bukkit.event.Event {
}
