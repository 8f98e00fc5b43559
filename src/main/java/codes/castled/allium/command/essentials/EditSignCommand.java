/*
 * Handles /editsign for a player looking at a sign within six blocks. It checks the action and
 * line, picks the sign side that faces the player, and checks block-break protection before any
 * action. Copy stores that side's four lines in a per-player clipboard. Set, clear and paste build
 * a new line array, which is refused when the side is waxed or locked. The new lines pass through
 * a SignChangeEvent, and only the event's lines are written back.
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
import java.util.WeakHashMap;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.util.Vector;

public final class EditSignCommand implements SpecCommandHandler {
    private static final String USAGE = "/editsign <set|clear|copy|paste> [line] [text]";
    public static final CommandSpec SPEC = new CommandSpec("editsign", "allium", "essentials", List.of("sign"), "Edit or copy text on the sign face you are looking at", USAGE, USAGE, "allium.editsign", null, List.of(CommandArgSpec.required("action",
        null,
        SuggestionSpec.literals(List.of("set", "clear", "copy", "paste"),
            null)),
        CommandArgSpec.optional("line", null, SuggestionSpec.literals(List.of("1", "2", "3", "4"),
            null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
    private final PluginStart plugin;
    /**
     * Weak keys mean a copied sign is kept only while the server still holds that Player object;
     * each copy overwrites the previous entry, and paste reads it.
     */
    private final Map<Player, String[]> clipboard = new WeakHashMap();

    public EditSignCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    public CommandSpec spec() {
        return SPEC;
    }

    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(this.plugin, context.sender(), Messages.PLAYER_ONLY);
        } else {
            String[] args = context.args();
            // With no arguments the action is the empty string, which matches no case and ends at
            // the usage message.
            String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            boolean set = action.equals("set");
            // Argument counts per action: set needs a line and at least one word of text, clear
            // takes an optional line, and copy and paste take nothing more; for example "clear 2
            // x" has three arguments and is rejected.
            boolean valid = set && args.length >= 3 || action.equals("clear") && args.length <= 2 || (action.equals("copy") || action.equals("paste")) && args.length == 1;
            if (!valid) {
                context.sendInvalidArgs(USAGE);
            } else {
                // Stays -1 for copy, paste and a bare clear, where -1 later means clear every
                // line; otherwise it holds the zero-based index, so "2" becomes 1.
                int line = -1;
                if (set || action.equals("clear") && args.length == 2) {
                    if (!args[1].matches("[1-4]")) {
                        UtilitySupport.send(this.plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                        return;
                    }

                    line = Integer.parseInt(args[1]) - 1;
                }

                Block block = player.getTargetBlockExact(6);
                if (block != null && block.getState() instanceof Sign sign) {
                    Side side = facing(player, sign);
                    ProtectionService protection = this.plugin.getProtectionService();
                    // The protection check runs as a block break for every action, copy included;
                    // when no protection service is present, no check is made.
                    if (protection != null && !protection.checkBlockBreak(player, block.getLocation(), "editsign", null).allowed()) {
                        UtilitySupport.send(this.plugin, player, Messages.BLOCK_TOOL_DENIED);
                    } else {
                        String[] lines = sign.getSide(side).getLines().clone();
                        if (action.equals("copy")) {
                            this.clipboard.put(player, lines);
                            UtilitySupport.send(this.plugin, player, Messages.EDIT_SIGN_COPIED);
                        } else {
                            // Per-side key, sign_front or sign_back; if it is in the sign's
                            // persistent data, that side counts as locked, and only copy still
                            // works on it.
                            NamespacedKey key = new NamespacedKey(PluginStart.bukkitPlugin(this.plugin), "sign_" + side.name().toLowerCase(Locale.ROOT));
                            if (!waxed(sign) && !sign.getPersistentDataContainer().getKeys().contains(key)) {
                                if (action.equals("paste")) {
                                    String[] copied = this.clipboard.get(player);
                                    if (copied == null) {
                                        UtilitySupport.send(this.plugin, player, Messages.EDIT_SIGN_NO_COPY);
                                        return;
                                    }

                                    // Cloned so the array handed to the event is separate from the
                                    // clipboard entry.
                                    lines = copied.clone();
                                } else if (set) {
                                    // Words from the third argument on are rejoined with single
                                    // spaces, so "set 2 Hello world" writes "Hello world" to index
                                    // 1; joined text over 384 characters is rejected.
                                    String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                                    if (text.length() > 384) {
                                        context.sendInvalidArgs(USAGE);
                                        return;
                                    }

                                    // Ampersand colour codes are translated only for players with
                                    // the colour permission; others get the text as typed.
                                    lines[line] = player.hasPermission("allium.editsign.color") ? ChatColor.translateAlternateColorCodes('&', text) : text;
                                } else if (line >= 0) {
                                    lines[line] = "";
                                } else {
                                    Arrays.fill(lines, "");
                                }

                                // Listeners may cancel the event or change its lines, so the lines
                                // written below come from the event and not from the local array.
                                SignChangeEvent event = new SignChangeEvent(block, player, lines, side);
                                this.plugin.getServer().getPluginManager().callEvent(event);
                                // The state is read again and the wax check repeated because
                                // listeners ran in between; a cancelled event, or a block that is
                                // no longer an unwaxed sign, gets the denied message.
                                if (!event.isCancelled() && block.getState() instanceof Sign changed && !waxed(changed)) {
                                    for(int index = 0; index < 4; ++index) {
                                        changed.getSide(side).setLine(index, event.getLine(index));
                                    }

                                    // The state is not forced onto a block whose type has changed,
                                    // and no physics is applied; when the update returns false, no
                                    // success message is sent.
                                    if (changed.update(false, false)) {
                                        UtilitySupport.send(this.plugin, player, Messages.EDIT_SIGN_CHANGED);
                                    }
                                } else {
                                    UtilitySupport.send(this.plugin, player, Messages.BLOCK_TOOL_DENIED);
                                }
                            } else {
                                UtilitySupport.send(this.plugin, player, Messages.EDIT_SIGN_LOCKED);
                            }
                        }
                    }
                } else {
                    UtilitySupport.send(this.plugin, player, Messages.EDIT_SIGN_TARGET);
                }
            }
        }
    }

    // A sign whose wax state can't be read is treated as waxed.
    private static boolean waxed(Sign sign) {
        try {
            return Boolean.TRUE.equals(Sign.class.getMethod("isWaxed").invoke(sign));
        } catch (ReflectiveOperationException | LinkageError e) {
            return true;
        }
    }

    // The back side is chosen when the player stands behind the sign's facing direction.
    private static Side facing(Player player, Sign sign) {
        BlockData data = sign.getBlockData();
        BlockFace face = data instanceof Directional directional ? directional.getFacing() : (data instanceof Rotatable rotatable ? rotatable.getRotation() : null);
        // With no facing data the front vector is zero, the dot product is 0, and FRONT is chosen.
        // For a sign facing south, front is (0,0,1), and an eye two blocks north of its centre
        // gives a sight vector with z = -2, so the dot product is -2 and BACK is chosen.
        Vector front = face == null ? new Vector() : face.getDirection();
        Vector sight = player.getEyeLocation().toVector().subtract(sign.getLocation().add(0.5, 0.5, 0.5).toVector());
        return front.dot(sight) < 0.0 ? Side.BACK : Side.FRONT;
    }
}
