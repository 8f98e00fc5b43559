// Stand-in for org.bukkit.event.block.BlockReceiveGameEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockReceiveGameEvent extends org.bukkit.event.Event {
}
