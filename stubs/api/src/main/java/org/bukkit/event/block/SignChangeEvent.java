// Stand-in for org.bukkit.event.block.SignChangeEvent, written from the plug-in's calls.
package org.bukkit.event.block;

public class SignChangeEvent extends org.bukkit.event.Event {
}
