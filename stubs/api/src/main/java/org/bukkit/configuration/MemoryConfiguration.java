// Stand-in for org.bukkit.configuration.MemoryConfiguration, written from the plug-in's calls.
package org.bukkit.configuration;

public class MemoryConfiguration {
}
