// Stand-in for org.bukkit.util.RayTraceResult, written from the plug-in's calls.
package org.bukkit.util;

public class RayTraceResult {
}
