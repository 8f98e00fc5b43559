// Stand-in for org.bukkit.Server (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    // Paper: the 1, 5 and 15 minute tick rates (GcCommand reaches Bukkit.getTPS by reflection).
    double[] getTPS();
    String getIp();
    String getResourcePack();
    int getMaxPlayers();
    int getSpawnRadius();
    boolean isPrimaryThread();
    void shutdown();
    UnsafeValues getUnsafe();

    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer[] getOfflinePlayers();
    PlayerProfile createPlayerProfile(String name);
    BanList getBanList(BanList.Type type);
    Entity getEntity(UUID uuid);
    List<Entity> selectEntities(CommandSender sender, String selector);

    World getWorld(String name);
    World getWorld(UUID uid);
    List<World> getWorlds();

    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    PluginCommand getPluginCommand(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcastMessage(String message);

    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, InventoryType type);
    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
    ItemFactory getItemFactory();
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    List<Recipe> getRecipesFor(ItemStack result);
    Iterator<Recipe> recipeIterator();

    <T> Registry<T> getRegistry(Class<T> type);
}
