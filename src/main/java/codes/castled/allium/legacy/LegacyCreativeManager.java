/*
 * Enforces the allium.gamemode.creative.* flags that LegacyCreativeManage edits, on players in
 * creative mode. A player without a flag's node (and without allium.gamemode.creative.bypass,
 * which covers every flag but inventory) is stopped from that action: placing and breaking
 * blocks, using entities, opening containers, spawn eggs, dropping and picking up items, placing
 * blocks on creative-manager.blacklist or TNT while creative-manager.protect-tnt is on. Blocks
 * placed in restricted creative are remembered in memory so they drop nothing when broken,
 * unless the placer holds the loot flag. Switching into or out of creative clears potion effects
 * without keep-effects, and without the inventory flag swaps the player's inventory for the one
 * kept for the other side, stored in creative-inventories-legacy.yml. Everything is off while
 * creative-manager.enabled is false.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import codes.castled.allium.ServerVersion;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/** The creative-manager enforcement listener. */
final class LegacyCreativeManager implements Listener {
    /** Inventories kept for the side of the gamemode switch the player is not on. */
    static final String FILE = "creative-inventories-legacy.yml";
    private static final String NODE = "allium.gamemode.creative.";

    /** Block names (upper case, any version) that open a container when right-clicked. */
    private static final String[] CONTAINER_WORDS = {
            "CHEST", "FURNACE", "SMOKER", "HOPPER", "DROPPER", "DISPENSER", "BARREL", "SHULKER_BOX",
            "BREWING_STAND", "WORKBENCH", "CRAFTING_TABLE", "ANVIL", "ENCHANT", "BEACON", "LECTERN",
            "LOOM", "GRINDSTONE", "STONECUTTER", "CARTOGRAPHY_TABLE", "SMITHING_TABLE"
    };

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    private final ServerVersion version;
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);
    /** Blocks placed in restricted creative, as world:x:y:z. */
    private final Set<String> creativeBlocks = new HashSet<>();
    private boolean enabled;
    private boolean protectTnt;

    LegacyCreativeManager(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages,
                          ServerVersion version) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.version = version;
    }

    void enable() {
        reload();
    }

    /** Reads creative-manager.enabled, .blacklist and .protect-tnt; unknown materials are skipped. */
    void reload() {
        enabled = config.raw().getBoolean("creative-manager.enabled", true);
        protectTnt = config.raw().getBoolean("creative-manager.protect-tnt", true);
        blacklist.clear();
        for (String raw : config.raw().getStringList("creative-manager.blacklist")) {
            Material material = LegacyCompat.matchMaterial(raw);
            if (material != null) blacklist.add(material);
        }
    }

    void disable() {
        creativeBlocks.clear();
    }

    /** Whether a creative player may do what the flag names. */
    private boolean allowed(Player player, String flag) {
        if (!enabled || player.getGameMode() != GameMode.CREATIVE) return true;
        if (player.hasPermission(NODE + flag)) return true;
        return !"inventory".equals(flag) && player.hasPermission(NODE + "bypass");
    }

    private void deny(Player player) {
        messages.send(player, "creative.denied", "{prefix} &cYou cannot do that in creative mode.");
    }

    private static String key(Location location) {
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY()
                + ":" + location.getBlockZ();
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!allowed(player, "place")) {
            event.setCancelled(true);
            deny(player);
            return;
        }
        Material type = event.getBlockPlaced().getType();
        if (!allowed(player, "blacklist") && (blacklist.contains(type) || protectTnt && type == Material.TNT)) {
            event.setCancelled(true);
            messages.send(player, "creative.blacklisted", "{prefix} &cYou cannot place &f{item} &cin creative mode.",
                    "{item}", type.name().toLowerCase(Locale.ROOT));
            return;
        }
        if (!allowed(player, "loot")) creativeBlocks.add(key(event.getBlockPlaced().getLocation()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!allowed(player, "break")) {
            event.setCancelled(true);
            deny(player);
            return;
        }
        // Blocks placed in restricted creative never drop, whoever breaks them.
        if (creativeBlocks.remove(key(event.getBlock().getLocation()))) event.setDropItems(false);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item != null && isSpawnEgg(item.getType()) && !allowed(player, "spawn")) {
            event.setCancelled(true);
            deny(player);
            return;
        }
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && isContainer(event.getClickedBlock().getType()) && !allowed(player, "container")) {
            event.setCancelled(true);
            deny(player);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (!allowed(event.getPlayer(), "interact")) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!allowed(event.getPlayer(), "drop")) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player && !allowed((Player) event.getEntity(), "pickup")) {
            event.setCancelled(true);
        }
    }

    /** Entering or leaving creative: effects and the per-side inventory. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        boolean toCreative = event.getNewGameMode() == GameMode.CREATIVE;
        boolean fromCreative = player.getGameMode() == GameMode.CREATIVE;
        if (!enabled || toCreative == fromCreative) return;
        boolean keepEffects = player.hasPermission(NODE + "keep-effects") || player.hasPermission(NODE + "bypass");
        if (!keepEffects) {
            for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
                player.removePotionEffect(effect.getType());
            }
        }
        if (!player.hasPermission(NODE + "inventory")) swapInventory(player, toCreative);
    }

    /**
     * Keeps the current inventory under the side being left and loads the one kept for the side
     * being entered (empty the first time).
     */
    private void swapInventory(Player player, boolean toCreative) {
        File file = new File(plugin.getDataFolder(), FILE);
        YamlConfiguration yml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        UUID id = player.getUniqueId();
        String leaving = id + "." + (toCreative ? "survival" : "creative");
        String entering = id + "." + (toCreative ? "creative" : "survival");
        List<ItemStack> current = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) current.add(item);
        yml.set(leaving, current);
        List<?> stored = yml.getList(entering);
        ItemStack[] next = new ItemStack[player.getInventory().getContents().length];
        if (stored != null) {
            for (int i = 0; i < stored.size() && i < next.length; i++) {
                if (stored.get(i) instanceof ItemStack) next[i] = (ItemStack) stored.get(i);
            }
        }
        yml.set(entering, null);
        try {
            LegacyCompat.saveYamlAtomically(yml, file);
        } catch (IOException failed) {
            // Without a saved copy the inventory stays as it is rather than being lost.
            plugin.getLogger().warning("Could not save " + FILE + ": " + failed.getMessage());
            return;
        }
        player.getInventory().setContents(next);
    }

    private static boolean isSpawnEgg(Material type) {
        String name = type.name();
        return name.endsWith("_SPAWN_EGG") || name.equals("MONSTER_EGG");
    }

    private static boolean isContainer(Material type) {
        String name = type.name();
        if (name.equals("ENDER_CHEST")) return false;
        for (String word : CONTAINER_WORDS) if (name.contains(word)) return true;
        return false;
    }
}
