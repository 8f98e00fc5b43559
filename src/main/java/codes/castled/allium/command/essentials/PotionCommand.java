/*
 * Reads, lists and edits the custom effects, splash form and colour of a potion-carrying item held
 * in the main hand. execute dispatches on the first argument. No arguments lists the permitted
 * effect keys. clear and apply act on the held item's custom effects. Anything else is parsed as
 * key:value tokens that build effects in groups of effect, level and duration, while splash and
 * colour apply once to the whole item. Effect names pass through resolveEffect, which tries
 * registry keys, aliases, legacy names and the reflected STATIC_EFFECTS map in turn, and
 * hasEffectPermission checks every chosen effect; complete suggests tokens in the same grammar by
 * tracking which part of the current group is still missing.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.library.PotionAdapter;
import codes.castled.allium.message.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /potion} – view, set, or clear the custom effects of a potion held in the main hand.
 *
 * <h3>Usage ({@code allium.potion})</h3>
 * <ul>
 *   <li>{@code /potion} — list allowed effect keys.</li>
 *   <li>{@code /potion <meta…>} — apply custom effects to the held potion as
 *       {@code key:value} pairs, repeatable for multiple effects:
 *       {@code effect}/{@code e}, {@code power}/{@code p} (power 1 = amplifier 0),
 *       {@code amplifier}/{@code a}, {@code duration}/{@code d} (in seconds,
 *       {@code -1}/{@code inf}/{@code infinite} = infinite),
 *       {@code splash}/{@code s}, {@code color}/{@code colour}/{@code c}.</li>
 *   <li>{@code /potion clear} — remove every custom effect.</li>
 *   <li>{@code /potion apply} — apply all custom effects to yourself
 *       (requires {@code allium.potion.apply}).</li>
 * </ul>
 *
 * <p>Per-effect access comes from the permission family {@code allium.potions.<effect>}. Ending up
 * with more than one effect type on the potion additionally requires {@code allium.potions.multiple}.
 */
public final class PotionCommand implements SpecCommandHandler {
    /**
     * Upper bound for the duration token in seconds; at 20 ticks per second the largest accepted
     * value becomes 20,000,000 ticks, which still fits in an int.
     */
    private static final int MAX_DURATION_SECONDS = 1_000_000;
    /**
     * Highest power token accepted; power is one above amplifier, so 256 maps to amplifier 255,
     * the same limit as MAX_AMPLIFIER.
     */
    private static final int MAX_POWER = 256;
    private static final int MAX_AMPLIFIER = 255;

    /**
     * Duration values in seconds, used only for tab suggestions; -1 stands for an infinite effect,
     * which parseDurationTicks accepts.
     */
    private static final List<String> COMMON_DURATIONS = List.of("30", "60", "120", "300", "600", "-1");

    // Shorthand and legacy effect names, rewritten to their canonical registry key before lookup.
    private static final Map<String, String> EFFECT_ALIASES = Map.ofEntries(
            Map.entry("swiftness", "speed"),
            Map.entry("slow", "slowness"),
            Map.entry("fast_digging", "haste"),
            Map.entry("digspeed", "haste"),
            Map.entry("slow_digging", "mining_fatigue"),
            Map.entry("fatigue", "mining_fatigue"),
            Map.entry("increase_damage", "strength"),
            Map.entry("dmg", "strength"),
            Map.entry("heal", "instant_health"),
            Map.entry("healing", "instant_health"),
            Map.entry("instant_heal", "instant_health"),
            Map.entry("harm", "instant_damage"),
            Map.entry("harming", "instant_damage"),
            Map.entry("jump", "jump_boost"),
            Map.entry("leaping", "jump_boost"),
            Map.entry("confusion", "nausea"),
            Map.entry("regen", "regeneration"),
            Map.entry("damage_resistance", "resistance"),
            Map.entry("fireres", "fire_resistance"),
            Map.entry("fire_res", "fire_resistance"),
            Map.entry("water_breath", "water_breathing"),
            Map.entry("waterbreath", "water_breathing"),
            Map.entry("invis", "invisibility"),
            Map.entry("nv", "night_vision"),
            Map.entry("nightvision", "night_vision"));

