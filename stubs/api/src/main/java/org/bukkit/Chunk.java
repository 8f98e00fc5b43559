// Stand-in for org.bukkit.Chunk, written from the plug-in's calls.
package org.bukkit;

public interface Chunk {
}
