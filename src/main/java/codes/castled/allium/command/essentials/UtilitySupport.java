/*
 * Shared helpers for utility commands. They check whether another module is holding a player's
 * inventory, resolve player and world arguments, and send messages. They route work to the right
 * thread: on Folia with a scheduler present, work goes to the owning entity, region or global
 * thread, and otherwise it runs inline on the caller. Formatting helpers turn materials,
 * enchantment keys and item stacks into readable names for messages and audit log lines.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/** Shared guards, scheduler routing, and send helpers for utility commands. */
public final class UtilitySupport {
    private UtilitySupport() {
    }

    /**
     * True when any enabled module among kits, mail and economy cheques reports the player busy. A
     * module that is missing, disabled or has a null runtime is skipped. Null arguments or a
     * missing module manager count as not busy.
     */
    public static boolean isInventoryBusy(PluginStart start, Player player) {
        if (start == null || player == null || start.getModuleManager() == null) return false;
        return (start.getModuleManager().getModule("kits") instanceof KitsModule kitsModule
                && kitsModule.isEnabled()
                && kitsModule.kits() != null
                && kitsModule.kits().busy(player))
                || (start.getModuleManager().getModule("mail") instanceof MailModule mailModule
                && mailModule.isEnabled()
                && mailModule.mail() != null
                && mailModule.mail().busy(player))
                || (start.getModuleManager().getModule("economy") instanceof EconomyModule economyModule
                && economyModule.isEnabled()
                && economyModule.runtime() != null
                && economyModule.runtime().cheques() != null
                && economyModule.runtime().cheques().busy(player));
    }

