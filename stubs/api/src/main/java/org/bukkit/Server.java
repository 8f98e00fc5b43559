// Stand-in for org.bukkit.Server, written from the plug-in's calls.
package org.bukkit;

public interface Server {
}
