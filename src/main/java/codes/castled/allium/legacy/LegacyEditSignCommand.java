/*
 * Handles the player-only editsign command, which sets, clears, copies or pastes the text of the
 * sign the player is looking at. execute validates the arguments, finds a sign within reach, runs
 * canEdit and builds the new lines. It then fires a SignChangeEvent and writes whatever lines the
 * listeners leave. Copied text lives in a per-player clipboard keyed by UUID, which persists
 * across calls until forget or clear removes it.
 */
package codes.castled.allium.legacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Player-only sign editor. Requires an in-reach sign and plugin/vanilla build protection. */
final class LegacyEditSignCommand {
    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    /**
     * Holds one copy of the sign lines per player; copy replaces the entry and paste reads it.
     */
    private final Map<UUID, String[]> clipboard = new HashMap<>();

    LegacyEditSignCommand(JavaPlugin plugin, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendPrefixed(sender, ChatColor.RED + "Only players can edit signs.");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("allium.editsign")) return denied(player);
        // Returning false marks the input as invalid without sending any message here.
        if (args.length == 0) return false;
        String action = args[0].toLowerCase(Locale.ROOT);
        boolean set = "set".equals(action);
        boolean clear = "clear".equals(action);
        // Accepted shapes are set with a line and at least one word, clear alone or with a line,
        // and copy or paste alone; for example "set 2 Hello world" passes while "copy 1" does not.
        if (!((set && args.length >= 3) || (clear && args.length <= 2)
                || (args.length == 1 && ("copy".equals(action) || "paste".equals(action))))) return false;
        boolean hasLine = set || (clear && args.length == 2);
        if (hasLine && !args[1].matches("[1-4]")) {
            messages.sendPrefixed(sender, ChatColor.RED + "Choose a sign line from 1 to 4.");
            return true;
        }
        // Converts the 1–4 input to an array index 0–3; -1 means no single line.
        int line = hasLine ? Integer.parseInt(args[1]) - 1 : -1;
        String text = set ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        // Text longer than 384 characters is rejected through the false return.
        if (text.length() > 384) return false;

        // A null material set leaves only air transparent, so the first non-air block within 6
        // blocks is taken.
        Block block = player.getTargetBlock((Set<Material>) null, 6);
        BlockState state = block == null ? null : block.getState();
        if (!(state instanceof Sign)) {
            messages.send(sender, "utility.edit-sign-target", "{prefix} &cLook at a nearby sign.");
            return true;
        }
        if (!canEdit(player, block)) return denied(player);
        UUID id = player.getUniqueId();
        // Cloned so that editing changes never touches the array held by the sign state.
        String[] changes = ((Sign) state).getLines().clone();
        if ("copy".equals(action)) {
            clipboard.put(id, changes);
            messages.send(player, "utility.edit-sign-copied", "{prefix} &aSign text copied.");
            return true;
        } else if ("paste".equals(action)) {
            String[] saved = clipboard.get(id);
            if (saved == null) {
                messages.send(player, "utility.edit-sign-no-copy", "{prefix} &cCopy a sign first.");
                return true;
            }
            // Pasted from a clone so later edits cannot alter the stored clipboard entry.
            changes = saved.clone();
        } else if (line >= 0) {
            // Colour codes written with & are translated only for holders of
            // allium.editsign.color; others get the text literally.
            changes[line] = player.hasPermission("allium.editsign.color")
                    ? ChatColor.translateAlternateColorCodes('&', text) : text;
        } else {
            Arrays.fill(changes, "");
        }

        // Other plugins see the proposed lines and may cancel or rewrite them; the lines written
        // below come from the event, not from changes.
        SignChangeEvent proposal = new SignChangeEvent(block, player, changes);
        plugin.getServer().getPluginManager().callEvent(proposal);
        if (proposal.isCancelled()) return denied(player);
        // Re-read after the listeners ran, because the block may no longer be a sign.
        BlockState current = block.getState();
        if (!(current instanceof Sign)) return denied(player);
        Sign sign = (Sign) current;
        for (int i = 0; i < changes.length; i++) sign.setLine(i, proposal.getLine(i));
        // update(false, false) neither forces the write nor applies physics; a false result is
        // reported as denied.
        if (sign.update(false, false)) {
            messages.send(player, "utility.edit-sign-changed", "{prefix} &aSign text updated.");
            return true;
        }
        return denied(player);
    }

    private boolean canEdit(Player player, Block block) {
        // Non-op players cannot edit inside the spawn radius of the first loaded world, measured
        // as a square on X and Z: with radius 16 and spawn at 0,0, a sign at 16,-10 is blocked but
        // one at 17,0 is not.
        int spawnProtection = plugin.getServer().getSpawnRadius();
        List<World> worlds = plugin.getServer().getWorlds();
        if (!player.isOp() && spawnProtection > 0 && !worlds.isEmpty()
                && worlds.get(0).equals(block.getWorld())) {
            Location spawn = block.getWorld().getSpawnLocation();
            if (Math.abs(block.getX() - spawn.getBlockX()) <= spawnProtection
                    && Math.abs(block.getZ() - spawn.getBlockZ()) <= spawnProtection) return false;
        }
        // A simulated break with drops turned off lets protection plugins veto the edit; this code
        // only fires the event and never breaks the block.
        BlockBreakEvent protection = new BlockBreakEvent(block, player);
        protection.setDropItems(false);
        plugin.getServer().getPluginManager().callEvent(protection);
        return !protection.isCancelled();
    }

    private boolean denied(Player player) {
        messages.send(player, "utility.block-tool.denied", "{prefix} &cYou cannot change that block.");
        return true;
    }

    List<String> complete(String[] args, String prefix) {
        // The first argument suggests the actions, and the second suggests line numbers only after
        // set or clear; the prefix match is case-sensitive.
        List<String> values = args.length == 1 ? Arrays.asList("set", "clear", "copy", "paste")
                : args.length == 2 && ("set".equalsIgnoreCase(args[0]) || "clear".equalsIgnoreCase(args[0]))
                ? Arrays.asList("1", "2", "3", "4") : Collections.emptyList();
        return values.stream().filter(value -> value.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Drops one player's stored copy, while clear() drops every player's copy.
     */
    void forget(UUID player) { clipboard.remove(player); }
    void clear() { clipboard.clear(); }
}
