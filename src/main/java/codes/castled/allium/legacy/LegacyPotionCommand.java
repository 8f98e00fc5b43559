/*
 * Edits the potion or tipped arrow in a player's main hand from key:value arguments, or lists,
 * clears or applies its custom effects. execute branches on the first argument: no arguments lists
 * the permitted effects, "clear" and "apply" are whole commands, and anything else is parsed as
 * options that build effects through a PendingEffect accumulator. Effect permissions go through
 * key and allowed, so both modern and legacy effect names are accepted. replace writes the edited
 * meta back to the hand, and complete offers the same option keys and permitted names for tab
 * completion.
 */
package codes.castled.allium.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Held-item potion editing for legacy servers. */
final class LegacyPotionCommand {
    private final LegacyMessageManager messages;

    LegacyPotionCommand(LegacyMessageManager messages) { this.messages = messages; }

    /**
     * Returns false only when "clear" or "apply" carry extra arguments, so the caller can show
     * usage; every other outcome, errors included, sends its own message and returns true.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendPrefixed(sender, ChatColor.RED + "Only players can use /potion.");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("allium.potion")) return noPermission(player);
        if (args.length == 0) {
            Set<String> allowed = allowedEffects(player);
            if (allowed.isEmpty()) notify(player, "none-allowed", "&cYou do not have permission for any potion effects.");
            else notify(player, "list", "&dAvailable potion effects: {effects}", "{effects}", String.join(", ", allowed));
            return true;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemMeta itemMeta = held == null ? null : held.getItemMeta();
        // An empty hand or any item without PotionMeta stops here before options are parsed, so
        // option errors are only reported while a potion is held.
        if (!(itemMeta instanceof PotionMeta)) {
            notify(player, "hold", "&cHold a potion or tipped arrow in your main hand.");
            return true;
        }
        PotionMeta meta = (PotionMeta) itemMeta;
        if ("clear".equalsIgnoreCase(args[0])) {
            if (args.length != 1) return false;
            meta.clearCustomEffects();
            replace(player, held, meta);
            notify(player, "cleared", "&aCleared all custom effects from the held potion.");
            return true;
        }
        if ("apply".equalsIgnoreCase(args[0])) {
            if (args.length != 1) return false;
            // apply needs its own permission on top of allium.potion; clear needs only the base
            // one.
            if (!player.hasPermission("allium.potion.apply")) return noPermission(player);
            List<PotionEffect> effects = meta.getCustomEffects();
            if (effects.isEmpty()) notify(player, "no-effects", "&cThat potion has no custom effects to apply.");
            else {
                for (PotionEffect effect : effects) player.addPotionEffect(effect, true);
                notify(player, "applied", "&aApplied {count} custom effect(s) from the held potion.", "{count}", Integer.toString(effects.size()));
            }
            return true;
        }

        // Options are read left to right, and effect, power or amplifier, and duration may come in
        // any order; each time all three are set the effect is built and a fresh PendingEffect
        // starts, so "e:speed p:2 d:30 e:jump a:0 d:10" yields speed at amplifier 1 for 600 ticks
        // and jump boost at amplifier 0 for 200 ticks.
        List<PotionEffect> effects = new ArrayList<>();
        Color color = null;
        PendingEffect pending = new PendingEffect();
        for (String arg : args) {
            int split = arg.indexOf(':');
            // Rejects an argument with no colon, a leading colon (split 0) or nothing after the
            // colon, so key and value are both non-empty below.
            if (split <= 0 || split == arg.length() - 1) return invalid(player, arg);
            String key = arg.substring(0, split).toLowerCase(Locale.ROOT);
            String value = arg.substring(split + 1);
            switch (key) {
                case "effect":
                case "e":
                    // A second effect name before the current one has its power and duration is an
                    // error, not a replacement.
                    if (pending.type != null) return invalid(player, arg);
                    pending.type = resolve(value);
                    if (pending.type == null) return invalid(player, arg);
                    // A single forbidden effect ends the command, so effects built from earlier
                    // arguments are not applied either.
                    if (!allowed(player, pending.type)) {
                        notify(player, "no-effect-perm", "&cYou do not have permission for {effect}.", "{effect}", key(pending.type));
                        return true;
                    }
                    break;
                case "power":
                case "p":
                case "amplifier":
                case "a":
                    boolean power = "power".equals(key) || "p".equals(key);
                    // power is one-based and amplifier zero-based: power:2 becomes amplifier 1,
                    // amplifier:2 stays 2, and power:0 is clamped to amplifier 0, the same as
                    // power:1. Both caps lead to the same highest amplifier, 255.
                    Integer level = bounded(value, power ? 256 : 255);
                    if (pending.amplifier != null || level == null) return invalid(player, arg);
                    pending.amplifier = power ? Math.max(0, level - 1) : level;
                    break;
                case "duration":
                case "d":
                    // Seconds are capped at 1,000,000, so the tick count below is at most
                    // 20,000,000 and fits in an int.
                    Integer seconds = bounded(value, 1_000_000);
                    if (pending.ticks != null || seconds == null) return invalid(player, arg);
                    pending.ticks = seconds * 20;
                    break;
                case "color":
                case "colour":
                case "c":
                    // Colour is not part of the pending effect and may appear anywhere; a later
                    // colour option replaces an earlier one.
                    color = LegacyCompat.parseDyeColor(value);
                    if (color == null) return invalid(player, arg);
                    break;
                default:
                    return invalid(player, arg);
            }
            if (pending.complete()) {
                // Instant effects get at least 1 tick, so duration:0 still gives a usable instant
                // effect; other effects keep a 0-tick duration as given.
                int ticks = pending.type.isInstant() ? Math.max(1, pending.ticks) : pending.ticks;
                effects.add(new PotionEffect(pending.type, ticks, pending.amplifier));
                pending = new PendingEffect();
            }
        }
        // Fails when an effect is left half specified, or when no effect was completed and no
        // colour was given; a colour on its own is a valid edit.
        if (!pending.empty() || effects.isEmpty() && color == null) {
            notify(player, "invalid", "&cGive effect:<name>, power:<level> and duration:<seconds>.");
            return true;
        }

        // Existing types on the potion are counted with the new ones, so adding a second type to a
        // potion that already has one also needs allium.potions.multiple; a colour-only edit skips
        // this check.
        Set<PotionEffectType> distinct = new HashSet<>();
        for (PotionEffect effect : meta.getCustomEffects()) distinct.add(effect.getType());
        for (PotionEffect effect : effects) distinct.add(effect.getType());
        if (distinct.size() > 1 && !player.hasPermission("allium.potions.multiple") && !effects.isEmpty()) {
            notify(player, "no-multiple", "&cYou do not have permission to add multiple effects.");
            return true;
        }
        // With overwrite true, a new effect replaces an existing custom effect of the same type.
        for (PotionEffect effect : effects) meta.addCustomEffect(effect, true);
        if (color != null) meta.setColor(color);
        replace(player, held, meta);
        String summary = effects.stream().map(effect -> key(effect.getType()) + " " + (effect.getAmplifier() + 1))
            .collect(Collectors.joining(", "));
        if (color != null) summary = summary.isEmpty() ? "colour" : summary + ", colour";
        notify(player, "updated", "&aUpdated held potion: {summary}.", "{summary}", summary);
        return true;
    }

    /**
     * The meta is set on a clone and the clone is put back in the main hand, because editing the
     * PotionMeta object alone does not change the held stack.
     */
    private static void replace(Player player, ItemStack held, PotionMeta meta) {
        ItemStack copy = held.clone();
        copy.setItemMeta(meta);
        player.getInventory().setItemInMainHand(copy);
    }

