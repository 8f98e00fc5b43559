// Stand-in for org.bukkit.event.block.BlockBreakEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockBreakEvent extends org.bukkit.event.Event {
}
