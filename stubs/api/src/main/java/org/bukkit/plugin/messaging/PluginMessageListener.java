// Stand-in for org.bukkit.plugin.messaging.PluginMessageListener (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
