/*
 * Wraps Bukkit calls that differ between server versions and brands, and adds plain parsing and
 * formatting helpers for durations, money, locations and colors. Optional classes and methods are
 * resolved once, when the class loads, into static fields through findMethod, findClass and the
 * build helpers. A null field marks a feature the server lacks. Each wrapper checks its handle,
 * invokes it reflectively inside a catch-all, and on any failure falls back to an older API or to
 * a neutral result such as -1, null, false or a plain chat line. The chat-component helpers build
 * their objects reflectively and share sendComponents for delivery. Nothing mutable is kept after
 * initialization.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runtime compatibility helpers for older servers. Every wrapper prefers the
 * newer API when it is present and falls back dynamically when it is absent.
 */
public final class LegacyCompat {
    /**
     * Matches an ampersand, a hash and exactly six hex digits, with group 1 holding the digits. So
     * "&#FF8800" yields "FF8800", while "&#FFF" does not match and stays in the text.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9A-Fa-f]{6})");
    /**
     * Matches one number-unit pair. Whitespace is allowed only between the digits and the unit
     * letter, so "2 h" is a valid part, but the space in "2h 5m" breaks the contiguity check in
     * parseDurationMillis.
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([smhdwSMHDW])");
    /**
     * These handles are resolved once at class load. A null field means the running server lacks
     * that method, and every wrapper tests for null before invoking it.
     */
    private static final Method PLAYER_GET_PING = findMethod(Player.class, "getPing");
    private static final Method BUNGEE_COLOR_OF = findBungeeColorOf();
    private static final Method HIDE_PLAYER_PLUGIN = findMethod(Player.class, "hidePlayer", Plugin.class, Player.class);
    private static final Method SHOW_PLAYER_PLUGIN = findMethod(Player.class, "showPlayer", Plugin.class, Player.class);
    private static final Method MATERIAL_MATCH_LEGACY = findMethod(Material.class, "matchMaterial", String.class, boolean.class);
    /**
     * Static fields initialize in textual order, so this field must stay above the two fields that
     * follow; they read it to decide whether to look anything up at all.
     */
    private static final Class<?> DAMAGEABLE_CLASS = findClass("org.bukkit.inventory.meta.Damageable");
    private static final Method DAMAGEABLE_HAS_DAMAGE = DAMAGEABLE_CLASS == null ? null : findMethod(DAMAGEABLE_CLASS, "hasDamage");
    private static final Method DAMAGEABLE_SET_DAMAGE = DAMAGEABLE_CLASS == null ? null : findMethod(DAMAGEABLE_CLASS, "setDamage", int.class);
    private static final Method SKULL_SET_OWNING_PLAYER = findMethod(SkullMeta.class, "setOwningPlayer", OfflinePlayer.class);
    private static final Method ENTITY_GET_HEIGHT = findMethod(Entity.class, "getHeight");
    /**
     * This is built before any wrapper runs. It is null when DustOptions is missing, which turns
     * off the dust path in spawnYellowSelectionDust.
     */
    private static final Object YELLOW_DUST_OPTIONS = buildYellowDustOptions();
    /**
     * The data parameter of this spawnParticle overload is generic, so after erasure it is looked
     * up as Object. The ten parameters are particle, x, y, z, count, three offsets, extra and
     * data.
     */
    private static final Method PLAYER_SPAWN_PARTICLE_DATA = findMethod(Player.class, "spawnParticle", Particle.class,
            double.class, double.class, double.class, int.class, double.class, double.class, double.class, double.class,
            Object.class);
    /**
     * The map is read-only after class init. Its keys are lower-case with underscores because
     * matchEnchantment normalizes input to that form before the lookup.
     */
    private static final Map<String, String> ENCHANT_ALIASES = buildEnchantAliases();

    private LegacyCompat() {
    }