    /**
     * Returns true when the caller may proceed. When the inventory is busy, the sender gets a
     * message naming the player, which may be someone else, and false is returned.
     */
    public static boolean guardInventoryNotBusy(PluginStart start, CommandSender sender, Player player) {
        if (!isInventoryBusy(start, player)) return true;
        send(start, sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
        return false;
    }

    /**
     * A player the sender cannot see gets the same PLAYER_NOT_FOUND reply as one who is offline,
     * so the reply does not reveal hidden players. A null input is echoed as an empty string.
     */
    @Nullable
    public static Player resolveVisibleOnlinePlayer(PluginStart start, CommandSender sender, String input) {
        if (start.getServer() == null || input == null || input.isBlank()) {
            send(start, sender, Messages.PLAYER_NOT_FOUND, "{player}", input == null ? "" : input);
            return null;
        }
        var player = start.getServer().getPlayer(input);
        if (player == null || !PlayerNameVisibility.canSeeTarget(sender, player)) {
            send(start, sender, Messages.PLAYER_NOT_FOUND, "{player}", input);
            return null;
        }
        return player;
    }

    /**
     * An empty list means no server, and no message is sent. Null means a message was already
     * sent. Callers treat both as failure.
     */
    @Nullable
    public static List<World> resolveWorlds(PluginStart start, CommandSender sender, @Nullable String input) {
        if (start.getServer() == null) return List.of();
        if (input == null || input.isBlank()) {
            // With no selector, a player sender targets their own world, while console falls back
            // to the server's first world.
            if (sender instanceof Player player && player.getWorld() != null) {
                return List.of(player.getWorld());
            }
            var worlds = start.getServer().getWorlds();
            if (worlds == null || worlds.isEmpty()) {
                send(start, sender, Messages.WORLD_NOT_FOUND, "{world}", "default");
                return null;
            }
            return List.of(worlds.get(0));
        }
        // "*" returns a mutable copy of every world, ignoring surrounding spaces.
        if ("*".equals(input.trim())) {
            var worlds = start.getServer().getWorlds();
            return worlds == null ? List.of() : new ArrayList<>(worlds);
        }
        var world = start.getServer().getWorld(input);
        if (world == null) {
            send(start, sender, Messages.WORLD_NOT_FOUND, "{world}", input);
            return null;
        }
        return List.of(world);
    }

    /**
     * Goes through onOwner, so on Folia the message is delivered on the sender's thread, and it is
     * dropped if a player sender has gone offline.
     */
    public static void send(PluginStart start, CommandSender sender, Messages key, String... replacements) {
        onOwner(start, sender, () -> sendDirect(start, sender, key, replacements));
    }

    /**
     * Used when no MessageManager exists: it fills in the built-in default text, substituting
     * {prefix} first and then each placeholder/value pair.
     */
    private static void sendDirect(PluginStart start, CommandSender sender, Messages key, String... replacements) {
        if (start != null && start.getMessageManager() != null) {
            start.getMessageManager().send(sender, key, replacements);
            return;
        }
        String message = key.getDefault().replace("{prefix}", Messages.PREFIX.getDefault());
        // Replacements are read in pairs, so a trailing unpaired token is ignored. For example,
        // ("{player}", "Steve") turns "{player} not found" into "Steve not found".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(MessageManager.colorize(message));
    }

    /**
     * Outside Folia, or without a scheduler, the task runs immediately on the calling thread.
     * Otherwise it is scheduled on the sender's owning thread and skipped if a player sender logs
     * out first.
     */
    public static void onOwner(PluginStart start, CommandSender sender, Runnable task) {
        if (!BukkitServerThread.isFolia() || start == null || start.getScheduler() == null) {
            task.run();
            return;
        }
        BukkitServerThread.onOwner(start, start.getScheduler(), sender, () -> {
            if (sender instanceof Player player && !player.isOnline()) return;
            task.run();
        });
    }

    public static void onTarget(PluginStart start, CommandSender sender, Player target, Runnable task) {
        onTarget(start, sender, target, task, () -> {
        });
    }

    /**
     * Runs the task on the target's entity thread while the target is still online. Otherwise
     * offlineFallback runs on the sender's thread instead.
     */
    public static void onTarget(PluginStart start, CommandSender sender, Player target, Runnable task, Runnable offlineFallback) {
        if (!BukkitServerThread.isFolia() || start == null || start.getScheduler() == null) {
            task.run();
            return;
        }
        ServerThread targetThread = BukkitServerThread.entity(start, target);
        // Already on the target's thread, so no scheduling is needed. Only the online check
        // decides between the task and the fallback.
        if (targetThread.isServerThread()) {
            if (target.isOnline()) task.run();
            else onOwner(start, sender, offlineFallback);
            return;
        }
        UUID targetId = target.getUniqueId();
        Runnable fallback = () -> onOwner(start, sender, offlineFallback);
        TaskHandle scheduled = start.getScheduler().runOn(targetThread, () -> {
            // The identity comparison rejects a target who reconnected in the meantime, because
            // the server then returns a different Player object for the same UUID, so the fallback
            // runs.
            var current = start.getServer() == null ? target : start.getServer().getPlayer(targetId);
            if (current == target && target.isOnline()) {
                task.run();
                return;
            }
            fallback.run();
        }, fallback, 0L);
        // Scheduling yielded no handle, so nothing will run on the target thread, and the fallback
        // runs at once.
        if (scheduled == TaskHandle.NONE) {
            fallback.run();
        }
    }

    /**
     * On Folia, the task runs inline only when already on the global server thread. Otherwise it
     * is queued there and runs later, after this method returns.
     */
    public static void onGlobal(PluginStart start, Runnable task) {
        if (!BukkitServerThread.isFolia() || start == null || start.getScheduler() == null) {
            task.run();
            return;
        }
        if (start.getScheduler().isServerThread()) task.run();
        else start.getScheduler().runOnServer(task);
    }

    /**
     * Unlike onTarget, there is no fallback. A null world runs the task inline rather than
     * dropping it.
     */
    public static void onRegion(PluginStart start, World world, int chunkX, int chunkZ, Runnable task) {
        if (!BukkitServerThread.isFolia() || start == null || start.getScheduler() == null || world == null) {
            task.run();
            return;
        }
        ServerThread regionThread = BukkitServerThread.region(start, world, chunkX, chunkZ);
        if (regionThread.isServerThread()) task.run();
        else start.getScheduler().runOn(regionThread, task, () -> {
        }, 0L);
    }

    /**
     * Writes one line, for example "[UtilitiesAudit] actor=Steve action=weather world=world
     * condition=Rain". A null sender is logged as "system".
     */
    public static void audit(PluginStart start, CommandSender sender, String action, String detail) {
        if (start == null || start.logger() == null) return;
        String actorName = sender == null ? "system" : sender.getName();
        start.logger().info("[UtilitiesAudit] actor=" + actorName + " action=" + action + " " + detail);
    }

    public static String formatMaterialName(Material material) {
        return material == null ? "Unknown" : titleCase(material.name());
    }

    /**
     * Splits on underscores and whitespace runs, capitalises the first letter of each part and
     * lowercases the rest with the root locale. For example, "DIAMOND_SWORD" becomes "Diamond
     * Sword".
     */
    public static String titleCase(String value) {
        if (value == null || value.isBlank()) return "";
        StringBuilder builder = new StringBuilder();
        for (String part : value.trim().split("[_\\s]+")) {
            if (part.isEmpty()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    public static String enchantName(@Nullable NamespacedKey key) {
        return key == null ? "Unknown" : titleCase(key.getKey());
    }

    /**
     * Color codes are stripped and control characters become spaces. If nothing is left after
     * trimming, the material name is used instead.
     */
    public static String itemName(@Nullable ItemStack item) {
        if (item == null) return "Unknown";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String sanitized = ChatColor.stripColor(meta.getDisplayName())
                    .replaceAll("[\\p{Cntrl}]", " ")
                    .trim();
            if (!sanitized.isEmpty()) return sanitized;
        }
        return formatMaterialName(item.getType());
    }

    /**
     * Items identified as non-vanilla in appearance, or carrying a behavior id, are shown as
     * "<appearance> (<material key>)". All others, and every item when no item service exists,
     * show only the namespaced material key.
     */
    public static String describeItem(PluginStart start, @Nullable ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "air";
        if (start != null && start.getItemService() != null) {
            var ref = start.getItemService().identify(item);
            if (ref.isPresent()) {
                ItemRef resolved = ref.get();
                if (!resolved.appearance().isVanilla() || resolved.behaviorId().isPresent()) {
                    return resolved.appearance().asString() + " (" + item.getType().getKey() + ")";
                }
            }
        }
        return item.getType().getKey().toString();
    }

    /**
     * Empty stacks with a non-positive amount count as air, as do null and AIR.
     */
    public static boolean isAir(@Nullable ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
