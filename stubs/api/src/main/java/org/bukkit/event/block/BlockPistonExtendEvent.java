// Stand-in for org.bukkit.event.block.BlockPistonExtendEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockPistonExtendEvent extends org.bukkit.event.Event {
}
