// Stand-in for org.bukkit.Registry, written from the plug-in's calls.
package org.bukkit;

public interface Registry {
}
