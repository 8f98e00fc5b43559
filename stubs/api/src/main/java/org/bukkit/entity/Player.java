// Stand-in for org.bukkit.entity.Player (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

/**
 * Bukkit's Player also extends Conversable and PluginMessageRecipient; sendPluginMessage and
 * getListeningPluginChannels are declared here directly, so a Player is not a
 * PluginMessageRecipient in this stub.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    // From CommandSender / Permissible / ServerOperator / OfflinePlayer, called on Player.
    Server getServer();
    void sendMessage(String message);
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    boolean isOp();
    boolean isOnline();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    Location getBedSpawnLocation();
    void setBedSpawnLocation(Location location, boolean force);
    int getStatistic(Statistic statistic);
    void setStatistic(Statistic statistic, int value);
    PlayerProfile getPlayerProfile();

    Spigot spigot();
    InetSocketAddress getAddress();
    int getPing();
    String getDisplayName();
    void setDisplayName(String name);
    void setPlayerListName(String name);
    void kickPlayer(String message);
    void chat(String message);
    boolean performCommand(String command);
    void saveData();
    void updateInventory();
    void updateCommands();
    boolean isSneaking();
    boolean isFlying();
    void setFlying(boolean value);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    float getWalkSpeed();
    void setWalkSpeed(float value);
    void setFlySpeed(float value);
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    void setTotalExperience(int exp);
    void setCompassTarget(Location location);
    void setSleepingIgnored(boolean ignored);
    boolean breakBlock(Block block);
    boolean canSee(Player player);
    void hidePlayer(Player player);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Player player);
    void showPlayer(Plugin plugin, Player player);
    long getPlayerTime();
    long getPlayerTimeOffset();
    boolean isPlayerTimeRelative();
    void setPlayerTime(long time, boolean relative);
    void resetPlayerTime();
    WeatherType getPlayerWeather();
    void setPlayerWeather(WeatherType type);
    void resetPlayerWeather();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void sendBlockChange(Location location, BlockData data);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Set<String> getListeningPluginChannels();
    String getClientBrandName();
    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    /**
     * Bukkit declares Spigot as a nested class, not an interface, so code here implements it where
     * code against the real API would extend it.
     */
    interface Spigot {
        void sendMessage(BaseComponent... components);
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
