// Stand-in for org.bukkit.Color, written from the plug-in's calls.
package org.bukkit;

public class Color {
}
