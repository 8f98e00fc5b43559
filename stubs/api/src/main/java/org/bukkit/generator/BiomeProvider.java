// Stand-in for org.bukkit.generator.BiomeProvider, written from the plug-in's calls.
package org.bukkit.generator;

public abstract class BiomeProvider {
}
