// Stand-in for org.bukkit.generator.WorldInfo, written from the plug-in's calls.
package org.bukkit.generator;

public interface WorldInfo {
}
