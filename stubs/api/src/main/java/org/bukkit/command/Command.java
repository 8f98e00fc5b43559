// Stand-in for org.bukkit.command.Command, written from the plug-in's calls.
package org.bukkit.command;

public abstract class Command {
}
