// Stand-in for org.bukkit.configuration.file.FileConfiguration, written from the plug-in's calls.
package org.bukkit.configuration.file;

public abstract class FileConfiguration {
}
