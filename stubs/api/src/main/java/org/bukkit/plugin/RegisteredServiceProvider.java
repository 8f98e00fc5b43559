// Stand-in for org.bukkit.plugin.RegisteredServiceProvider, written from the plug-in's calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider {
}