    private static PotionEffectType resolve(String input) {
        // Normalises case, hyphens and an optional minecraft: prefix, so "minecraft:Jump-Boost"
        // becomes "jump_boost" and matches the legacy JUMP type through key; the raw legacy name
        // also matches.
        String name = input.toLowerCase(Locale.ROOT).replace('-', '_');
        if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
        for (PotionEffectType type : PotionEffectType.values())
            if (type != null && (key(type).equals(name) || type.getName().equalsIgnoreCase(name))) return type;
        return null;
    }

    /**
     * Maps the legacy effect names listed below to their modern names; any other name is only
     * lowercased.
     */
    private static String key(PotionEffectType type) {
        String name = type.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "slow": return "slowness";
            case "fast_digging": return "haste";
            case "slow_digging": return "mining_fatigue";
            case "increase_damage": return "strength";
            case "heal": return "instant_health";
            case "harm": return "instant_damage";
            case "jump": return "jump_boost";
            case "confusion": return "nausea";
            case "damage_resistance": return "resistance";
            default: return name;
        }
    }

    /**
     * Any one of three permissions is enough: the wildcard, the modern name or the legacy name,
     * e.g. allium.potions.haste or allium.potions.fast_digging.
     */
    private static boolean allowed(CommandSender sender, PotionEffectType type) {
        return sender.hasPermission("allium.potions.*")
            || sender.hasPermission("allium.potions." + key(type))
            || sender.hasPermission("allium.potions." + type.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * The TreeSet keeps the list in alphabetical order with one entry per name.
     */
    private static Set<String> allowedEffects(CommandSender sender) {
        Set<String> effects = new TreeSet<>();
        for (PotionEffectType type : PotionEffectType.values())
            if (type != null && allowed(sender, type)) effects.add(key(type));
        return effects;
    }

    /**
     * Returns null both for non-numeric text and for values outside 0 to maximum, so "-1" and
     * "300" are rejected the same way.
     */
    private static Integer bounded(String input, int maximum) {
        try {
            int value = Integer.parseInt(input);
            return value >= 0 && value <= maximum ? value : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * When the current token starts with effect: or e:, completions keep the typed key and append
     * the permitted effect names. Otherwise option keys are offered, with clear and apply only as
     * the first argument and apply only with its permission.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (args.length < 1) return Collections.emptyList();
        if (prefix.startsWith("effect:") || prefix.startsWith("e:")) {
            String key = prefix.substring(0, prefix.indexOf(':') + 1);
            return allowedEffects(sender).stream().map(effect -> key + effect)
                .filter(value -> value.startsWith(prefix)).collect(Collectors.toList());
        }
        List<String> values = new ArrayList<>(Arrays.asList("effect:", "power:", "amplifier:", "duration:", "color:"));
        if (args.length == 1) {
            values.add("clear");
            if (sender.hasPermission("allium.potion.apply")) values.add("apply");
        }
        return values.stream().filter(value -> value.startsWith(prefix)).collect(Collectors.toList());
    }

    private boolean noPermission(Player player) {
        messages.sendPrefixed(player, ChatColor.RED + "You do not have permission to do that.");
        return true;
    }

    private boolean invalid(Player player, String input) {
        notify(player, "invalid-meta", "&cInvalid potion option {value}.", "{value}", input);
        return true;
    }

    /**
     * Message keys live under utility.potion., and the fallback gets a {prefix} placeholder in
     * front.
     */
    private void notify(Player player, String key, String fallback, String... replacements) {
        messages.send(player, "utility.potion." + key, "{prefix} " + fallback, replacements);
    }

    /**
     * Holds the parts of one effect while options are read: complete means all three are set,
     * empty means none are.
     */
    private static final class PendingEffect {
        private PotionEffectType type;
        private Integer amplifier;
        private Integer ticks;
        boolean complete() { return type != null && amplifier != null && ticks != null; }
        boolean empty() { return type == null && amplifier == null && ticks == null; }
    }
}
