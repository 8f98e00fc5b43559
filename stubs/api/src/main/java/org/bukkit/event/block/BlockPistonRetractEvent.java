// Stand-in for org.bukkit.event.block.BlockPistonRetractEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockPistonRetractEvent extends org.bukkit.event.Event {
}
