/*
 * Handles the /firework command, which edits or launches the firework rocket in the sender's main
 * hand. execute first requires a player holding a rocket with firework meta, then dispatches on
 * the first argument: clear, power/p, fire/f, or, for anything else, a list of key:value pairs
 * that build new effects. Every edit is made on a clone of the held stack, which is then written
 * back to the main hand. Each edit or launch then sends a message and calls UtilitySupport.audit.
 * complete offers tab suggestions for the same grammar, and parseColors and parseShape are
 * package-visible for reuse.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/** Allium {@code /firework}: clear, power, effect building, and plain or directed firing. */
public final class FireworkCommand implements SpecCommandHandler {

    /**
     * Used by fireLimit when no config is available or the config key is absent.
     */
    private static final int DEFAULT_FIRE_LIMIT = 10;
    /**
     * Upper bound on rockets per fire command, even if the configured limit is higher.
     */
    private static final int HARD_FIRE_LIMIT = 50;
    /**
     * Bounds for the power subcommand. The same numbers are offered by tab completion and shown in
     * the error message.
     */
    public static final int MIN_POWER = 0;
    public static final int MAX_POWER = 4;
    /**
     * Largest number of effects a held rocket may carry, counting effects it already has plus
     * newly built ones.
     */
    public static final int MAX_EFFECTS = 16;

    private final PluginStart plugin;

