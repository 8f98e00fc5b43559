// Stand-in for org.bukkit.command.SimpleCommandMap, written from the plug-in's calls.
package org.bukkit.command;

public class SimpleCommandMap {
}
