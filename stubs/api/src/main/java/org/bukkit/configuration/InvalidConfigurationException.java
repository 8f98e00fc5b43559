// Stand-in for org.bukkit.configuration.InvalidConfigurationException, written from the plug-in's calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
}
