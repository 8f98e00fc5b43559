// Stand-in for org.bukkit.util.BoundingBox, written from the plug-in's calls.
package org.bukkit.util;

public class BoundingBox {
}
