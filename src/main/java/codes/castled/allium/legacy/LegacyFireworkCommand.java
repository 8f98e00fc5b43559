/*
 * Edits the firework rocket held in the player's main hand and launches copies of it, chosen by
 * the first argument: clear, power/p, fire/f, or otherwise a list of key:value effect tokens.
 * Every edit changes the held item's FireworkMeta and then puts a cloned stack carrying that meta
 * back into the hand. Player messages go through notify(), which prefixes each key with
 * utility.firework. and passes a fallback text and placeholder pairs. complete() offers tab
 * suggestions for the same operations.
 */
package codes.castled.allium.legacy;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The interactive firework builder behind the
 * {@code /firework} command.
 */
final class LegacyFireworkCommand {
    /**
     * Counts existing plus newly built effects; addEffects refuses the whole batch when the sum
     * would go over this.
     */
    private static final int MAX_EFFECTS = 16;

    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;

    LegacyFireworkCommand(LegacyConfigManager config, LegacyMessageManager messages) {
        this.config = config;
        this.messages = messages;
    }

    /**
     * Checks run in order: player sender, then usage (false on no arguments), then permission,
     * then the held item, so a console sender gets the player-only text even with no arguments.
     * Any unmatched first argument falls through to addEffects, which parses every argument, the
     * first included, as an effect token.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendPrefixed(sender, ChatColor.RED + "Only players can use /firework.");
            return true;
        }
        if (args.length == 0) return false;

        Player player = (Player) sender;
        if (!player.hasPermission("allium.firework")) {
            messages.sendPrefixed(player, ChatColor.RED + "You do not have permission to edit fireworks.");
            return true;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemMeta itemMeta = held == null ? null : held.getItemMeta();
        // Air, a non-rocket item and a null meta all fail this instanceof check.
        if (!(itemMeta instanceof FireworkMeta)) {
            notify(player, "hold", "&cHold a firework rocket in your main hand.");
            return true;
        }

        FireworkMeta meta = (FireworkMeta) itemMeta;
        String operation = args[0].toLowerCase(Locale.ROOT);
        switch (operation) {
            case "clear":
                if (args.length != 1) return false;
                meta.clearEffects();
                replace(player, held, meta);
                notify(player, "cleared", "&aCleared all effects from the held firework.");
                return true;
            case "power":
            case "p":
                if (args.length != 2) return false;
                Integer power = parseInt(args[1]);
                // A non-integer such as "x", or a power outside 0 to 4, gets the range message
                // rather than usage.
                if (power == null || power < 0 || power > 4) {
                    notify(player, "invalid-power", "&cFirework power must be from {min} to {max}.",
                            "{min}", "0", "{max}", "4");
                    return true;
                }
                meta.setPower(power);
                replace(player, held, meta);
                notify(player, "power-set", "&aSet held firework power to {power}.",
                        "{power}", power.toString());
                return true;
            case "fire":
            case "f":
                return fire(player, meta, args);
            default:
                return addEffects(player, held, meta, args);
        }
    }

    /**
     * With no second argument or "aim" the count is 1; otherwise it is the parsed number, which
     * must be at least 1. The cap is spawnmob.limit (default 10) clamped into 1..50, so a
     * configured 200 becomes 50 and 0 becomes 1. For example, "/firework fire 30" with the default
     * launches 10 and reports the clamp.
     */
    private boolean fire(Player player, FireworkMeta meta, String[] args) {
        if (!player.hasPermission("allium.firework.fire")) {
            messages.sendPrefixed(player, ChatColor.RED + "You do not have permission to launch fireworks.");
            return true;
        }
        if (args.length > 2) return false;
        boolean directed = args.length == 2 && "aim".equalsIgnoreCase(args[1]);
        Integer count = args.length == 1 || directed ? Integer.valueOf(1) : parseInt(args[1]);
        if (count == null || count < 1) {
            return invalid(player, "amount", args[1]);
        }
        int limit = Math.max(1, Math.min(50, config.raw().getInt("spawnmob.limit", 10)));
        if (count > limit) {
            count = limit;
            notify(player, "fire-limit", "&eClamped firework launch count to {limit}.",
                    "{limit}", Integer.toString(limit));
        }
        // The clone lets aim lower the launch power to at most 1 without changing the held
        // rocket's meta.
        FireworkMeta launchMeta = meta.clone();
        if (directed && launchMeta.getPower() > 1) launchMeta.setPower(1);

        int launched = 0;
        for (int i = 0; i < count; i++) {
            Firework rocket = player.getWorld().spawn(player.getLocation(), Firework.class);
            // Rockets that come back null or invalid are skipped and not counted, so the reported
            // number can be below the requested one.
            if (rocket == null || !rocket.isValid()) continue;
            // The unit look direction is scaled to 0.07 blocks per tick, a small push toward where
            // the player is looking.
            if (directed) rocket.setVelocity(player.getEyeLocation().getDirection().multiply(0.07));
            rocket.setFireworkMeta(launchMeta);
            launched++;
        }
        notify(player, "fired", "&aLaunched {count} firework(s).", "{count}", Integer.toString(launched));
        return true;
    }

