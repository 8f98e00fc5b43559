/*
 * Handles the tree and bigtree commands for a player sender. An optional argument picks the tree
 * type, and the tree grows on the block above the one the player targets within six blocks. All
 * work runs inside the region task for that spot's chunk. The tree is first generated into a list
 * of block states without placing anything. If every state passes the protection service, each one
 * is applied in its own chunk's region task.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public final class TreeCommand implements SpecCommandHandler {

    /**
     * Both specs share this class. The TreeType argument only sets the description text; the
     * default type is chosen later by comparing the handler's spec reference to BIG_TREE.
     */
    public static final CommandSpec TREE = spec("tree", List.of(), TreeType.TREE);
    public static final CommandSpec BIG_TREE = spec("bigtree", List.of("largetree"), TreeType.BIG_TREE);

    private final PluginStart plugin;
    private final CommandSpec spec;

    public TreeCommand(PluginStart plugin, CommandSpec spec) { this.plugin = plugin; this.spec = spec; }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        TreeType type = type(context.args());
        if (type == null) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        Block target = player.getTargetBlockExact(6);
        if (target == null) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_NO_TARGET);
            return;
        }
        // The sapling spot is the block above the target. Shifting right by 4 turns a block
        // coordinate into a chunk coordinate, so x 37 gives chunk 2 and x -1 gives chunk -1.
        Location location = target.getRelative(BlockFace.UP).getLocation();
        World world = player.getWorld();
        UtilitySupport.onRegion(plugin, world, location.getBlockX() >> 4, location.getBlockZ() >> 4, () -> {
            List<BlockState> blocks = new ArrayList<>();
            // Collect the states without placing them, so protection can be checked first.
            boolean grown = world.generateTree(location, ThreadLocalRandom.current(), type, state -> {
                blocks.add(state);
                return false;
            });
            // A false result and an empty capture both count as failure, so nothing is placed and
            // no protection check runs.
            if (!grown || blocks.isEmpty()) {
                UtilitySupport.send(plugin, player, Messages.TREE_FAILED);
                return;
            }
            ProtectionService protection = plugin.getProtectionService();
            // One denied location anywhere in the tree blocks the whole tree. With no protection
            // service, every state passes.
            if (protection != null && blocks.stream().anyMatch(state -> !protection.checkBlockBreak(player, state.getLocation(), "tree", null).allowed())) {
                UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
                return;
            }
            for (BlockState state : blocks) {
                // Tree blocks can lie in other chunks than the sapling, so each update is
                // scheduled in its own region. update(true, false) forces the type change and
                // skips physics.
                UtilitySupport.onRegion(plugin, state.getWorld(), state.getX() >> 4, state.getZ() >> 4, () -> state.update(true, false));
            }
            UtilitySupport.send(plugin, player, Messages.TREE_GROWN);
        });
    }

    private TreeType type(String[] args) {
        // With no argument the spec's own default is used. Any count other than zero or one is
        // invalid.
        if (args.length == 0) return spec == BIG_TREE ? TreeType.BIG_TREE : TreeType.TREE;
        if (args.length != 1) return null;
        // Case and dashes are normalised, so "big-tree" becomes BIG_TREE. An unknown name makes
        // valueOf throw and yields null.
        String value = args[0].toUpperCase(Locale.ROOT).replace('-', '_');
        try { return TreeType.valueOf(value); } catch (IllegalArgumentException exception) { return null; }
    }

    private static CommandSpec spec(String name, List<String> aliases, TreeType type) {
        String usage = "/" + name + " [type]";
        List<String> values = Arrays.stream(TreeType.values()).map(value -> value.name().toLowerCase(Locale.ROOT)).sorted().toList();
        return new CommandSpec(name, "allium", "essentials", aliases, "Grow a " + type.name().toLowerCase(Locale.ROOT).replace('_', ' '), usage, usage, "allium." + name, null, List.of(CommandArgSpec.optional("type", null, SuggestionSpec.literals(values, null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }
}