    /** Player ping; {@code -1} when unavailable on the server brand. */
    public static int ping(Player player) {
        // The reflective getPing result is clamped at 0, so a negative report becomes 0. Only the
        // failure of both paths gives -1.
        if (PLAYER_GET_PING != null) {
            try {
                Object val = PLAYER_GET_PING.invoke(player);
                if (val instanceof Number) {
                    return Math.max(0, ((Number) val).intValue());
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            // The fallback calls getHandle on the runtime player class and reads a public "ping"
            // field from the result. A missing method or field, or a null handle, ends in the
            // catch and returns -1.
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            return Math.max(0, handle.getClass().getField("ping").getInt(handle));
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Player max health via the attribute when available, else the legacy accessor. */
    public static double maxHealth(Player player) {
        try {
            // The Throwable catch also absorbs link errors raised here if Attribute or this
            // constant is missing on the running server.
            AttributeInstance inst = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // A zero or negative attribute value counts as unusable and falls through to the
            // legacy accessor.
            if (inst != null && inst.getValue() > 0) {
                return inst.getValue();
            }
        } catch (Throwable ignored) {
        }
        // The legacy value is floored at 1, so a reported 0.0 returns 1.0. Together with the > 0
        // check above, this method always returns a positive number.
        return Math.max(1, player.getMaxHealth());
    }

    /** Uses the plugin-aware visibility API when present, else the legacy hidePlayer. */
    @SuppressWarnings("deprecation")
    public static void hidePlayer(JavaPlugin plugin, Player viewer, Player target) {
        if (viewer == null || target == null) {
            return;
        }
        // The plugin-aware overload needs a non-null plugin. Without one, or if the reflective
        // call throws, the deprecated single-argument form runs instead.
        if (HIDE_PLAYER_PLUGIN != null && plugin != null) {
            try {
                HIDE_PLAYER_PLUGIN.invoke(viewer, plugin, target);
                return;
            } catch (Throwable ignored) {
                // fall through to the legacy API
            }
        }
        viewer.hidePlayer(target);
    }

    /**
     * Mirrors hidePlayer. It has the same null guard, the same preference for the plugin-aware
     * overload and the same fallback to the deprecated call.
     */
    @SuppressWarnings("deprecation")
    public static void showPlayer(JavaPlugin plugin, Player viewer, Player target) {
        if (viewer == null || target == null) {
            return;
        }
        if (SHOW_PLAYER_PLUGIN != null && plugin != null) {
            try {
                SHOW_PLAYER_PLUGIN.invoke(viewer, plugin, target);
                return;
            } catch (Throwable ignored) {
            }
        }
        viewer.showPlayer(target);
    }

    /**
     * Renders a yellow particle marker above an entity for one viewer:
     * dust particles with explicit options when available, otherwise
     * redstone particles colored through their offsets.
     */
    public static void spawnYellowSelectionDust(Player viewer, Entity target, boolean pre113) {
        // Nothing is drawn when the viewer is offline or the target is no longer valid.
        if (viewer == null || target == null || !viewer.isOnline() || !target.isValid()) {
            return;
        }
        Location loc = target.getLocation();
        // Particles are drawn only when viewer and target share a world; a viewer in another world
        // gets nothing.
        if (loc == null || loc.getWorld() == null || !loc.getWorld().equals(viewer.getWorld())) {
            return;
        }
        double x = loc.getX();
        double y = entityMarkerY(target, loc);
        double z = loc.getZ();
        // The dust path needs pre113 to be false and both the options object and the overload to
        // have been found. With pre113 set, the offset-color fallback runs even if those exist.
        if (!pre113 && YELLOW_DUST_OPTIONS != null && PLAYER_SPAWN_PARTICLE_DATA != null) {
            try {
                // This sends three particles spread by 0.14, 0.08 and 0.14 around the point, with
                // zero extra speed, carrying the 1.3-size yellow dust options.
                PLAYER_SPAWN_PARTICLE_DATA.invoke(viewer, Particle.REDSTONE, x, y, z, 3, 0.14, 0.08, 0.14, 0.0, YELLOW_DUST_OPTIONS);
                return;
            } catch (Throwable ignored) {
                // fall back to the generic particle call
            }
        }
        // With a count of 0 the offsets are read as the particle's RGB color.
        try {
            // The offsets 1.0, 0.86 and 0.16 approximate the dust color 255, 220, 40 scaled to
            // 0..1 (220/255 ≈ 0.86, 40/255 ≈ 0.16). The three calls place points slightly apart to
            // imitate the spread of the dust path.
            viewer.spawnParticle(Particle.REDSTONE, x, y, z, 0, 1.0, 0.86, 0.16, 1.0);
            viewer.spawnParticle(Particle.REDSTONE, x + 0.12, y + 0.06, z - 0.1, 0, 1.0, 0.86, 0.16, 1.0);
            viewer.spawnParticle(Particle.REDSTONE, x - 0.12, y + 0.04, z + 0.1, 0, 1.0, 0.86, 0.16, 1.0);
        } catch (Throwable ignored) {
            // particle unavailable on this server build
        }
    }

    /**
     * Picks a Y just above the entity. When getHeight exists it adds the height plus 0.45, so y
     * 64.0 with height 1.8 gives 66.25. Otherwise living entities get eye height plus 0.55, and
     * all other entities a fixed 1.35 above their location.
     */
    private static double entityMarkerY(Entity entity, Location loc) {
        if (ENTITY_GET_HEIGHT != null) {
            try {
                Object val = ENTITY_GET_HEIGHT.invoke(entity);
                if (val instanceof Number) {
                    return loc.getY() + ((Number) val).doubleValue() + 0.45;
                }
            } catch (Throwable ignored) {
            }
        }
        if (entity instanceof LivingEntity) {
            return loc.getY() + ((LivingEntity) entity).getEyeHeight() + 0.55;
        }
        return loc.getY() + 1.35;
    }

    private static Object buildYellowDustOptions() {
        try {
            // DustOptions is loaded by its binary nested-class name with '$', so this class still
            // loads and links on servers without it.
            Class<?> dustClass = Class.forName("org.bukkit.Particle$DustOptions");
            return dustClass.getConstructor(Color.class, float.class)
                    .newInstance(Color.fromRGB(255, 220, 40), 1.3f);
        } catch (Throwable ignored) {
            return null; // DustOptions unavailable
        }
    }

    /**
     * Resets item durability. Uses Damageable meta when available, raw durability
     * otherwise. Returns whether the item was repairable/changed.
     */
    public static boolean repairItem(ItemStack item) {
        // Types with a max durability of zero or less cannot take damage at all, so they return
        // false without their meta being read.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        if (item.getType().getMaxDurability() <= 0) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // The Damageable path requires all three reflective handles and a meta object that
        // implements the interface.
        if (DAMAGEABLE_CLASS != null && DAMAGEABLE_HAS_DAMAGE != null && DAMAGEABLE_SET_DAMAGE != null
                && meta != null && DAMAGEABLE_CLASS.isInstance(meta)) {
            try {
                boolean damaged = Boolean.TRUE.equals(DAMAGEABLE_HAS_DAMAGE.invoke(meta));
                // An undamaged item returns false here without trying the legacy path.
                if (!damaged) {
                    return false;
                }
                DAMAGEABLE_SET_DAMAGE.invoke(meta, 0);
                item.setItemMeta(meta);
                return true;
            } catch (Throwable ignored) {
                // fall through to the legacy durability approach
            }
        }
        // The legacy path reads the raw durability value, and an item already at 0 returns false.
        if (item.getDurability() > 0) {
            item.setDurability((short) 0);
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive material lookup that first tries the current names
     * and then, when available, the legacy-name variant of {@code matchMaterial}.
     */
    public static Material matchMaterial(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Normalization example: " minecraft:oak-planks " becomes "OAK_PLANKS" before the first
        // lookup.
        String clean = raw.trim().toUpperCase(Locale.ROOT);
        if (clean.startsWith("MINECRAFT:")) {
            clean = clean.substring("MINECRAFT:".length());
        }
        clean = clean.replace('-', '_').replace(' ', '_');
        Material m = Material.matchMaterial(clean);
        if (m != null) {
            return m;
        }
        if (MATERIAL_MATCH_LEGACY != null) {
            try {
                // The method is static, hence the null receiver. Any reflective failure, or a
                // non-Material result, yields null rather than an exception.
                Object legacy = MATERIAL_MATCH_LEGACY.invoke(null, clean, true);
                return legacy instanceof Material ? (Material) legacy : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    // --- Player heads ----------------------------------------------------

    /**
     * Builds a player-head item for {@code ownerName}. Uses {@code PLAYER_HEAD}
     * when it exists, else {@code SKULL_ITEM} (durability 3).
     * Owner skin resolution uses {@code setOwningPlayer} when available.
     */
    public static ItemStack createPlayerHead(String ownerName, OfflinePlayer offline) {
        // Resolving by string avoids referencing a constant that may not exist on this server; a
        // null result means the newer material is absent.
        Material headMat = Material.matchMaterial("PLAYER_HEAD");
        ItemStack stack;
        if (headMat != null) {
            stack = new ItemStack(headMat, 1);
        } else {
            Material legacySkull = Material.matchMaterial("SKULL_ITEM");
            // If even SKULL_ITEM is missing, a STONE stack with the same data value is returned.
            // The owner and name below are applied only if that stack's meta is a SkullMeta.
            stack = new ItemStack(legacySkull != null ? legacySkull : Material.STONE, 1, (short) 3);
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof SkullMeta) {
            SkullMeta skull = (SkullMeta) meta;
            boolean applied = false;
            // Setting the owner from the OfflinePlayer comes first. The name-based setOwner runs
            // only when that handle is missing, no OfflinePlayer was given, or the call threw.
            if (SKULL_SET_OWNING_PLAYER != null && offline != null) {
                try {
                    SKULL_SET_OWNING_PLAYER.invoke(skull, offline);
                    applied = true;
                } catch (Throwable ignored) {
                }
            }
            if (!applied && ownerName != null && !ownerName.isEmpty()) {
                skull.setOwner(ownerName);
            }
            if (ownerName != null && !ownerName.isEmpty()) {
                // The display name is set whenever a name is given, even when the owner came from
                // the OfflinePlayer. For example, "Builder" yields a yellow "Builder's Head".
                skull.setDisplayName(ChatColor.YELLOW + ownerName + "'s Head");
            }
            stack.setItemMeta(skull);
        }
        return stack;
    }

    // --- Enchantments ----------------------------------------------------

    /**
     * Resolves an enchantment by either a modern namespaced key (e.g.
     * {@code minecraft:sharpness}) or the canonical legacy name (e.g.
     * {@code DAMAGE_ALL}) and a set of friendly aliases. Returns null when
     * nothing matches this server version.
     */
    @SuppressWarnings("deprecation")
    public static Enchantment matchEnchantment(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Normalization example: "Minecraft:Fire-Aspect" becomes "fire_aspect".
        String clean = raw.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("minecraft:")) {
            clean = clean.substring("minecraft:".length());
        }
        clean = clean.replace('-', '_').replace(' ', '_');

        // Lookup order is the alias table, then the upper-cased input as a legacy name, then a
        // namespaced key. For example, "sharp" maps to DAMAGE_ALL; if getByName does not know
        // that, the input is retried as SHARP and then as the key minecraft:sharp.
        String aliased = ENCHANT_ALIASES.get(clean);
        if (aliased != null) {
            Enchantment e = Enchantment.getByName(aliased);
            if (e != null) {
                return e;
            }
        }

        // This catches input already in legacy form, e.g. "damage_all" becomes DAMAGE_ALL.
        Enchantment direct = Enchantment.getByName(clean.toUpperCase(Locale.ROOT));
        if (direct != null) {
            return direct;
        }
        try {
            // NamespacedKey and getByKey are reached reflectively so this class still loads where
            // they are missing. Any exception while building the key or looking it up returns
            // null.
            Class<?> keyClass = Class.forName("org.bukkit.NamespacedKey");
            Method minecraft = keyClass.getMethod("minecraft", String.class);
            Object key = minecraft.invoke(null, clean);
            Method getByKey = Enchantment.class.getMethod("getByKey", keyClass);
            Object found = getByKey.invoke(null, key);
            return found instanceof Enchantment ? (Enchantment) found : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // --- Inventory workstations -------------------------------------------

    /**
     * Opens a workstation view. Tries the named {@code (Location, boolean)}
     * player method first via reflection, then falls back to a
     * dynamically-looked-up {@link InventoryType} view. Returns false only when
     * neither path opens a view.
     */
    public static boolean openWorkstation(Player player, String inventoryTypeName, String paperMethodName) {
        if (player == null) {
            return false;
        }
        // The named method must be public on the runtime player class with a (Location, boolean)
        // signature. It is invoked with a null location and true, and counts as success only if it
        // returns a non-null view; a null view falls through.
        if (paperMethodName != null) {
            try {
                Method m = player.getClass().getMethod(paperMethodName, Location.class, boolean.class);
                Object view = m.invoke(player, (Location) null, Boolean.TRUE);
                if (view != null) {
                    return true;
                }
            } catch (Throwable ignored) {
                // fall through to the legacy API
            }
        }
        try {
            // A null or unknown type name throws here and yields false. For example, "ANVIL" opens
            // a fresh anvil inventory with the player as holder.
            InventoryType type = InventoryType.valueOf(inventoryTypeName);
            Inventory inv = Bukkit.createInventory(player, type);
            player.openInventory(inv);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Statistics --------------------------------------------------------

    /**
     * Resets the player's "time since rest" statistic. Returns false when the
     * {@code TIME_SINCE_REST} statistic does not exist on this server or cannot be set.
     */
    public static boolean resetRestStatistic(Player player) {
        try {
            // The statistic is looked up by name, so servers without the constant reach the catch
            // instead of failing to link. A null player also ends in false.
            Statistic stat = Statistic.valueOf("TIME_SINCE_REST");
            player.setStatistic(stat, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Server TPS ---------------------------------------------------------

    /**
     * Returns the recent TPS samples if the server exposes them:
     * {@code getTPS()}, the {@code MinecraftServer.recentTps} field, or
     * null when neither is reachable.
     */
    public static double[] recentTps(Server server) {
        if (server == null) {
            return null;
        }
        try {
            // getTPS is looked up on the runtime server class, so it is used whenever the server
            // brand adds it. A missing method or a non-array result falls through.
            Method getTps = server.getClass().getMethod("getTPS");
            Object result = getTps.invoke(server);
            if (result instanceof double[]) {
                return (double[]) result;
            }
        } catch (Throwable ignored) {
            // fall through to the CraftServer/MinecraftServer field
        }
        try {
            // The fallback calls getServer on the runtime server object and reads a public
            // recentTps field from the result. A null result throws inside the try and yields
            // null.
            Method getServer = server.getClass().getMethod("getServer");
            Object mcServer = getServer.invoke(server);
            Object tps = mcServer.getClass().getField("recentTps").get(mcServer);
            return tps instanceof double[] ? (double[]) tps : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // --- Duration parsing / formatting ----------------------------------------

    /**
     * Parses a duration such as {@code 30s}, {@code 5m}, {@code 2h45m10s},
     * {@code 1d} into milliseconds. Returns {@code -1} for unparseable or
     * non-positive input.
     */
    public static long parseDurationMillis(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return -1L;
        }
        String trimmed = raw.trim();
        // Parts must cover the trimmed string end to end, and matchedChars tracks how far the
        // matches have reached.
        Matcher m = DURATION_PART.matcher(trimmed);
        long total = 0L;
        int matchedChars = 0;
        while (m.find()) {
            // A gap means stray characters between parts. For example, in "5mx3s" the second match
            // starts at 3 while matchedChars is 2, so the result is -1.
            if (m.start() != matchedChars) {
                return -1L;
            }
            matchedChars = m.end();
            long value;
            try {
                // Digit runs too long for a long throw here and give -1.
                value = Long.parseLong(m.group(1));
            } catch (NumberFormatException ex) {
                return -1L;
            }
            if (value < 0) {
                return -1L;
            }
            // The unit is lower-cased, so "5M" means five minutes, the same as "5m"; there is no
            // month unit.
            char unit = Character.toLowerCase(m.group(2).charAt(0));
            long mult;
            switch (unit) {
                case 's':
                    mult = 1000L;
                    break;
                case 'm':
                    mult = 60L * 1000L;
                    break;
                case 'h':
                    mult = 3600L * 1000L;
                    break;
                case 'd':
                    mult = 24L * 3600L * 1000L;
                    break;
                case 'w':
                    mult = 7L * 24L * 3600L * 1000L;
                    break;
                default:
                    return -1L;
            }
            try {
                // Exact arithmetic turns overflow into -1. For "2h45m10s" the sum is 7,200,000 +
                // 2,700,000 + 10,000 = 9,910,000.
                total = Math.addExact(total, Math.multiplyExact(value, mult));
            } catch (ArithmeticException overflow) {
                return -1L;
            }
        }
        // This catches trailing text and input with no match at all. For example, "10" and "5m!"
        // both leave unmatched characters and return -1.
        if (matchedChars != trimmed.length()) {
            return -1L;
        }
        // A zero total such as "0s" or "0h0m" returns -1, the same as unparseable input.
        return total > 0 ? total : -1L;
    }

    /** Formats a positive millisecond duration humanly (e.g. {@code 2h 5m 10s}). */
    public static String formatDuration(long millis) {
        // Zero and negative values short-circuit here. Sub-second parts are truncated, so 999 ms
        // also ends up as "0s" through the fallback below.
        if (millis <= 0) {
            return "0s";
        }
        // Breakdown example: 9,910,000 ms is 9,910 s, giving 0 days, 2 h, 45 m and 10 s, printed
        // "2h 45m 10s". Likewise, 90,000,000 ms prints "1d 1h".
        long seconds = millis / 1000;
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append('d').append(' ');
        }
        if (hours > 0) {
            sb.append(hours).append('h').append(' ');
        }
        if (minutes > 0) {
            sb.append(minutes).append('m').append(' ');
        }
        // Seconds print when they are non-zero or when nothing else was printed, so 500 ms yields
        // "0s" rather than an empty string.
        if (seconds > 0 || sb.length() == 0) {
            sb.append(seconds).append('s');
        }
        // trim drops the trailing space left after the last unit when the seconds are zero, e.g.
        // "1d 1h " becomes "1d 1h".
        return sb.toString().trim();
    }

    // --- Money ---------------------------------------------------------------------

    /**
     * Parses a money amount like {@code 1234.5}, {@code 1.2k}, {@code 3m},
     * {@code $500}. Accepts {@code k/m/b/t} suffixes (case-insensitive) and an
     * optional leading {@code $}. Returns {@code null} for invalid/negative input.
     */
    public static BigDecimal parseMoneyAmount(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Lower-casing makes the suffixes case-insensitive. The $ is stripped before the suffix,
        // so "$5K" parses but "5k$" does not.
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        BigDecimal mult = BigDecimal.ONE;
        // Only one suffix is removed: "1kk" leaves "1k", which BigDecimal rejects, so the result
        // is null.
        if (s.endsWith("k")) {
            mult = new BigDecimal("1000");
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("m")) {
            mult = new BigDecimal("1000000");
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("b")) {
            mult = new BigDecimal("1000000000");
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("t")) {
            mult = new BigDecimal("1000000000000");
            s = s.substring(0, s.length() - 1);
        }
        try {
            // The amount is scaled to two decimals with HALF_UP: "1.2k" gives 1.2 × 1000 =
            // 1200.00, and "1.005" gives 1.01. A bare suffix such as "k" leaves an empty string,
            // which throws and returns null.
            BigDecimal base = new BigDecimal(s).multiply(mult).setScale(2, RoundingMode.HALF_UP);
            // Negative amounts return null; zero is accepted as 0.00.
            if (base.compareTo(BigDecimal.ZERO) < 0) {
                return null;
            }
            return base;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Formats an amount in the US locale with symbol ({@code $1,234.50}). */
    public static String formatMoney(BigDecimal amount) {
        // null formats as "$0.00". For example, 1234.5 becomes "$1,234.50", and -5 becomes
        // "$-5.00" because the sign follows the literal dollar.
        BigDecimal safe = amount == null ? BigDecimal.ZERO : amount.setScale(2, RoundingMode.HALF_UP);
        return String.format(Locale.US, "$%,.2f", safe);
    }

    // --- Locations --------------------------------------------------------------------

    /** Writes a {@link Location} into a config section ({@code world,x,y,z,yaw,pitch}). */
    public static void writeLocation(ConfigurationSection section, Location loc) {
        // Nothing is written without a world, since readLocation needs the world name to rebuild
        // the location.
        if (section == null || loc == null || loc.getWorld() == null) {
            return;
        }
        section.set("world", loc.getWorld().getName());
        section.set("x", loc.getX());
        section.set("y", loc.getY());
        section.set("z", loc.getZ());
        // Yaw and pitch are floats and are widened to double before storing.
        section.set("yaw", (double) loc.getYaw());
        section.set("pitch", (double) loc.getPitch());
    }

    /**
     * Restores a {@link Location} written by {@link #writeLocation}. An
     * absent/unloaded world yields null instead of throwing.
     */
    public static Location readLocation(Server server, ConfigurationSection section) {
        if (server == null || section == null) {
            return null;
        }
        String worldName = section.getString("world");
        if (worldName == null) {
            return null;
        }
        // Worlds are looked up by name, so a world that is not currently loaded yields null.
        World world = server.getWorld(worldName);
        if (world == null) {
            return null;
        }
        // Missing coordinate keys read as 0 through getDouble's default. Yaw and pitch are
        // narrowed back to float.
        return new Location(world, section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    // --- Config I/O -------------------------------------------------------------------

    static void saveYamlAtomically(YamlConfiguration values, File file) throws IOException {
        Path target = file.toPath();
        Files.createDirectories(target.getParent());
        // The temp file lives in the target's own directory so the rename stays on one file
        // system. Its name starts with the target's name and ends in .tmp.
        Path temporary = Files.createTempFile(target.getParent(), file.getName(), ".tmp");
        try {
            values.save(temporary.toFile());
            // With an atomic replace, readers of the target see either the old file or the
            // complete new one, never a half-written save.
            Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed save or move.
            Files.deleteIfExists(temporary);
        }
    }

    // --- Colors (& codes and &#RRGGBB hex) ----------------------------------------

    /** A dye color value is a Minecraft color name or a #RRGGBB hex triplet. */
    static Color parseDyeColor(String value) {
        // "#FF8800" parses straight to RGB 0xFF8800. A # value of any other length falls to the
        // name path and returns null.
        String name = value.trim();
        if (name.matches("#[0-9a-fA-F]{6}")) {
            return Color.fromRGB(Integer.parseInt(name.substring(1), 16));
        }
        // Names are normalized: "light-grey" becomes LIGHT_GREY and then LIGHT_GRAY.
        name = name.toUpperCase(Locale.ROOT).replace('-', '_');
        if ("GREY".equals(name)) {
            name = "GRAY";
        }
        if ("LIGHT_GREY".equals(name) || "SILVER".equals(name)) {
            name = "LIGHT_GRAY";
        }
        try {
            return DyeColor.valueOf(name).getFireworkColor();
        } catch (IllegalArgumentException failure) {
            // Only LIGHT_GRAY gets a second try, under the enum name SILVER; every other unknown
            // name returns null.
            if (!"LIGHT_GRAY".equals(name)) {
                return null;
            }
            try {
                return DyeColor.valueOf("SILVER").getFireworkColor();
            } catch (IllegalArgumentException unavailable) {
                return null;
            }
        }
    }

    static boolean supportsHexColor() {
        // True when Bungee's ChatColor.of(String) was found at class load, which is the same check
        // color() relies on to render hex codes.
        return BUNGEE_COLOR_OF != null;
    }

    /** Translates {@code &} color codes plus {@code &#RRGGBB} hex to Bukkit section codes. */
    public static String color(String raw) {
        if (raw == null) {
            return "";
        }
        String text = raw;
        // Replace &#RRGGBB with the Bungee hex color (or nothing when unsupported), then
        // translate the remaining single-character & codes.
        if (text.indexOf("&#") >= 0) {
            // For example, "&#FF8800Hi" calls of("#FF8800") and splices the result's toString in
            // place of the code. If of is missing, throws or returns null, the code is simply
            // removed and "Hi" gets no hex color.
            Matcher m = HEX_PATTERN.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String replacement = "";
                if (BUNGEE_COLOR_OF != null) {
                    try {
                        Object color = BUNGEE_COLOR_OF.invoke(null, "#" + m.group(1));
                        if (color != null) {
                            replacement = color.toString();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // quoteReplacement is needed because appendReplacement would otherwise read $ and
                // backslashes in the inserted string as group references and escapes.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(sb);
            text = sb.toString();
        }
        // This runs after the hex pass so remaining codes such as &a still translate; leftover
        // "&#" text that did not match the pattern is not a color code and stays as written.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    // --- Action bar / sounds ---------------------------------------------------------------------

    /**
     * Sends an action-bar message (an overlay above the hotbar). The Spigot
     * text-component API is used when present; otherwise a non-empty message
     * falls back to a plain chat line.
     */
    public static void sendActionBar(Player player, String coloredText) {
        if (player == null || coloredText == null) {
            return;
        }
        if (trySendSpigotActionBar(player, coloredText)) {
            return;
        }
        // When the component API is missing, an empty message is not echoed to chat, which keeps
        // clearing silent.
        if (!coloredText.isEmpty()) {
            player.sendMessage(coloredText);
        }
    }

    /** Clears any visible action-bar overlay by sending an empty one. */
    public static void clearActionBar(Player player) {
        if (player == null) {
            return;
        }
        // There is no chat fallback, so on servers without the component API this does nothing.
        trySendSpigotActionBar(player, "");
    }

    /**
     * Plays a sound by its namespaced string id at the player's location, with the
     * pitch clamped to 0.5..2.0. A blank / null sound or non-positive volume is a
     * silent no-op.
     */
    public static void playSound(Player player, String soundId, float volume, float pitch, boolean pre113) {
        // Any blank id, null player or non-positive volume returns before the id is normalized.
        if (player == null || soundId == null || soundId.trim().isEmpty() || volume <= 0) {
            return;
        }
        String clean = soundId.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("minecraft:")) {
            clean = clean.substring("minecraft:".length());
        }
        // Pre-1.13 servers name note block sounds block.note.<sound>.
        if (pre113 && clean.startsWith("block.note_block.")) {
            // For example, "minecraft:block.note_block.harp" becomes "block.note.harp" when pre113
            // is set.
            clean = "block.note." + clean.substring("block.note_block.".length());
        }
        // A pitch of 3.0 becomes 2.0, and 0.1 becomes 0.5.
        float clampedPitch = Math.max(0.5f, Math.min(2.0f, pitch));
        try {
            Location loc = player.getLocation();
            if (loc != null) {
                player.playSound(loc, clean, volume, clampedPitch);
            }
        } catch (Throwable ignored) {
            // Sound name unknown to this server brand — silently skip.
        }
    }

    // --- Interactive chat --------------------------------------------------

    /**
     * Sends a chat line whose click runs or suggests {@code command}, with an
     * optional hover tooltip, using the Spigot component API. Falls back to a
     * plain colored line for non-players, an empty command, or when the
     * component API is absent.
     */
    public static void sendInteractive(CommandSender sender, String coloredText, String command,
            boolean runImmediately, String hoverColored) {
        if (sender == null || coloredText == null) {
            return;
        }
        // Only players with a non-empty command take the component path. A failed attempt, and
        // every other case, sends the plain colored line.
        if (sender instanceof Player && command != null && !command.isEmpty()) {
            if (trySendInteractiveLine((Player) sender, coloredText, command, runImmediately, hoverColored)) {
                return;
            }
            sender.sendMessage(coloredText);
            return;
        }
        sender.sendMessage(coloredText);
    }

    /**
     * Sends a raw chat-component JSON document. Non-players receive the legacy
     * text form. Returns false when the Bungee component serializer is not
     * available — callers must then fall back to plain text.
     */
    static boolean sendJson(CommandSender sender, String json) {
        try {
            Class<?> serializer = Class.forName("net.md_5.bungee.chat.ComponentSerializer");
            // The static parse turns the JSON into the component array. Only reflective and
            // linkage failures are caught here to return false.
            Object components = serializer.getMethod("parse", String.class).invoke(null, json);
            if (sender instanceof Player) {
                sendComponents((Player) sender, components);
            } else {
                StringBuilder text = new StringBuilder();
                // Non-players get the legacy text of each parsed component concatenated into one
                // message.
                for (Object component : (Object[]) components) {
                    text.append(component.getClass().getMethod("toLegacyText").invoke(component));
                }
                sender.sendMessage(text.toString());
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    private static void sendComponents(Player player, Object components) throws ReflectiveOperationException {
        // sendMessage is looked up on the declared return type of Player.spigot(), matching the
        // components' exact runtime array class. Callers must therefore pass a real
        // BaseComponent[], which is why trySendFooter builds its array with Array.newInstance.
        Method spigot = Player.class.getMethod("spigot");
        spigot.getReturnType().getMethod("sendMessage", components.getClass())
                .invoke(spigot.invoke(player), components);
    }

    /**
     * Prints a pagination footer for help output with clickable previous/next
     * labels. Uses Spigot TextComponent when available, else sends only the
     * page text.
     */
    public static void sendHelpFooter(CommandSender sender, String prevLabel, String prevCmd,
                                      String pageText, String nextLabel, String nextCmd) {
        if (sender == null) {
            return;
        }
        // Non-players and failed component builds both get only the page text, without the
        // previous and next labels.
        if (sender instanceof Player && trySendFooter((Player) sender, prevLabel, prevCmd, pageText, nextLabel, nextCmd)) {
            return;
        }
        sender.sendMessage(pageText);
    }

    // --- Internals ---------------------------------------------------------------------

    private static boolean trySendSpigotActionBar(Player player, String coloredText) {
        try {
            Class<?> textCompClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            // The array class is loaded by its JVM descriptor name because the element type is
            // only known reflectively; it is needed to find the varargs sendMessage.
            Class<?> baseCompArrayClass = Class.forName("[Lnet.md_5.bungee.api.chat.BaseComponent;");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<?> msgTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Object actionBarEnum = Enum.valueOf((Class) msgTypeClass, "ACTION_BAR");

            Method fromLegacy = textCompClass.getMethod("fromLegacyText", String.class);
            Object comps = fromLegacy.invoke(null, coloredText);

            // spigot() is looked up on Player, and sendMessage on its declared return type, as in
            // sendComponents.
            Method spigotMethod = Player.class.getMethod("spigot");
            Object spigot = spigotMethod.invoke(player);
            // sendMessage(ChatMessageType, BaseComponent...)
            Method sendMsg = spigotMethod.getReturnType().getMethod("sendMessage", msgTypeClass, baseCompArrayClass);
            // The component array is passed as one argument, filling the varargs BaseComponent
            // parameter after the ACTION_BAR constant.
            sendMsg.invoke(spigot, actionBarEnum, comps);
            return true;
        } catch (Throwable ignored) {
            // Any missing class, enum constant or method reports false, so each caller picks its
            // own fallback.
            return false;
        }
    }

    private static boolean trySendInteractiveLine(Player player, String coloredText, String command,
                                                  boolean runImmediately, String hoverColored) {
        try {
            Class<?> textCompClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> baseCompClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> baseCompArrayClass = Class.forName("[Lnet.md_5.bungee.api.chat.BaseComponent;");
            Class<?> clickClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> clickActionClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action");
            Class<?> hoverClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent");
            Class<?> hoverActionClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action");

            Method fromLegacy = textCompClass.getMethod("fromLegacyText", String.class);
            // fromLegacyText can split the colored line into several components, one per
            // formatting run.
            Object[] comps = (Object[]) fromLegacy.invoke(null, coloredText);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object clickAction = Enum.valueOf((Class) clickActionClass,
                    runImmediately ? "RUN_COMMAND" : "SUGGEST_COMMAND");
            // One ClickEvent, and at most one HoverEvent, is shared by every piece of the line.
            Object clickEvent = clickClass.getConstructor(clickActionClass, String.class).newInstance(clickAction, command);
            Method setClick = baseCompClass.getMethod("setClickEvent", clickClass);
            Object hoverEvent = null;
            Method setHover = null;
            if (hoverColored != null && !hoverColored.isEmpty()) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object hoverAction = Enum.valueOf((Class) hoverActionClass, "SHOW_TEXT");
                Object hoverComps = fromLegacy.invoke(null, hoverColored);
                hoverEvent = hoverClass.getConstructor(hoverActionClass, baseCompArrayClass)
                        .newInstance(hoverAction, hoverComps);
                setHover = baseCompClass.getMethod("setHoverEvent", hoverClass);
            }
            // Every piece gets the click and the hover, so the whole line responds no matter which
            // colored run is clicked.
            for (Object comp : comps) {
                setClick.invoke(comp, clickEvent);
                if (hoverEvent != null && setHover != null) {
                    setHover.invoke(comp, hoverEvent);
                }
            }
            // comps is the array returned by fromLegacyText, whose runtime class matches the
            // sendMessage overload that sendComponents looks up.
            sendComponents(player, comps);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean trySendFooter(Player player, String prevLabel, String prevCmd,
                                         String pageText, String nextLabel, String nextCmd) {
        try {
            Class<?> textCompClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> baseCompClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> clickClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> clickActionClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action");

            Method fromLegacy = textCompClass.getMethod("fromLegacyText", String.class);
            Method addExtra = baseCompClass.getMethod("addExtra", baseCompClass);
            Method setClick = baseCompClass.getMethod("setClickEvent", clickClass);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object runAction = Enum.valueOf((Class) clickActionClass, "RUN_COMMAND");

            // An empty root TextComponent holds the three parts as extras, so they arrive as one
            // chat line.
            Object root = textCompClass.getConstructor(String.class).newInstance("");
            Object[] prevComps = (Object[]) fromLegacy.invoke(null, prevLabel);
            // A label without a command is still shown, just not clickable.
            if (prevCmd != null && !prevCmd.isEmpty()) {
                Object click = clickClass.getConstructor(clickActionClass, String.class).newInstance(runAction, prevCmd);
                for (Object c : prevComps) {
                    setClick.invoke(c, click);
                }
            }
            for (Object c : prevComps) {
                addExtra.invoke(root, c);
            }
            // The page text is padded with two spaces on each side and has no click event; "Page
            // 2/5" sits between the labels as "  Page 2/5  ".
            Object mid = textCompClass.getConstructor(String.class).newInstance("  " + pageText + "  ");
            addExtra.invoke(root, mid);
            Object[] nextComps = (Object[]) fromLegacy.invoke(null, nextLabel);
            if (nextCmd != null && !nextCmd.isEmpty()) {
                Object click = clickClass.getConstructor(clickActionClass, String.class).newInstance(runAction, nextCmd);
                for (Object c : nextComps) {
                    setClick.invoke(c, click);
                }
            }
            for (Object c : nextComps) {
                addExtra.invoke(root, c);
            }
            // sendMessage(BaseComponent...)
            Object[] components = (Object[]) Array.newInstance(baseCompClass, 1);
            // The single-element array is created with BaseComponent as its element type so that
            // sendComponents finds the BaseComponent[] overload.
            components[0] = root;
            sendComponents(player, components);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Returns the canonical server platform name. */
    public static String platformName(Server server) {
        String name = server == null ? "" : server.getName();
        String version = server == null ? "" : server.getVersion();
        String combined = (name + " " + version).toLowerCase(Locale.ROOT);
        // Checks run from most to least specific, so a string containing both "purpur" and "paper"
        // reports Purpur. For example, a name of "Paper" with any version returns "Paper".
        if (combined.contains("folia")) {
            return "Folia";
        }
        if (combined.contains("purpur")) {
            return "Purpur";
        }
        if (combined.contains("paper")) {
            return "Paper";
        }
        if (combined.contains("spigot")) {
            return "Spigot";
        }
        if (combined.contains("craftbukkit")) {
            return "CraftBukkit";
        }
        // With no match, the raw name is returned. A null server, or a null or empty name, gives
        // "Bukkit".
        return name == null || name.isEmpty() ? "Bukkit" : name;
    }

    private static Map<String, String> buildEnchantAliases() {
        // Full names and short forms such as "prot", "sharp" and "eff" map to the same legacy
        // constant names passed to Enchantment.getByName.
        Map<String, String> m = new HashMap<String, String>();
        m.put("protection", "PROTECTION_ENVIRONMENTAL");
        m.put("prot", "PROTECTION_ENVIRONMENTAL");
        m.put("fire_protection", "PROTECTION_FIRE");
        m.put("feather_falling", "PROTECTION_FALL");
        m.put("blast_protection", "PROTECTION_EXPLOSIONS");
        m.put("projectile_protection", "PROTECTION_PROJECTILE");
        m.put("respiration", "OXYGEN");
        m.put("aqua_affinity", "WATER_WORKER");
        m.put("thorns", "THORNS");
        m.put("depth_strider", "DEPTH_STRIDER");
        m.put("frost_walker", "FROST_WALKER");
        m.put("sharpness", "DAMAGE_ALL");
        m.put("sharp", "DAMAGE_ALL");
        m.put("smite", "DAMAGE_UNDEAD");
        m.put("bane_of_arthropods", "DAMAGE_ARTHROPODS");
        m.put("knockback", "KNOCKBACK");
        m.put("fire_aspect", "FIRE_ASPECT");
        m.put("looting", "LOOT_BONUS_MOBS");
        m.put("sweeping", "SWEEPING_EDGE");
        m.put("sweeping_edge", "SWEEPING_EDGE");
        m.put("efficiency", "DIG_SPEED");
        m.put("eff", "DIG_SPEED");
        m.put("silk_touch", "SILK_TOUCH");
        m.put("unbreaking", "DURABILITY");
        m.put("fortune", "LOOT_BONUS_BLOCKS");
        m.put("power", "ARROW_DAMAGE");
        m.put("punch", "ARROW_KNOCKBACK");
        m.put("flame", "ARROW_FIRE");
        m.put("infinity", "ARROW_INFINITE");
        m.put("luck_of_the_sea", "LUCK");
        m.put("lure", "LURE");
        m.put("mending", "MENDING");
        m.put("binding_curse", "BINDING_CURSE");
        m.put("vanishing_curse", "VANISHING_CURSE");
        return m;
    }

    /**
     * Catching Throwable means a missing class, or a linkage error while loading it, yields null
     * instead of breaking this class's static initialization.
     */
    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included, with exactly these parameter
     * types; any failure returns null.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when Bungee's ChatColor class or its of(String) factory is absent. color() then
     * strips hex codes, and supportsHexColor reports false.
     */
    private static Method findBungeeColorOf() {
        try {
            Class<?> clazz = Class.forName("net.md_5.bungee.api.ChatColor");
            return clazz.getMethod("of", String.class);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