    // Every public static PotionEffectType field, found once by reflection and keyed by the
    // effect's canonical key; used as a fallback for lookups and listing.
    private static final Map<String, PotionEffectType> STATIC_EFFECTS = loadStaticEffects();

    /**
     * Scans the public fields of PotionEffectType and keeps only static ones typed as
     * PotionEffectType, so other constants and instance fields are skipped.
     */
    private static Map<String, PotionEffectType> loadStaticEffects() {
        Map<String, PotionEffectType> effects = new LinkedHashMap<>();
        for (Field field : PotionEffectType.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != PotionEffectType.class) {
                continue;
            }
            try {
                PotionEffectType effect = (PotionEffectType) field.get(null);
                if (effect != null) {
                    // putIfAbsent keeps the first field seen when two fields give the same
                    // canonical key, so a later alias constant never replaces an earlier entry.
                    effects.putIfAbsent(canonicalKey(effect), effect);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
                // A field we cannot read simply does not take part in resolution.
            }
        }
        // Returned as an unmodifiable copy, so the shared static map cannot be altered after class
        // initialisation.
        return Map.copyOf(effects);
    }

    /**
     * Passed to every UtilitySupport call for messages, audit entries and the busy-inventory
     * check.
     */
    private final PluginStart plugin;

    public PotionCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        // The selfUsage of this spec is what every invalid-argument reply in execute shows.
        return CoreCommandSpecs.POTION;
    }

    /**
     * Only players can use the command, since it reads the main hand; the argument-free listing
     * comes before the held-item check, so it works even with an empty hand.
     */
    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        if (!(sender instanceof Player player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
            return;
        }
        String[] args = ctx.args();
        if (args.length == 0) {
            Set<String> allowed = allowedEffectKeys(player);
            if (allowed.isEmpty()) {
                UtilitySupport.send(plugin, player, Messages.POTION_NONE_ALLOWED);
            } else {
                UtilitySupport.send(plugin, player, Messages.POTION_LIST, "{effects}", String.join(", ", allowed));
            }
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // The instanceof pattern also binds firstMeta, which apply reads and which the later
        // multiple-effect check uses for the effects already on the item.
        if (!isPotionCarrier(held) || !(held.getItemMeta() instanceof PotionMeta firstMeta)) {
            UtilitySupport.send(plugin, player, Messages.POTION_HOLD);
            return;
        }
        // Keywords match case-insensitively, so CLEAR works like clear; any other first argument
        // falls through to key:value parsing.
        String keyword = args[0].toLowerCase(Locale.ROOT);
        if ("clear".equals(keyword)) {
            // clear takes no further arguments, so clear e:speed is rejected with the usage line
            // rather than mixing a clear with an edit.
            if (args.length != 1) {
                ctx.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // The busy-inventory check guards only the branches that replace the held stack; apply
            // leaves the item unchanged and skips it.
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
                return;
            }
            // The clone is edited and then set back into the main hand, so the change only takes
            // effect through setItemMeta and setItemInMainHand.
            ItemStack updated = held.clone();
            PotionMeta updatedMeta = (PotionMeta) updated.getItemMeta();
            updatedMeta.clearCustomEffects();
            updated.setItemMeta(updatedMeta);
            player.getInventory().setItemInMainHand(updated);
            UtilitySupport.send(plugin, player, Messages.POTION_CLEARED);
            UtilitySupport.audit(plugin, player, "potion_clear", "type=" + updated.getType().name());
            return;
        }
        if ("apply".equals(keyword)) {
            if (args.length != 1) {
                ctx.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // apply needs its own permission on top of the command's, and it is checked only after
            // the argument count, so apply with extra words gets the usage line first.
            if (!player.hasPermission("allium.potion.apply")) {
                UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
                return;
            }
            // Only custom effects are applied; an item whose effects come solely from its base
            // potion type counts as having none here.
            List<PotionEffect> effects = firstMeta.getCustomEffects();
            if (effects.isEmpty()) {
                UtilitySupport.send(plugin, player, Messages.POTION_NO_EFFECTS);
                return;
            }
            for (PotionEffect effect : effects) {
                // The true argument is Bukkit's force flag, letting each effect replace one of the
                // same type already on the player.
                player.addPotionEffect(effect, true);
            }
            UtilitySupport.send(plugin, player, Messages.POTION_APPLIED, "{count}", Integer.toString(effects.size()));
            UtilitySupport.audit(plugin, player, "potion_apply", "count=" + effects.size());
            return;
        }
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        // Effects are built in groups: effectType, amplifier and durationTicks collect one group's
        // parts in any order, while splash and color apply to the whole item and the last value
        // given wins.
        List<PotionEffect> additions = new ArrayList<>();
        Boolean splash = null;
        Color color = null;
        PotionEffectType effectType = null;
        Integer amplifier = null;
        Integer durationTicks = null;
        for (String arg : args) {
            int colon = arg.indexOf(':');
            // Each token needs a non-empty key and value around its first colon: speed, :speed and
            // e: are all rejected, while e:minecraft:speed splits at the first colon into e and
            // minecraft:speed.
            if (colon <= 0 || colon == arg.length() - 1) {
                UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", arg);
                return;
            }
            String name = arg.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = arg.substring(colon + 1);
            switch (name) {
                case "effect", "e" -> {
                    // A second effect token before the current group is complete is an error; once
                    // a group is complete the fields reset, so e:speed p:1 d:30 e:haste p:2 d:60
                    // yields two effects.
                    if (effectType != null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID);
                        ctx.sendInvalidArgs(spec().selfUsage());
                        return;
                    }
                    PotionEffectType resolved = resolveEffect(value);
                    if (resolved == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    // Permission is checked for each effect as it is named, so one unpermitted
                    // effect stops the whole command before anything changes.
                    if (!hasEffectPermission(player, resolved)) {
                        UtilitySupport.send(plugin, player, Messages.POTION_NO_EFFECT_PERM, "{effect}", canonicalKey(resolved));
                        return;
                    }
                    effectType = resolved;
                }
                case "power", "p" -> {
                    Integer level = parseInt(value, 0, MAX_POWER);
                    if (level == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    // Power is one-based: power 3 gives amplifier 2, and power 0 would give -1 but
                    // is lifted to 0, so power 0 and power 1 both give amplifier 0.
                    amplifier = Math.max(0, Math.min(MAX_AMPLIFIER, level - 1));
                }
                case "amplifier", "a" -> {
                    Integer parsed = parseInt(value, 0, MAX_AMPLIFIER);
                    if (parsed == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    // An amplifier token overwrites any power given earlier in the same group, and
                    // the reverse holds, since both set amplifier.
                    amplifier = parsed;
                }
                case "duration", "d" -> {
                    Integer ticks = parseDurationTicks(value);
                    if (ticks == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    // Stored already in ticks, or -1 for infinite; d:30 stores 600.
                    durationTicks = ticks;
                }
                case "splash", "s" -> {
                    Boolean parsed = parseBool(value);
                    if (parsed == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    splash = parsed;
                }
                case "color", "colour", "c" -> {
                    Color parsed = parseColor(value);
                    if (parsed == null) {
                        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", value);
                        return;
                    }
                    color = parsed;
                }
                default -> {
                    UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", arg);
                    return;
                }
            }
            // A group completes as soon as its third part arrives, whatever the order: d:30 p:2
            // e:speed adds speed at amplifier 1 for 600 ticks after the third token.
            if (effectType != null && amplifier != null && durationTicks != null) {
                // An instant effect given duration 0 is stored with 1 tick; every other duration,
                // including 0 on a lasting effect and -1 for infinite, is kept as given.
                int ticks = isInstant(effectType) && durationTicks == 0 ? 1 : durationTicks;
                additions.add(new PotionEffect(effectType, ticks, amplifier));
                effectType = null;
                amplifier = null;
                durationTicks = null;
            }
        }
        // Rejects a trailing half-built group, such as e:speed p:2 with no duration, and a command
        // that would change nothing at all, with no effects, splash or colour.
        if (effectType != null || amplifier != null || durationTicks != null
                || (additions.isEmpty() && splash == null && color == null)) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID);
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Joins the existing custom effect types with the new ones, so re-adding a type already on
        // the item counts once: a speed potion given e:speed stays one type and needs no multiple
        // permission, while adding haste to it makes two.
        Set<PotionEffectType> combined = new LinkedHashSet<>();
        for (PotionEffect effect : firstMeta.getCustomEffects()) {
            combined.add(effect.getType());
        }
        for (PotionEffect effect : additions) {
            combined.add(effect.getType());
        }
        if (combined.size() > 1 && !player.hasPermission("allium.potions.multiple")) {
            UtilitySupport.send(plugin, player, Messages.POTION_NO_MULTIPLE);
            return;
        }
        ItemStack updated = held.clone();
        // Only drinkable and splash potions switch kind; other carriers keep theirs.
        if (splash != null) {
            if (splash && updated.getType() == Material.POTION) {
                updated.setType(Material.SPLASH_POTION);
            } else if (!splash && updated.getType() == Material.SPLASH_POTION) {
                updated.setType(Material.POTION);
            }
        }
        // The meta is read after the type switch, so it comes from the stack in its final
        // material.
        PotionMeta updatedMeta = (PotionMeta) updated.getItemMeta();
        for (PotionEffect effect : additions) {
            // With the overwrite flag true, an added effect replaces a custom effect of the same
            // type already on the potion instead of leaving both.
            updatedMeta.addCustomEffect(effect, true);
        }
        if (color != null) {
            updatedMeta.setColor(color);
        }
        if (!additions.isEmpty()) {
            // Called only when effects were added, and after the splash switch, so it receives the
            // final material type.
            PotionAdapter.nameFromEffects(updatedMeta, updated.getType());
        }
        // setItemMeta must follow all meta edits, because the meta from getItemMeta is a separate
        // object until it is written back.
        updated.setItemMeta(updatedMeta);
        player.getInventory().setItemInMainHand(updated);
        List<String> summary = new ArrayList<>();
        for (PotionEffect effect : additions) {
            // Duration is shown in whole seconds by integer division, so 1210 ticks reads as 60s;
            // the amplifier is shown one-based, so amplifier 1 reads as 2.
            String length = effect.getDuration() == -1 ? "infinite" : (effect.getDuration() / 20) + "s";
            summary.add(canonicalKey(effect.getType()) + " " + (effect.getAmplifier() + 1) + " (" + length + ")");
        }
        if (splash != null) {
            summary.add("splash:" + splash);
        }
        if (color != null) {
            // Masking to 24 bits leaves only the RGB part; red 255, green 136, blue 0 prints
            // #FF8800.
            summary.add(String.format(Locale.ROOT, "#%06X", color.asRGB() & 0xFFFFFF));
        }
        String rendered = String.join(", ", summary);
        // The same summary text is sent to the player and written to the audit entry.
        UtilitySupport.send(plugin, player, Messages.POTION_UPDATED, "{summary}", rendered);
        UtilitySupport.audit(plugin, player, "potion", "applied=" + rendered);
    }

    /**
     * Suggests tokens in execute's grammar. The first argument offers keywords and effect tokens,
     * later arguments complete the value of the key being typed, and otherwise the next missing
     * part of the current group is suggested; without allium.potion nothing is suggested.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.potion")) {
            return List.of();
        }
        if (args.length <= 1) {
            // With no arguments the empty prefix matches every option; apply is offered only to
            // holders of allium.potion.apply, and at most 64 suggestions are returned.
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            options.add("clear");
            if (sender.hasPermission("allium.potion.apply")) {
                options.add("apply");
            }
            for (String key : allowedEffectKeys(sender)) {
                options.add("effect:" + key);
            }
            options.add("splash:true");
            options.add("splash:false");
            return options.stream().filter(option -> option.startsWith(prefix)).limit(64).toList();
        }
        String keyword = args[0].toLowerCase(Locale.ROOT);
        // clear and apply take no further arguments, so nothing is suggested after them.
        if ("clear".equals(keyword) || "apply".equals(keyword)) {
            return List.of();
        }
        // Only the last argument is completed; its key decides which value list to offer, and the
        // key form typed, such as e: or effect:, is kept in each suggestion.
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (current.startsWith("effect:") || current.startsWith("e:")) {
            // prefix keeps everything up to and including the colon, so e:sp becomes e:speed when
            // speed is allowed.
            String prefix = current.substring(0, current.indexOf(':') + 1);
            String remaining = current.substring(current.indexOf(':') + 1);
            return allowedEffectKeys(sender).stream()
                    .filter(key -> key.startsWith(remaining))
                    .map(key -> prefix + key)
                    .limit(64)
                    .toList();
        }
        if (current.startsWith("power:") || current.startsWith("p:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            // Only the first four levels are suggested, though execute accepts power up to
            // MAX_POWER.
            return List.of("1", "2", "3", "4").stream().map(value -> prefix + value)
                    .filter(option -> option.startsWith(current)).toList();
        }
        if (current.startsWith("amplifier:") || current.startsWith("a:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            // Only amplifiers 0 to 3 are suggested, though execute accepts up to MAX_AMPLIFIER.
            return List.of("0", "1", "2", "3").stream().map(value -> prefix + value)
                    .filter(option -> option.startsWith(current)).toList();
        }
        if (current.startsWith("duration:") || current.startsWith("d:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            return COMMON_DURATIONS.stream().map(value -> prefix + value)
                    .filter(option -> option.startsWith(current)).toList();
        }
        if (current.startsWith("splash:") || current.startsWith("s:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            return List.of("true", "false").stream().map(value -> prefix + value)
                    .filter(option -> option.startsWith(current)).toList();
        }
        if (current.startsWith("color:") || current.startsWith("colour:") || current.startsWith("c:")) {
            String prefix = current.substring(0, current.indexOf(':') + 1);
            String remaining = current.substring(current.indexOf(':') + 1);
            List<String> colors = new ArrayList<>();
            for (DyeColor dye : DyeColor.values()) {
                // Colours are suggested as lower-case dye names, which parseColor upper-cases
                // again; hex values are accepted but never suggested.
                String name = dye.name().toLowerCase(Locale.ROOT);
                if (name.startsWith(remaining)) {
                    colors.add(prefix + name);
                }
            }
            return colors;
        }
        // Not yet on a "<key>:" value — offer the next missing part of the current
        // effect/power/duration group, starting over once a group is complete.
        boolean usedEffect = false;
        boolean usedPower = false;
        boolean usedDuration = false;
        boolean usedSplash = false;
        // Walks every argument except the one being typed; once effect, level (power or amplifier)
        // and duration have all been seen the flags reset, so e:speed p:2 d:60 followed by a blank
        // argument suggests effects again.
        for (int i = 0; i < args.length - 1; i++) {
            String previous = args[i].toLowerCase(Locale.ROOT);
            if (previous.startsWith("effect:") || previous.startsWith("e:")) {
                usedEffect = true;
            } else if (previous.startsWith("power:") || previous.startsWith("p:")
                    || previous.startsWith("amplifier:") || previous.startsWith("a:")) {
                usedPower = true;
            } else if (previous.startsWith("duration:") || previous.startsWith("d:")) {
                usedDuration = true;
            } else if (previous.startsWith("splash:") || previous.startsWith("s:")) {
                // Splash belongs to no group and is never reset, so once it is given it is not
                // suggested again.
                usedSplash = true;
            }
            if (usedEffect && usedPower && usedDuration) {
                usedEffect = usedPower = usedDuration = false;
            }
        }
        List<String> options = new ArrayList<>();
        // Only the first missing part is suggested, in the order effect, level, duration, even
        // though execute accepts the parts in any order.
        if (!usedEffect) {
            for (String key : allowedEffectKeys(sender)) {
                options.add("effect:" + key);
            }
        } else if (!usedPower) {
            options.add("power:1");
            options.add("power:2");
            options.add("power:3");
            options.add("power:4");
            options.add("amplifier:0");
            options.add("amplifier:1");
            options.add("amplifier:2");
            options.add("amplifier:3");
        } else if (!usedDuration) {
            for (String value : COMMON_DURATIONS) {
                options.add("duration:" + value);
            }
        }
        if (!usedSplash) {
            options.add("splash:true");
            options.add("splash:false");
        }
        // Filters by the text typed so far, matched against the full key:value string.
        return options.stream().filter(option -> option.startsWith(current)).limit(64).toList();
    }

    /** Whether a stack is any potion-bearing carrier {@code /potion} edits. */
    static boolean isPotionCarrier(@Nullable ItemStack stack) {
        // Stacks that UtilitySupport reports as air are refused before getType is read.
        if (UtilitySupport.isAir(stack)) {
            return false;
        }
        return switch (stack.getType()) {
            // Lingering potions and tipped arrows are editable too, but the splash toggle never
            // changes their material.
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> true;
            default -> false;
        };
    }

    /** Resolves an effect by canon key, known alias, legacy name, or reflected constant. */
    @Nullable
    static PotionEffectType resolveEffect(String input) {
        // Null or blank input resolves to null, which execute reports as invalid meta.
        if (input == null || input.isBlank()) {
            return null;
        }
        // Normalises the input before lookup: Minecraft:Fire-Res becomes fire_res, and the alias
        // table then turns it into fire_resistance.
        String normal = input.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "").replace('-', '_');
        String canon = EFFECT_ALIASES.getOrDefault(normal, normal);
        try {
            // Tries the registry key first; NamespacedKey.minecraft throws
            // IllegalArgumentException for text a key cannot hold, such as a space, and the catch
            // turns that into a fall-through.
            PotionEffectType keyed = PotionEffectType.getByKey(NamespacedKey.minecraft(canon));
            if (keyed != null) {
                return keyed;
            }
        } catch (IllegalArgumentException ignored) {
            // Not a valid namespaced key — fall through to name lookups.
        }
        // Legacy names are upper-case, so the aliased form is tried first and then the raw input,
        // in case the raw spelling is itself a legacy name.
        PotionEffectType legacy = PotionEffectType.getByName(canon.toUpperCase(Locale.ROOT));
        if (legacy != null) {
            return legacy;
        }
        legacy = PotionEffectType.getByName(normal.toUpperCase(Locale.ROOT));
        if (legacy != null) {
            return legacy;
        }
        // Fall back to the constants found by reflection.
        PotionEffectType aliased = STATIC_EFFECTS.get(canon);
        // The aliased key is preferred over the raw input, matching the order of the lookups
        // above.
        return aliased != null ? aliased : STATIC_EFFECTS.get(normal);
    }

    /** {@code allium.potions.*}, the effect's canon key, or its legacy name may grant it. */
    static boolean hasEffectPermission(CommandSender sender, PotionEffectType effect) {
        // The wildcard node is checked first, then allium.potions. plus the canonical key, then
        // the lower-cased legacy name, so an effect whose legacy name differs from its key is
        // granted by either node.
        if (sender.hasPermission("allium.potions.*")) {
            return true;
        }
        if (sender.hasPermission("allium.potions." + canonicalKey(effect))) {
            return true;
        }
        String legacy = legacyName(effect);
        return legacy != null && sender.hasPermission("allium.potions." + legacy.toLowerCase(Locale.ROOT));
    }

    /**
     * Collects the canonical keys the sender may use into a TreeSet, so listings and suggestions
     * come out alphabetical.
     */
    static Set<String> allowedEffectKeys(CommandSender sender) {
        Set<String> allowed = new TreeSet<>();
        boolean enumerable = false;
        for (PotionEffectType effect : PotionEffectType.values()) {
            // Null entries are skipped and do not count towards enumerable.
            if (effect == null) {
                continue;
            }
            enumerable = true;
            if (hasEffectPermission(sender, effect)) {
                allowed.add(canonicalKey(effect));
            }
        }
        // The reflected constants are used only when values() yielded no non-null effect at all.
        if (!enumerable) {
            // No effects enumerable — offer the constants found by reflection instead.
            for (Map.Entry<String, PotionEffectType> entry : STATIC_EFFECTS.entrySet()) {
                if (hasEffectPermission(sender, entry.getValue())) {
                    allowed.add(entry.getKey());
                }
            }
        }
        return allowed;
    }

    /** The effect's modern canon key (registry name), or a normalized legacy name. */
    static String canonicalKey(PotionEffectType effect) {
        // Uses the registry key's path without its namespace; a missing or empty key, or any
        // runtime exception, falls back to the legacy name and finally to unknown.
        try {
            NamespacedKey key = effect.getKey();
            if (key != null && !key.getKey().isEmpty()) {
                return key.getKey().toLowerCase(Locale.ROOT);
            }
        } catch (RuntimeException ignored) {
            // Key unresolvable on this server — use the legacy name instead.
        }
        String legacy = legacyName(effect);
        return legacy == null ? "unknown" : legacy.toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String legacyName(PotionEffectType effect) {
        // Any runtime exception from getName yields null, which callers treat as having no legacy
        // name.
        try {
            return effect.getName();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isInstant(PotionEffectType effect) {
        try {
            // If isInstant throws, only the three named types count as instant.
            return effect.isInstant();
        } catch (RuntimeException ignored) {
            return effect == PotionEffectType.HEAL
                    || effect == PotionEffectType.HARM
                    || effect == PotionEffectType.SATURATION;
        }
    }

    @Nullable
    private static Integer parseInt(String value, int min, int max) {
        try {
            // Bounds are inclusive; out-of-range and non-numeric input both give null, so parseInt
            // of 300 with bounds 0 and 256 is null.
            int parsed = Integer.parseInt(value);
            return parsed < min || parsed > max ? null : parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Converts seconds to ticks; {@code -1}, {@code inf} and {@code infinite} mean infinite ({@code -1}). */
    @Nullable
    private static Integer parseDurationTicks(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // -1 is the only negative number accepted; other negatives fail the 0 minimum in parseInt.
        if ("-1".equals(lower) || "inf".equals(lower) || "infinite".equals(lower)) {
            return -1;
        }
        Integer seconds = parseInt(value, 0, MAX_DURATION_SECONDS);
        // Seconds become ticks at 20 per second, so 45 gives 900.
        return seconds == null ? null : seconds * 20;
    }

    @Nullable
    private static Boolean parseBool(String value) {
        // Lower-casing makes YES and On valid; anything else, including an empty string, gives
        // null.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> Boolean.TRUE;
            case "false", "no", "off", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    /** A {@link DyeColor} name or {@code #RRGGBB} hex binds to a Bukkit {@link Color}. */
    @Nullable
    static Color parseColor(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("#")) {
            String hex = trimmed.substring(1);
            // Exactly six hex digits are required, so short forms like #F80 and eight-digit forms
            // like #FF8800AA are rejected.
            if (!hex.matches("[0-9a-fA-F]{6}")) {
                return null;
            }
            // Parsing cannot fail after the regex check, and six hex digits always fit the 24-bit
            // range of Color.fromRGB: #FF8800 gives 0xFF8800.
            return Color.fromRGB(Integer.parseInt(hex, 16));
        }
        String name = trimmed.toUpperCase(Locale.ROOT).replace('-', '_');
        // Maps spelling variants onto DyeColor names: grey becomes GRAY, and light-grey or silver
        // becomes LIGHT_GRAY.
        if ("GREY".equals(name)) {
            name = "GRAY";
        } else if ("LIGHT_GREY".equals(name) || "SILVER".equals(name)) {
            name = "LIGHT_GRAY";
        }
        try {
            // Uses the dye's firework colour; an unknown name makes valueOf throw
            // IllegalArgumentException, which gives null.
            return DyeColor.valueOf(name).getFireworkColor();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
