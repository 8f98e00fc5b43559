// Stand-in for org.bukkit.util.Vector, written from the plug-in's calls.
package org.bukkit.util;

public class Vector {
}
