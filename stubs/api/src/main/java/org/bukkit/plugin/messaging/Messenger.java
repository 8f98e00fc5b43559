// Stand-in for org.bukkit.plugin.messaging.Messenger (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
