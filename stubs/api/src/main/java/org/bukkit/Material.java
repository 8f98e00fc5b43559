// Stand-in for org.bukkit.Material, written from the plug-in's calls.
package org.bukkit;

public enum Material {
}
