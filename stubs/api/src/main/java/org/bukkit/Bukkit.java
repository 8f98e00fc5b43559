// Stand-in for org.bukkit.Bukkit (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;

// Static facade over the one running Server; every delegate calls the server set by setServer.
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Unlike Bukkit, which also logs the server's name and version once it is set, this stub only
     * stores the server.
     */
    public static void setServer(Server server) {
        if (Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static String getIp() { return server.getIp(); }
    public static String getResourcePack() { return server.getResourcePack(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static PlayerProfile createPlayerProfile(String name) { return server.createPlayerProfile(name); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type) { return server.createInventory(owner, type); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
}
