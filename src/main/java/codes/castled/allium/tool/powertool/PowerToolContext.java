/*
 * Carries one trigger firing's player, tool, item, hand and optional block, target entity and
 * cause event to a binding's actions, and turns them into a flat string map of placeholders.
 * Player and item entries are always present; target and block entries exist only when the firing
 * supplied them.
 */
package codes.castled.allium.tool.powertool;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Everything one trigger firing gives a binding's actions to work with, including target and block
 * detail where the trigger provides it.
 */
public record PowerToolContext(
  Player player,
  String toolId,
  @Nullable String instanceUuid,
  ItemStack item,
  String hand,
  PowerToolTrigger trigger,
  @Nullable Block block,
  @Nullable Entity targetEntity,
  @Nullable Event causeEvent
) {

  /** Flat placeholder map built from the player, item, target and block. */
  public Map<String, String> placeholders() {
    // LinkedHashMap keeps insertion order, so placeholders come out player first, then item,
    // target and block.
    Map<String, String> placeholders = new LinkedHashMap<>();
    Location location = player.getLocation();
    placeholders.put("player", player.getName());
    placeholders.put("uuid", player.getUniqueId().toString());
    // A location with no world yields an empty world name instead of throwing.
    placeholders.put("world", location.getWorld() == null ? "" : location.getWorld().getName());
    placeholders.put("x", Integer.toString(location.getBlockX()));
    placeholders.put("y", Integer.toString(location.getBlockY()));
    placeholders.put("z", Integer.toString(location.getBlockZ()));
    // Yaw and pitch are rounded to whole degrees, e.g. a yaw of 89.6 becomes 90.
    placeholders.put("yaw", Integer.toString(Math.round(location.getYaw())));
    placeholders.put("pitch", Integer.toString(Math.round(location.getPitch())));
    placeholders.put("hand", hand);
    // The material's namespaced key, e.g. minecraft:diamond_sword.
    placeholders.put("item", item.getType().getKey().toString());
    if (targetEntity != null) {
      placeholders.put("target", targetEntity.getName());
      placeholders.put("target_uuid", targetEntity.getUniqueId().toString());
    }
    if (block != null) {
      placeholders.put("block_x", Integer.toString(block.getX()));
      placeholders.put("block_y", Integer.toString(block.getY()));
      placeholders.put("block_z", Integer.toString(block.getZ()));
      // The block's material enum name in lowercase, e.g. STONE becomes stone.
      placeholders.put("block_type", block.getType().name().toLowerCase(Locale.ROOT));
    }
    return placeholders;
  }

  @Nullable
  public String instanceUuid() {
    return instanceUuid;
  }

  @Nullable
  public Block block() {
    return block;
  }

  @Nullable
  public Entity targetEntity() {
    return targetEntity;
  }

  @Nullable
  public Event causeEvent() {
    return causeEvent;
  }
}
