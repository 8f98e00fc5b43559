// Stand-in for org.bukkit.configuration.Configuration, written from the plug-in's calls.
package org.bukkit.configuration;

public interface Configuration {
}
