// Stand-in for org.bukkit.TreeType, written from the plug-in's calls.
package org.bukkit;

public enum TreeType {
}
