// Stand-in for net.milkbowl.vault.chat.Chat (Vault API), written from the plug-in's calls.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {
    public abstract String getPlayerPrefix(Player player);
    public abstract String getPlayerSuffix(Player player);
    public abstract String getGroupInfoString(String world, String group, String node, String defaultValue);
}
