// Stand-in for org.bukkit.configuration.ConfigurationSection, written from the plug-in's calls.
package org.bukkit.configuration;

public interface ConfigurationSection {
}
