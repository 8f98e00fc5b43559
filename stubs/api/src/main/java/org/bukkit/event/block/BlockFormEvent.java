// Stand-in for org.bukkit.event.block.BlockFormEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class BlockFormEvent extends org.bukkit.event.Event {
}
