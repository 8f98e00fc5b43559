// Stand-in for org.bukkit.event.block.BlockEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockEvent extends org.bukkit.event.Event {
}
