// Stand-in for org.bukkit.plugin.java.JavaPlugin, written from the plug-in's calls.
package org.bukkit.plugin.java;

public abstract class JavaPlugin {
}
