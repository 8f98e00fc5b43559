// Stand-in for org.bukkit.configuration.file.YamlConfiguration, written from the plug-in's calls.
package org.bukkit.configuration.file;

public class YamlConfiguration {
}
