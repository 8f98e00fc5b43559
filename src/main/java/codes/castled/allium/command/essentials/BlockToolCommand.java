/*
 * Handles two player-only block commands that share one handler class. One instance is built for
 * each spec (BREAK or SPAWNER), and execute branches on which spec it holds, comparing by
 * reference. Both paths first find the non-air block the player targets within six blocks. They
 * then ask the protection service, when there is one, whether a break is allowed there. The break
 * path breaks the block as the player. The spawner path parses a mob name, checks a per-mob
 * permission, optionally sets the spawn delay, and writes the spawner state back; tab completion
 * offers only mob names the sender may set.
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** Spawner editor, and the target-block break. */
public final class BlockToolCommand implements SpecCommandHandler {

    /**
     * Takes no arguments, so spec builds the usage "/break" and the base permission
     * "allium.break".
     */
    public static final CommandSpec BREAK = spec("break", List.of(), "Break the block you are looking at", "", List.of());
    /**
     * The usage becomes "/spawner <mob> [delay]" with the base permission "allium.spawner"; the
     * per-mob nodes are checked separately in canSetMob.
     */
    public static final CommandSpec SPAWNER = spec("spawner", List.of("changems", "mobspawner"), "Change the mob spawned by the spawner you are looking at", " <mob> [delay]", List.of(
            CommandArgSpec.required("mob", null, SuggestionSpec.none()),
            CommandArgSpec.optional("delay", null, SuggestionSpec.none())
    ));

    private final PluginStart plugin;
    /**
     * Must be one of the two static specs itself, because execute and complete test it with == and
     * not equals.
     */
    private final CommandSpec spec;

    public BlockToolCommand(PluginStart plugin, CommandSpec spec) {
        this.plugin = plugin;
        this.spec = spec;
    }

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
        String[] args = context.args();
        // BREAK needs exactly zero arguments and SPAWNER one or two, so "/spawner zombie 200"
        // passes while "/spawner" or "/break x" shows usage.
        if (spec == BREAK ? args.length != 0 : (args.length < 1 || args.length > 2)) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        // Reach is six blocks; when nothing or only air is in sight, the player gets the no-target
        // message.
        Block block = player.getTargetBlockExact(6);
        if (block == null || block.getType().isAir()) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_NO_TARGET);
            return;
        }
        ProtectionService protection = plugin.getProtectionService();
        // Both commands run this check, spawner editing included, with the spec's canonical name
        // as the action; a null service skips it.
        if (protection != null && !protection.checkBlockBreak(player, block.getLocation(), spec.canonicalName(), null).allowed()) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        if (spec == BREAK) {
            // A false result means the block was not broken, which is reported the same way as a
            // protection denial.
            if (!player.breakBlock(block)) {
                UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            }
            return;
        }

        // A real block that is not a spawner gets the spawner-specific no-target message.
        if (!(block.getState() instanceof CreatureSpawner spawner)) {
            UtilitySupport.send(plugin, player, Messages.SPAWNER_NO_TARGET);
            return;
        }
        // Names that are unknown or fail spawnableMob come back null and show usage.
        EntityType mob = parseMob(args[0]);
        if (mob == null) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        if (!canSetMob(player, mob)) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "spawner " + args[0]);
            return;
        }
        if (args.length == 2) {
            final int delay;
            try {
                delay = Integer.parseInt(args[1]);
                // Negative numbers are thrown into the same catch as non-numeric text, so "-5" and
                // "abc" both report an invalid number.
                if (delay < 0) throw new NumberFormatException();
            } catch (NumberFormatException ignored) {
                UtilitySupport.send(plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
            // Neither the delay nor the mob type takes effect on the block until update below
            // writes the state back.
            spawner.setDelay(delay);
        }
        spawner.setSpawnedType(mob);
        // Not forced and without physics; a false return is reported as denied and skips the
        // success message.
        if (!spawner.update(false, false)) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        UtilitySupport.send(plugin, player, Messages.SPAWNER_SET, "{mob}", mobName(mob));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first argument of the spawner command gets suggestions.
        if (spec != SPAWNER || args.length != 1) return List.of();
        String needle = args[0].toLowerCase(Locale.ROOT);
        // Uses the same spawnableMob filter as parseMob, so every suggestion parses, then keeps
        // names the sender may set that start with the typed prefix, sorted.
        return Arrays.stream(EntityType.values())
                .filter(BlockToolCommand::spawnableMob)
                .filter(mob -> canSetMob(sender, mob))
                .map(BlockToolCommand::mobName)
                .filter(name -> name.startsWith(needle))
                .sorted()
                .toList();
    }

    /**
     * Matches case-insensitively and drops an optional "minecraft:" prefix, so "Minecraft:Zombie"
     * becomes "zombie"; it returns null when no spawnable type has that key.
     */
    private static EntityType parseMob(String input) {
        String name = input.toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
        String finalName = name;
        return Arrays.stream(EntityType.values())
                .filter(BlockToolCommand::spawnableMob)
                .filter(type -> mobName(type).equals(finalName))
                .findFirst()
                .orElse(null);
    }

    private static boolean spawnableMob(EntityType type) {
        // Keeps living, spawnable entity types, with armor stands excluded by hand.
        return type.isAlive() && type.isSpawnable() && type != EntityType.ARMOR_STAND;
    }

    private static String mobName(EntityType type) {
        // The key without its namespace, for example "zombie", used for parsing, completion,
        // permissions and messages alike.
        return type.getKey().getKey();
    }

    /** An explicit node wins both ways; otherwise the wildcard applies. */
    private static boolean canSetMob(CommandSender sender, EntityType type) {
        // For a zombie the node is "allium.spawner.zombie"; if that node is set to false, it
        // denies even a sender who holds the wildcard.
        String node = "allium.spawner." + mobName(type);
        return sender.isPermissionSet(node) ? sender.hasPermission(node) : sender.hasPermission("allium.spawner.*");
    }

    private static CommandSpec spec(String name, List<String> aliases, String description, String argsUsage, List<CommandArgSpec> args) {
        // The same string fills both usage fields of the spec, and the permission is "allium."
        // plus the name.
        String usage = "/" + name + argsUsage;
        return new CommandSpec(name, "allium", "essentials", aliases, description, usage, usage,
                "allium." + name, null, args, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    }
}
