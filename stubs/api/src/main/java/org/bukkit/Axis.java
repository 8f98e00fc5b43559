// Stand-in for org.bukkit.Axis (Bukkit API), written from the plug-in's calls (block.data.Orientable).
package org.bukkit;

public enum Axis { X, Y, Z }
