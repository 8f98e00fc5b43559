// Stand-in for org.bukkit.Location, written from the plug-in's calls.
package org.bukkit;

public class Location {
}