    /**
     * Each token must be key:value with both sides non-empty. A colour token after an earlier
     * colour finishes the current builder and starts a new one. So fade, shape and effect tokens
     * join the effect of the latest colour before them, or the first effect if no colour has come
     * yet. For example, "color:red shape:star color:blue effect:trail" builds a red star and a
     * blue effect with a trail. Any bad token aborts with nothing changed.
     */
    private boolean addEffects(Player player, ItemStack held, FireworkMeta meta,
                               String[] args) {
        java.util.List<FireworkEffect> effects = new java.util.ArrayList<>();
        FireworkEffect.Builder builder = FireworkEffect.builder();
        boolean hasColor = false;
        for (String arg : args) {
            int split = arg.indexOf(':');
            if (split <= 0 || split == arg.length() - 1) {
                return invalid(player, "effect", arg);
            }
            String key = arg.substring(0, split).toLowerCase(Locale.ROOT);
            String value = arg.substring(split + 1);
            switch (key) {
                case "c":
                case "colour":
                case "color":
                    List<Color> primary = colors(value);
                    if (primary.isEmpty()) return invalid(player, key, value);
                    if (hasColor) {
                        effects.add(builder.build());
                        builder = FireworkEffect.builder();
                    }
                    builder.withColor(primary);
                    hasColor = true;
                    break;
                case "f":
                case "fade":
                    List<Color> fades = colors(value);
                    if (fades.isEmpty()) return invalid(player, key, value);
                    builder.withFade(fades);
                    break;
                case "s":
                case "t":
                case "shape":
                case "type":
                    FireworkEffect.Type type = shape(value);
                    if (type == null) return invalid(player, key, value);
                    builder.with(type);
                    break;
                case "e":
                case "effect":
                    // Splitting with -1 keeps empty pieces, so "trail," yields an empty flag that
                    // is rejected instead of ignored.
                    for (String flag : value.toLowerCase(Locale.ROOT).split(",", -1)) {
                        switch (flag) {
                            case "trail":
                                builder.trail(true);
                                break;
                            case "flicker":
                            case "twinkle":
                                builder.flicker(true);
                                break;
                            default:
                                return invalid(player, key, flag);
                        }
                    }
                    break;
                default:
                    return invalid(player, key, value);
            }
        }
        // This check comes after parsing, so invalid tokens are reported before a missing colour,
        // and a colourless builder is never built.
        if (!hasColor) {
            notify(player, "color-required", "&cUse color:red,blue to specify at least one colour.");
            return true;
        }
        effects.add(builder.build());
        // For example, a rocket holding 15 effects plus 2 new ones totals 17 and is refused, and
        // nothing is added.
        int total = meta.getEffectsSize() + effects.size();
        if (total > MAX_EFFECTS) {
            notify(player, "too-many", "&cA firework can hold at most {max} effects.",
                    "{max}", Integer.toString(MAX_EFFECTS));
            return true;
        }
        // The permission is checked against the resulting total, so adding a single effect to a
        // rocket that already has one also needs it.
        if (total > 1 && !player.hasPermission("allium.firework.multiple")) {
            notify(player, "no-multiple", "&cYou do not have permission to add multiple effects.");
            return true;
        }
        meta.addEffects(effects);
        replace(player, held, meta);
        notify(player, "added", "&aAdded {count} effect(s) to the held firework ({total} total).",
                "{count}", Integer.toString(effects.size()), "{total}", Integer.toString(total));
        return true;
    }

