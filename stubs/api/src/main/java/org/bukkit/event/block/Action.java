// Stand-in for org.bukkit.event.block.Action, written from the plug-in's calls.
package org.bukkit.event.block;

public enum Action {
}
