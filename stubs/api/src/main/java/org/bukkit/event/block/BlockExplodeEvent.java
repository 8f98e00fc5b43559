// Stand-in for org.bukkit.event.block.BlockExplodeEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockExplodeEvent extends org.bukkit.event.Event {
}