    public FireworkCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.FIREWORK;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        var sender = context.sender();
        // Console and other non-player senders are rejected, because every branch needs a held
        // item.
        if (!(sender instanceof Player player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Every subcommand needs a held rocket, so this check happens before dispatch. The meta
        // pattern variable is read later by fire and by the effect-count check.
        var stack = player.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(stack) || stack.getType() != Material.FIREWORK_ROCKET
                || !(stack.getItemMeta() instanceof FireworkMeta meta)) {
            UtilitySupport.send(plugin, player, Messages.FIREWORK_HOLD);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("clear".equals(sub)) {
            if (args.length != 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // Edits are refused while isInventoryBusy reports the player's inventory as busy.
            // Firing does not check this, because it never writes to the inventory.
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
                return;
            }
            // The clone is edited and then written back with setItemInMainHand, which replaces the
            // held item as a whole.
            ItemStack updated = stack.clone();
            FireworkMeta updatedMeta = (FireworkMeta) updated.getItemMeta();
            updatedMeta.clearEffects();
            updated.setItemMeta(updatedMeta);
            player.getInventory().setItemInMainHand(updated);
            UtilitySupport.send(plugin, player, Messages.FIREWORK_CLEARED);
            UtilitySupport.audit(plugin, player, "firework_clear", "cleared");
        } else if ("power".equals(sub) || "p".equals(sub)) {
            if (args.length != 2) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
                return;
            }
            // A non-number, or a number that overflows int such as 99999999999, becomes null here
            // and gets the same message as an out-of-range value like 5.
            Integer power = parseInt(args[1]);
            if (power == null || power < MIN_POWER || power > MAX_POWER) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_POWER,
                        "{min}", Integer.toString(MIN_POWER), "{max}", Integer.toString(MAX_POWER));
                return;
            }
            ItemStack updated = stack.clone();
            FireworkMeta updatedMeta = (FireworkMeta) updated.getItemMeta();
            updatedMeta.setPower(power);
            updated.setItemMeta(updatedMeta);
            player.getInventory().setItemInMainHand(updated);
            UtilitySupport.send(plugin, player, Messages.FIREWORK_POWER_SET, "{power}", Integer.toString(power));
            UtilitySupport.audit(plugin, player, "firework_power", "power=" + power);
        } else if ("fire".equals(sub) || "f".equals(sub)) {
            if (!player.hasPermission("allium.firework.fire")) {
                UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
                return;
            }
            // "fire" alone launches one rocket. A second argument that is numeric sets the count;
            // any other word, such as "aim", selects a single directed launch.
            if (args.length > 2) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            int count = 1;
            boolean directed = false;
            if (args.length == 2) {
                Integer parsed = parseInt(args[1]);
                if (parsed != null) {
                    // Zero and negative counts are rejected instead of being clamped.
                    if (parsed < 1) {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", args[1], "{key}", "amount");
                        return;
                    }
                    int limit = fireLimit();
                    // An oversized count is clamped rather than rejected. For example, 80 with a
                    // configured limit of 10 launches 10 rockets and tells the player the limit.
                    if (parsed > limit) {
                        count = limit;
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_FIRE_LIMIT, "{limit}", Integer.toString(limit));
                    } else {
                        count = parsed;
                    }
                } else {
                    directed = true;
                }
            }
            // The loop spawns count rockets at the player's feet. Directed mode never changes
            // count, so it always launches exactly one.
            for (int i = 0; i < count; i++) {
                Firework firework = player.getWorld().spawn(player.getLocation(), Firework.class);
                // Each rocket gets its own clone of the held meta, so capping the power below
                // affects only the launched rocket and not the held item.
                FireworkMeta copy = meta.clone();
                if (directed) {
                    // The look direction is a unit vector, so scaling it by 0.07 gives a slow
                    // push, and power is capped at 1 so the rocket bursts soon. For example, power
                    // 3 becomes 1, while power 0 is left as is.
                    Vector vector = player.getEyeLocation().getDirection().multiply(0.07D);
                    if (copy.getPower() > 1) copy.setPower(1);
                    firework.setVelocity(vector);
                }
                firework.setFireworkMeta(copy);
            }
            UtilitySupport.send(plugin, player, Messages.FIREWORK_FIRED, "{count}", Integer.toString(count));
            UtilitySupport.audit(plugin, player, "firework_fire", "count=" + count + " directed=" + directed);
        } else {
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
                return;
            }
            // The effect builder starts from args[0], so a first argument such as "color:red"
            // counts both as the subcommand and as the first pair.
            List<FireworkEffect> effects = new ArrayList<>();
            var builder = FireworkEffect.builder();
            // Each color key after the first closes the current builder into effects and starts a
            // new one. Fade, shape and effect keys modify whichever builder is open, including
            // pairs given before the first color. For example, "c:red s:star c:blue e:trail"
            // yields a red star effect and a blue effect with a trail.
            boolean colorSeen = false;
            for (String arg : args) {
                int separator = arg.indexOf(':');
                // This rejects a missing colon (-1), an empty key such as ":red" (0), and an empty
                // value such as "c:".
                if (separator <= 0 || separator == arg.length() - 1) {
                    UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", arg, "{key}", "meta");
                    context.sendInvalidArgs(spec().selfUsage());
                    return;
                }
                String key = arg.substring(0, separator).toLowerCase(Locale.ROOT);
                String value = arg.substring(separator + 1);
                switch (key) {
                    case "color", "colour", "c" -> {
                        if (colorSeen) {
                            effects.add(builder.build());
                            builder = FireworkEffect.builder();
                        }
                        List<Color> colors = parseColors(value);
                        if (colors == null) {
                            UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", value, "{key}", key);
                            return;
                        }
                        builder.withColor(colors);
                        colorSeen = true;
                    }
                    case "fade", "f" -> {
                        List<Color> colors = parseColors(value);
                        if (colors == null) {
                            UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", value, "{key}", key);
                            return;
                        }
                        builder.withFade(colors);
                    }
                    case "shape", "type", "s", "t" -> {
                        FireworkEffect.Type type = parseShape(value);
                        if (type == null) {
                            UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", value, "{key}", key);
                            return;
                        }
                        builder.with(type);
                    }
                    case "effect", "e" -> {
                        // The -1 limit keeps empty entries, so "trail," or "trail,,twinkle" fails
                        // on the empty name instead of silently skipping it.
                        for (String name : value.split(",", -1)) {
                            String normalized = name.trim().toLowerCase(Locale.ROOT);
                            if ("twinkle".equals(normalized) || "flicker".equals(normalized)) {
                                builder.flicker(true);
                            } else if ("trail".equals(normalized)) {
                                builder.trail(true);
                            } else {
                                UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", value, "{key}", key);
                                return;
                            }
                        }
                    }
                    default -> {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT, "{value}", value, "{key}", key);
                        context.sendInvalidArgs(spec().selfUsage());
                        return;
                    }
                }
            }
            // The last open builder is only added if a color was given. Without any color key,
            // effects stays empty and the command asks for a color.
            if (colorSeen) effects.add(builder.build());
            if (effects.isEmpty()) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_COLOR_REQUIRED);
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // The total counts effects already on the rocket. For example, a rocket with one
            // effect plus one new effect gives 2, which needs allium.firework.multiple; 15
            // existing plus 2 new gives 17, which exceeds MAX_EFFECTS.
            int current = meta.getEffectsSize();
            int total = current + effects.size();
            if (total > 1 && !player.hasPermission("allium.firework.multiple")) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_NO_MULTIPLE);
                return;
            }
            if (total > MAX_EFFECTS) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_TOO_MANY, "{max}", Integer.toString(MAX_EFFECTS));
                return;
            }
            ItemStack updated = stack.clone();
            FireworkMeta updatedMeta = (FireworkMeta) updated.getItemMeta();
            updatedMeta.addEffects(effects);
            updated.setItemMeta(updatedMeta);
            player.getInventory().setItemInMainHand(updated);
            UtilitySupport.send(plugin, player, Messages.FIREWORK_ADDED,
                    "{count}", Integer.toString(effects.size()), "{total}", Integer.toString(total));
            UtilitySupport.audit(plugin, player, "firework", "added=" + effects.size() + " total=" + total);
        }
    }

    /**
     * Suggestions are filtered by the lowercased prefix of the argument being typed. Senders
     * without allium.firework get nothing, and fire suggestions need allium.firework.fire.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.firework")) {
            return List.of();
        }
        if (args.length <= 1) {
            String current = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            // A direct color: argument continues the build flow.
            if (current.startsWith("color:") || current.startsWith("colour:") || current.startsWith("c:")) {
                return completeColors(current);
            }
            List<String> subs = new ArrayList<>();
            subs.add("clear");
            subs.add("power");
            subs.add("color:");
            if (sender.hasPermission("allium.firework.fire")) subs.add("fire");
            return subs.stream().filter(s -> s.startsWith(current)).toList();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        if ("clear".equals(sub)) {
            return List.of();
        }
        if ("power".equals(sub) || "p".equals(sub)) {
            return args.length == 2
                    ? List.of("0", "1", "2", "3", "4").stream().filter(value -> value.startsWith(current)).toList()
                    : List.of();
        }
        if ("fire".equals(sub) || "f".equals(sub)) {
            return args.length == 2 && sender.hasPermission("allium.firework.fire")
                    ? List.of("1", "3", "5", "aim").stream().filter(value -> value.startsWith(current)).toList()
                    : List.of();
        }
        // Value completion for later build arguments goes by the key prefix of the argument being
        // typed, not by the subcommand in args[0].
        if (current.startsWith("color:") || current.startsWith("colour:") || current.startsWith("c:")
                || current.startsWith("fade:") || current.startsWith("f:")) {
            return completeColors(current);
        }
        if (current.startsWith("shape:") || current.startsWith("type:") || current.startsWith("s:") || current.startsWith("t:")) {
            // The key prefix is kept exactly as typed, so "s:st" completes to "s:star" and
            // "shape:st" completes to "shape:star".
            String prefix = current.substring(0, current.indexOf(':') + 1);
            return List.of("ball", "large", "star", "creeper", "burst").stream().map(s -> prefix + s).filter(s -> s.startsWith(current)).toList();
        }
        if (current.startsWith("effect:") || current.startsWith("e:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            return List.of("trail", "twinkle", "trail,twinkle", "twinkle,trail").stream().map(s -> prefix + s).filter(s -> s.startsWith(current)).toList();
        }
        List<String> subs = new ArrayList<>(List.of("fade:", "shape:ball", "shape:large", "shape:star",
                "shape:creeper", "shape:burst", "effect:trail", "effect:twinkle", "effect:trail,twinkle"));
        // A further "color:" suggestion, which would start a second effect, is offered only to
        // senders allowed to build multiple effects.
        if (sender.hasPermission("allium.firework.multiple")) subs.add("color:");
        return subs.stream().filter(value -> value.startsWith(current)).toList();
    }

    private int fireLimit() {
        // The configured value of spawnmob.limit is clamped to the range 1 to 50. For example, 100
        // gives 50, 0 gives 1, and a missing config or key gives 10.
        return Math.max(1, Math.min(HARD_FIRE_LIMIT, plugin.getConfig() == null ? DEFAULT_FIRE_LIMIT
                : plugin.getConfig().getInt("spawnmob.limit", DEFAULT_FIRE_LIMIT)));
    }

    private static List<String> completeColors(String current) {
        // Only the part after the colon or the last comma is completed, and everything before it
        // is kept as the prefix. For example, "c:red,bl" splits into "c:red," and "bl", giving
        // "c:red,black" and "c:red,blue".
        int split = Math.max(current.indexOf(':'), current.lastIndexOf(',')) + 1;
        String prefix = current.substring(0, split);
        String last = current.substring(split);
        List<String> values = new ArrayList<>();
        for (DyeColor color : DyeColor.values()) {
            String name = color.name().toLowerCase(Locale.ROOT);
            // Suggestions are the lowercased DyeColor constant names, so they include underscores,
            // as in light_blue.
            if (name.startsWith(last)) values.add(prefix + name);
        }
        return values;
    }

    @Nullable
    static List<Color> parseColors(String value) {
        // Each comma-separated part is parsed by PotionCommand.parseColor, and one bad part makes
        // the whole list null. The -1 limit means a trailing comma produces an empty part, which
        // must itself parse.
        String[] parts = value.split(",", -1);
        List<Color> colors = new ArrayList<>(parts.length);
        for (String part : parts) {
            Color color = PotionCommand.parseColor(part);
            if (color == null) return null;
            colors.add(color);
        }
        return colors.isEmpty() ? null : colors;
    }

    @Nullable
    static FireworkEffect.Type parseShape(String value) {
        // Input is trimmed, lowercased and has hyphens turned into underscores, so "Ball-Large"
        // and "large_ball" both map to BALL_LARGE. Unknown names return null.
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "ball" -> FireworkEffect.Type.BALL;
            case "large", "ball_large", "large_ball" -> FireworkEffect.Type.BALL_LARGE;
            case "star" -> FireworkEffect.Type.STAR;
            case "creeper" -> FireworkEffect.Type.CREEPER;
            case "burst" -> FireworkEffect.Type.BURST;
            default -> null;
        };
    }

    @Nullable
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
