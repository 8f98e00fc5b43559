// Stand-in for org.bukkit.plugin.InvalidPluginException, written from the plug-in's calls.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
}
