// Stand-in for org.bukkit.Keyed, written from the plug-in's calls.
package org.bukkit;

public interface Keyed {
}
