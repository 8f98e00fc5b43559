// Stand-in for org.bukkit.configuration.MemorySection, written from the plug-in's calls.
package org.bukkit.configuration;

public abstract class MemorySection {
}