    /**
     * The meta is set on a clone and the clone goes into the main hand, which leaves the passed-in
     * stack itself unchanged.
     */
    private static void replace(Player player, ItemStack held, FireworkMeta meta) {
        ItemStack copy = held.clone();
        copy.setItemMeta(meta);
        player.getInventory().setItemInMainHand(copy);
    }

    private static java.util.List<Color> colors(String value) {
        java.util.List<Color> colors = new java.util.ArrayList<>();
        // Splitting with -1 keeps empty fields, so "red," also checks an empty field. Any field
        // that comes back null makes the whole list empty, and callers treat an empty list as
        // invalid.
        for (String field : value.split(",", -1)) {
            Color color = LegacyCompat.parseDyeColor(field);
            if (color == null) return Collections.emptyList();
            colors.add(color);
        }
        return colors;
    }

    private static FireworkEffect.Type shape(String value) {
        // Accepts lowercase and hyphens, and maps LARGE and LARGE_BALL to BALL_LARGE; for example,
        // "large-ball" becomes LARGE_BALL and then BALL_LARGE.
        String name = value.toUpperCase(Locale.ROOT).replace('-', '_');
        if ("LARGE".equals(name) || "LARGE_BALL".equals(name)) name = "BALL_LARGE";
        try {
            return FireworkEffect.Type.valueOf(name);
        } catch (IllegalArgumentException failure) {
            return null;
        }
    }

    private static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException failure) {
            return null;
        }
    }

    /**
     * Always returns true, so a bad value shows its own message rather than usage text.
     */
    private boolean invalid(Player player, String key, String value) {
        notify(player, "invalid-format", "&cInvalid value {value} for {key}.",
                "{value}", value, "{key}", key);
        return true;
    }

    private void notify(Player player, String key, String fallback, String... replacements) {
        messages.send(player, "utility.firework." + key, "{prefix} " + fallback, replacements);
    }

    /**
     * Suggestions depend on position: first-word operations, then power levels 0 to 4 or fire's
     * "1"/"aim" as the second word, and effect tokens after that. Only the full words "power" and
     * "fire" trigger second-word suggestions, not "p" or "f". Matching uses startsWith against
     * prefix as given, with no case folding.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        List<String> values;
        if (args.length == 1) {
            values = new java.util.ArrayList<>(java.util.Arrays.asList("clear", "power", "color:"));
            if (sender.hasPermission("allium.firework.fire")) values.add("fire");
        } else if (args.length == 2 && "power".equalsIgnoreCase(args[0])) {
            values = java.util.Arrays.asList("0", "1", "2", "3", "4");
        } else if (args.length == 2 && "fire".equalsIgnoreCase(args[0])
                && sender.hasPermission("allium.firework.fire")) {
            values = java.util.Arrays.asList("1", "aim");
        } else if (args.length <= 1) {
            return Collections.emptyList();
        } else {
            values = java.util.Arrays.asList(
                    "fade:", "shape:ball", "shape:large", "shape:star",
                    "shape:creeper", "shape:burst", "effect:trail", "effect:twinkle");
        }
        return values.stream().filter(value -> value.startsWith(prefix)).collect(Collectors.toList());
    }
}
