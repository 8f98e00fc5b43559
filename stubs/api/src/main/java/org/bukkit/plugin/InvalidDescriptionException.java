// Stand-in for org.bukkit.plugin.InvalidDescriptionException, written from the plug-in's calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
}
