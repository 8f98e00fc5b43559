// Stand-in for net.milkbowl.vault.permission.Permission (Vault API), written from the plug-in's calls.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Every method here is abstract; in Vault, player overloads such as playerHas and getPrimaryGroup
 * are concrete and forward to other overloads.
 */
public abstract class Permission {
    public abstract String getName();
    public abstract boolean isEnabled();
    public abstract boolean hasGroupSupport();
    public abstract String[] getGroups();
    public abstract String getPrimaryGroup(Player player);
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);
    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);
    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);
    public abstract boolean groupHas(String world, String group, String permission);
    public abstract boolean groupAdd(String world, String group, String permission);
    public abstract boolean groupRemove(String world, String group, String permission);
    public abstract boolean playerInGroup(String world, OfflinePlayer player, String group);
    public abstract boolean playerInGroup(String world, String player, String group);
    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);
    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);
}
