// Stand-in for org.bukkit.generator.ChunkGenerator, written from the plug-in's calls.
package org.bukkit.generator;

public abstract class ChunkGenerator {
}
