// Stand-in for org.bukkit.World (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo {
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    File getWorldFolder();
    int getLogicalHeight();
    int getSeaLevel();
    boolean hasCeiling();
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    WorldBorder getWorldBorder();

    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    int getHighestBlockYAt(Location location);
    /**
     * Declared here to return Keyed, while Bukkit's World gives a Biome for a block position.
     */
    Keyed getBiome(int x, int y, int z);
    boolean generateTree(Location location, TreeType type);
    boolean generateTree(Location location, Random random, TreeType type, Predicate<? super BlockState> statePredicate);

    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    boolean isChunkLoaded(int x, int z);
    boolean isChunkGenerated(int x, int z);
    void loadChunk(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    LightningStrike strikeLightningEffect(Location location);
    boolean createExplosion(Location location, float power, boolean setFire);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks);
    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode);

    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    long getTime();
    void setTime(long time);
    long getFullTime();
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setThunderDuration(int duration);
    void setWeatherDuration(int duration);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
}
