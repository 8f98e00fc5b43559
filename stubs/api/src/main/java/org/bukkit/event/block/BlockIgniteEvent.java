// Stand-in for org.bukkit.event.block.BlockIgniteEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockIgniteEvent extends org.bukkit.event.Event {
}
