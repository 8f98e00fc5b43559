/*
 * Reports items whose stored signature names a key ID this server does not hold, without changing
 * any inventory. The known IDs are snapshotted once from the signer at construction. After
 * install, players who join are checked through onJoin, and players already online are queued and
 * checked one per scheduled run. Each player's inventory and ender chest go through auditStack,
 * and markReported makes sure each unknown ID is logged at most once.
 */
package codes.castled.allium.item;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ItemSigningKeyAudit implements Listener {
    /**
     * Immutable copy taken at construction, so key IDs the signer gains later still count as
     * unknown here.
     */
    private final Set<String> knownKeys;
    /**
     * Unknown IDs already logged; it only grows, up to 64 entries.
     */
    private final Set<String> reportedKeys = new HashSet<>();
    private final Consumer<String> criticalLogger;

    public ItemSigningKeyAudit(ItemHmacSigner signer, Consumer<String> criticalLogger) {
        this.knownKeys = Set.copyOf(signer.keyIds());
        this.criticalLogger = criticalLogger;
    }

    public void install(Plugin plugin, TaskScheduler scheduler) {
        Plugin bukkitPlugin = PluginStart.bukkitPlugin(plugin);
        // Registering before taking the snapshot means a player who joins afterwards is still
        // covered by onJoin.
        plugin.getServer().getPluginManager().registerEvents(this, bukkitPlugin);
        // A fixed copy of the players online right now; nothing is added to it later.
        ArrayDeque<Player> pending = new ArrayDeque<>(plugin.getServer().getOnlinePlayers());
        if (pending.isEmpty()) {
            return;
        }
        // Audit players already online one at a time, spread across ticks.
        scheduler.repeatOnServer(() -> {
            // Takes one player per run, so a full server is spread over many runs instead of one
            // long pass.
            Player player = pending.poll();
            if (player != null) {
                Runnable inspect = () -> {
                    // The player may have left while waiting in the queue, so offline players are
                    // skipped.
                    if (player.isOnline()) auditPlayer(player);
                };
                if (BukkitServerThread.isFolia()) {
                    // Under Folia an entity's inventory must be read on that entity's own thread,
                    // so the check is handed to the player's scheduler rather than run inline.
                    BukkitServerThread.runFor(plugin, scheduler, player, inspect, () -> {}, 0L);
                } else {
                    inspect.run();
                }
            }
            // Reports whether any players are still queued; the last run, which empties the queue,
            // returns false.
            return !pending.isEmpty();
        }, 50L, 50L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        auditPlayer(event.getPlayer());
    }

    private void auditPlayer(Player player) {
        for (ItemStack stack : player.getInventory().getContents()) auditStack(stack);
        for (ItemStack stack : player.getEnderChest().getContents()) auditStack(stack);
    }

    void auditStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;
        String signature = meta.getPersistentDataContainer().get(ItemService.KEY_SIGNATURE, PersistentDataType.STRING);
        if (signature == null) return;
        // The limit of -1 keeps trailing empty fields, so "k1:" splits into two parts and counts
        // as having a key ID.
        String[] parts = signature.split(":", -1);
        if (parts.length < 2) return;
        // A signature such as "v2:k1:abc" yields "k1", while "k1:abc" yields "k1"; a leading "v"
        // field with only two parts is taken as the ID itself.
        String keyId = (parts[0].startsWith("v") && parts.length >= 3) ? parts[1] : parts[0];
        // Known IDs return before markReported, so only unknown IDs use up the report budget.
        if (knownKeys.contains(keyId) || !markReported(keyId)) return;
        // Any character outside letters, digits, "_", "." and "-" becomes "?", and the ID is cut
        // to 80 characters, so raw item data cannot add line breaks or unbounded text to the log.
        String safeKeyId = keyId.replaceAll("[^A-Za-z0-9_.-]", "?");
        if (safeKeyId.length() > 80) safeKeyId = safeKeyId.substring(0, 80);
        criticalLogger.accept("CRITICAL HMAC KEY MISMATCH: loaded inventory contains item signed with "
                + "unknown key ID '" + safeKeyId + "'. Restore its key in .item-hmac-secret before use; "
                + "active/retired IDs: " + knownKeys + ". Inventory metadata was left unchanged.");
    }

    /**
     * Synchronized because Folia may run audits on several region threads at once. Once 64 IDs are
     * stored, every new ID returns false and is never logged.
     */
    private synchronized boolean markReported(String keyId) {
        return reportedKeys.size() < 64 && reportedKeys.add(keyId);
    }
}
