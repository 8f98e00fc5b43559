// Stand-in for org.bukkit.Bukkit, written from the plug-in's calls.
package org.bukkit;

public class Bukkit {
}
