// Stand-in for org.bukkit.Nameable, written from the plug-in's calls.
package org.bukkit;

public interface Nameable {
}
