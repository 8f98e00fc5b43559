// Stand-in for org.bukkit.plugin.messaging.PluginMessageListener, written from the plug-in's calls.
package org.bukkit.plugin.messaging;

public interface PluginMessageListener {
}
