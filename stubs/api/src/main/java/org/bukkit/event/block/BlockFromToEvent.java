// Stand-in for org.bukkit.event.block.BlockFromToEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockFromToEvent extends org.bukkit.event.Event {
}
