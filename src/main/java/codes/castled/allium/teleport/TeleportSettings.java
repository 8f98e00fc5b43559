/*
 * Holds the validated teleport configuration and answers per-command questions about cooldowns and
 * warmups. `read` walks the `teleport` section of a Bukkit configuration, checks every value's
 * type and range, converts seconds to milliseconds and passes the result to the canonical
 * constructor. That constructor checks every range again, so hand-built instances get the same
 * limits. `forMover` derives a copy with some destination checks turned off. `warmup` resolves a
 * command's delay through a fallback chain.
 */
package codes.castled.allium.teleport;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Every `...Millis` component is in milliseconds. Both maps are keyed by lowercase command or
 * group names, and after construction they are immutable copies.
 */
public record TeleportSettings(long warmupMillis, double movementTolerance, long requestExpiryMillis,
                               boolean deathBack, boolean safety, boolean adjust, int radius, int vertical,
                               boolean lava, boolean voids, boolean suffocation, boolean falls, boolean loadChunk,
                               Map<String, Long> cooldowns, int tppetMaxEntities, int tpeMaxEntities,
                               int tphereMaxEntities, long selectorConfirmMillis, Map<String, Long> warmups,
                               long arrivalPvpGraceMillis) {

    /**
     * These defaults fill the components that the shorter constructors omit, and `read` uses them
     * as fallbacks when keys are missing.
     */
    public static final int DEFAULT_TPPET_MAX = 10;
    public static final int DEFAULT_TPE_MAX = 50;
    public static final int DEFAULT_TPHERE_MAX = 50;
    public static final long DEFAULT_SELECTOR_CONFIRM_MILLIS = 15_000L;

    /**
     * The shorter constructors delegate to the canonical one. Missing limits get their defaults,
     * `warmups` gets an empty map and the arrival grace gets 0, so with no warmup entries `warmup`
     * always returns `warmupMillis`.
     */
    public TeleportSettings(long warmupMillis, double movementTolerance, long requestExpiryMillis, boolean deathBack,
                            boolean safety, boolean adjust, int radius, int vertical, boolean lava, boolean voids,
                            boolean suffocation, boolean falls, boolean loadChunk, Map<String, Long> cooldowns) {
        this(warmupMillis, movementTolerance, requestExpiryMillis, deathBack, safety, adjust, radius, vertical,
                lava, voids, suffocation, falls, loadChunk, cooldowns, DEFAULT_TPPET_MAX, DEFAULT_TPE_MAX,
                DEFAULT_TPHERE_MAX, DEFAULT_SELECTOR_CONFIRM_MILLIS, Map.of(), 0L);
    }

    public TeleportSettings(long warmupMillis, double movementTolerance, long requestExpiryMillis, boolean deathBack,
                            boolean safety, boolean adjust, int radius, int vertical, boolean lava, boolean voids,
                            boolean suffocation, boolean falls, boolean loadChunk, Map<String, Long> cooldowns,
                            int tppetMaxEntities, int tpeMaxEntities, int tphereMaxEntities,
                            long selectorConfirmMillis) {
        this(warmupMillis, movementTolerance, requestExpiryMillis, deathBack, safety, adjust, radius, vertical,
                lava, voids, suffocation, falls, loadChunk, cooldowns, tppetMaxEntities, tpeMaxEntities,
                tphereMaxEntities, selectorConfirmMillis, Map.of(), 0L);
    }

    public TeleportSettings(long warmupMillis, double movementTolerance, long requestExpiryMillis, boolean deathBack,
                            boolean safety, boolean adjust, int radius, int vertical, boolean lava, boolean voids,
                            boolean suffocation, boolean falls, boolean loadChunk, Map<String, Long> cooldowns,
                            int tppetMaxEntities, int tpeMaxEntities, int tphereMaxEntities,
                            long selectorConfirmMillis, Map<String, Long> warmups) {
        this(warmupMillis, movementTolerance, requestExpiryMillis, deathBack, safety, adjust, radius, vertical,
                lava, voids, suffocation, falls, loadChunk, cooldowns, tppetMaxEntities, tpeMaxEntities,
                tphereMaxEntities, selectorConfirmMillis, warmups, 0L);
    }

    /**
     * The canonical constructor rejects out-of-range values with IllegalArgumentException before
     * assigning anything, so no instance ever holds an unchecked value.
     */
    public TeleportSettings(long warmupMillis, double movementTolerance, long requestExpiryMillis, boolean deathBack,
                            boolean safety, boolean adjust, int radius, int vertical, boolean lava, boolean voids,
                            boolean suffocation, boolean falls, boolean loadChunk, Map<String, Long> cooldowns,
                            int tppetMaxEntities, int tpeMaxEntities, int tphereMaxEntities,
                            long selectorConfirmMillis, Map<String, Long> warmups, long arrivalPvpGraceMillis) {
        // These bounds are `read`'s seconds bounds times 1000. For example, an expiry of 0.1 to
        // 3600 seconds becomes 100 to 3,600,000 ms.
        if (warmupMillis < 0L || warmupMillis > 300_000L || requestExpiryMillis < 100L
                || requestExpiryMillis > 3_600_000L || arrivalPvpGraceMillis < 0L
                || arrivalPvpGraceMillis > 300_000L)
            throw new IllegalArgumentException("teleport warmup/expiry/movement/arrival-grace settings out of range");
        if (!Double.isFinite(movementTolerance) || movementTolerance < 0D || movementTolerance > 5D)
            throw new IllegalArgumentException("teleport warmup/expiry/movement/arrival-grace settings out of range");
        // These caps limit how far the destination search may look: at most 8 blocks sideways and
        // 16 vertically.
        if (radius < 0 || radius > 8 || vertical < 0 || vertical > 16)
            throw new IllegalArgumentException("teleport safety search exceeds bounded radius/height");
        if (tppetMaxEntities < 1 || tppetMaxEntities > 1000 || tpeMaxEntities < 1
                || tpeMaxEntities > 1000 || tphereMaxEntities < 1 || tphereMaxEntities > 1000)
            throw new IllegalArgumentException("teleport entity-limits settings out of range");
        if (selectorConfirmMillis < 0L || selectorConfirmMillis > 300_000L)
            throw new IllegalArgumentException("teleport entity-limits settings out of range");
        // Map.copyOf throws NullPointerException for a null map, key or value. Storing the copy
        // means later changes to the caller's map cannot reach this record.
        Map<String, Long> frozen = Map.copyOf(cooldowns);
        for (Map.Entry<String, Long> entry : frozen.entrySet()) {
            // Keys must be lowercase ASCII letters only: "tp" passes, while "tp2" or "TP" throws.
            // Cooldowns are capped at one day (86,400,000 ms).
            if (!entry.getKey().matches("[a-z]+") || entry.getValue() < 0L || entry.getValue() > 86_400_000L)
                throw new IllegalArgumentException("invalid teleport cooldown " + entry.getKey());
        }
        Map<String, Long> frozenWarmups = Map.copyOf(warmups);
        for (Map.Entry<String, Long> entry : frozenWarmups.entrySet()) {
            if (!entry.getKey().matches("[a-z]+") || entry.getValue() < 0L || entry.getValue() > 300_000L)
                throw new IllegalArgumentException("invalid teleport warmup " + entry.getKey());
        }
        this.warmupMillis = warmupMillis;
        this.movementTolerance = movementTolerance;
        this.requestExpiryMillis = requestExpiryMillis;
        this.deathBack = deathBack;
        this.safety = safety;
        this.adjust = adjust;
        this.radius = radius;
        this.vertical = vertical;
        this.lava = lava;
        this.voids = voids;
        this.suffocation = suffocation;
        this.falls = falls;
        this.loadChunk = loadChunk;
        this.cooldowns = frozen;
        this.tppetMaxEntities = tppetMaxEntities;
        this.tpeMaxEntities = tpeMaxEntities;
        this.tphereMaxEntities = tphereMaxEntities;
        this.selectorConfirmMillis = selectorConfirmMillis;
        this.warmups = frozenWarmups;
        this.arrivalPvpGraceMillis = arrivalPvpGraceMillis;
    }

    /**
     * `fallImmune` clears both the void and fall checks, and `safetyImmune` clears the safety
     * flag. When neither flag is set, the same instance is returned without any allocation.
     */
    public TeleportSettings forMover(boolean fallImmune, boolean safetyImmune) {
        if (!fallImmune && !safetyImmune) return this;
        // Only flags are cleared, so the copy passes the constructor's validation exactly as the
        // original did.
        return new TeleportSettings(warmupMillis, movementTolerance, requestExpiryMillis, deathBack,
                safety && !safetyImmune, adjust, radius, vertical, lava, voids && !fallImmune, suffocation,
                falls && !fallImmune, loadChunk, cooldowns, tppetMaxEntities, tpeMaxEntities, tphereMaxEntities,
                selectorConfirmMillis, warmups, arrivalPvpGraceMillis);
    }

    public long cooldown(String command) {
        // A command with no cooldown entry gets 0, meaning no cooldown.
        return cooldowns.getOrDefault(command, 0L);
    }

    /**
     * Lookup order is the command's own entry, then its group's entry, then `warmupMillis`. A null
     * command goes straight to `warmupMillis`.
     */
    public long warmup(String command) {
        if (command != null) {
            Long value = warmups.get(command);
            if (value != null) return value;
            // Commands without their own warmup entry fall back to their group's entry.
            String fallback = switch (command) {
                case "tpo" -> "tp";
                case "tpohere" -> "tphere";
                case "home" -> "homes";
                case "warp" -> "warps";
                case "tpa", "tpahere" -> "requests";
                default -> null;
            };
            // Example: with no "tpo" entry but "tp" mapped to 2000, `warmup("tpo")` returns 2000.
            // If "tp" is also absent, it returns `warmupMillis`.
            if (fallback != null && (value = warmups.get(fallback)) != null) return value;
        }
        return warmupMillis;
    }

    /**
     * `read` throws IllegalArgumentException on a wrongly typed or out-of-range value and
     * NullPointerException on a null root. A missing `teleport` section yields all defaults and
     * empty maps.
     */
    public static TeleportSettings read(ConfigurationSection root) {
        ConfigurationSection section = section(Objects.requireNonNull(root, "root"), "teleport");
        // Only validated here; their values are read through dotted paths below.
        section(section, "safety");
        section(section, "back");
        ConfigurationSection limits = section(section, "entity-limits");
        // Each `number` call gives the key's default followed by its inclusive bounds. For
        // example, "warmup-seconds" defaults to 3 and must lie from 0 to 300.
        double warmupSeconds = number(section, "warmup-seconds", 3D, 0D, 300D);
        double expirySeconds = number(section, "request-expiry-seconds", 60D, 0.1D, 3_600D);
        double movementTolerance = number(section, "movement-tolerance", 0.1D, 0D, 5D);
        double arrivalPvpGraceSeconds = number(section, "arrival-pvp-grace-seconds", 0D, 0D, 300D);
        // The four-argument `integer` uses a minimum of 0, so the search radius must be a whole
        // number from 0 to 8 and defaults to 3.
        int radius = integer(section, "safety.search-radius", 3, 8);
        int vertical = integer(section, "safety.vertical-search", 4, 16);
        int tppetMax = integer(limits, "tppet-max", DEFAULT_TPPET_MAX, 1, 1000);
        int tpeMax = integer(limits, "tpe-max", DEFAULT_TPE_MAX, 1, 1000);
        int tphereMax = integer(limits, "tphere-max", DEFAULT_TPHERE_MAX, 1, 1000);
        // The 15-second fallback matches DEFAULT_SELECTOR_CONFIRM_MILLIS once converted.
        double confirmSeconds = number(limits, "confirm-seconds", 15D, 0D, 300D);
        Map<String, Long> cooldowns = new HashMap<>();
        ConfigurationSection cooldownSection = section(section, "cooldowns");
        // getKeys(false) lists only the direct children of "cooldowns", so each key is one command
        // name.
        for (String key : cooldownSection.getKeys(false)) {
            if (!key.matches("[a-z]+"))
                throw new IllegalArgumentException("invalid teleport cooldown " + key);
            // The cast truncates toward zero. For example, 1.0005 seconds becomes (long) 1000.5 =
            // 1000 ms.
            long millis = (long) (number(cooldownSection, key, 0D, 0D, 86_400D) * 1000D);
            cooldowns.put(key, millis);
        }
        Map<String, Long> warmups = new HashMap<>();
        ConfigurationSection warmupSection = section(section, "warmups");
        for (String key : warmupSection.getKeys(false)) {
            if (!key.matches("[a-z]+"))
                throw new IllegalArgumentException("invalid teleport warmup " + key);
            Object raw = warmupSection.get(key);
            // A null value or -1 leaves the key out of the map, so `warmup` falls back to the
            // group entry or the global warmup.
            if (raw == null) continue;
            // -1 means "use the default warmup"
            if (raw instanceof Number number && number.doubleValue() == -1D) continue;
            // The negated pattern match puts `number` in scope on the following line, because
            // reaching that line means the value is a Number.
            if (!(raw instanceof Number number)
                    || !Double.isFinite(number.doubleValue()) || number.doubleValue() < 0D || number.doubleValue() > 300D)
                throw new IllegalArgumentException("teleport warmups." + key + " must be -1 (default) or a finite number from 0 to 300");
            warmups.put(key, (long) (number.doubleValue() * 1000D));
        }
        // Every seconds value is converted to ms by truncation. The constructor then checks the
        // converted values again.
        return new TeleportSettings((long) (warmupSeconds * 1000D), movementTolerance,
                (long) (expirySeconds * 1000D),
                bool(section, "back.include-death", false),
                bool(section, "safety.enabled", true), bool(section, "safety.adjust", true),
                radius, vertical, bool(section, "safety.avoid-lava", true),
                bool(section, "safety.avoid-void", true), bool(section, "safety.avoid-suffocation", true),
                bool(section, "safety.avoid-falls", true), bool(section, "safety.load-destination-chunk", false),
                cooldowns, tppetMax, tpeMax, tphereMax, (long) (confirmSeconds * 1000D), warmups,
                (long) (arrivalPvpGraceSeconds * 1000D));
    }

    /**
     * A missing section becomes an empty MemoryConfiguration, so later reads from it return their
     * fallbacks. A scalar found where a section is expected is rejected.
     */
    private static ConfigurationSection section(ConfigurationSection parent, String path) {
        Object value = parent.get(path);
        if (value == null) return new MemoryConfiguration();
        if (value instanceof ConfigurationSection section) return section;
        throw new IllegalArgumentException("teleport " + path + " must be a configuration section");
    }

    /**
     * The fallback is returned as is, without the range check. Only a value actually present must
     * be a finite Number within [min, max].
     */
    private static double number(ConfigurationSection section, String path, double fallback,
                                 double min, double max) {
        Object value = section.get(path);
        if (value == null) return fallback;
        if (value instanceof Number number && Double.isFinite(number.doubleValue())
                && number.doubleValue() >= min && number.doubleValue() <= max)
            return number.doubleValue();
        throw new IllegalArgumentException("teleport " + path + " must be a finite number from "
                + min + " to " + max);
    }

    private static int integer(ConfigurationSection section, String path, int fallback, int max) {
        return integer(section, path, fallback, 0, max);
    }

    /**
     * The bounds are checked as doubles first. Math.rint then rejects fractions: 4.0 becomes 4,
     * while 4.5 throws.
     */
    private static int integer(ConfigurationSection section, String path, int fallback,
                               int min, int max) {
        double value = number(section, path, fallback, min, max);
        if (value != Math.rint(value)) throw new IllegalArgumentException("teleport " + path + " must be an integer");
        return (int) value;
    }

    /**
     * Only a real Boolean is accepted, so a string such as "true" throws instead of being parsed.
     */
    private static boolean bool(ConfigurationSection section, String path, boolean fallback) {
        Object value = section.get(path);
        if (value == null) return fallback;
        if (value instanceof Boolean bool) return bool;
        throw new IllegalArgumentException("teleport " + path + " must be a boolean");
    }
}
