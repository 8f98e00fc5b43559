/*
 * Holds the validated /rtp configuration: read builds it from a Bukkit config section, and the
 * record constructors reject out-of-range values, so any settings object that exists has passed
 * every check. The collections are stored as unmodifiable copies. At runtime, resolve maps a
 * requested name to an Area. The name is either a configured place or a whole world, and when no
 * name is given it is the default, with {world} replaced by the player's world. costOf then picks
 * the cost, cooldownFor picks the shortest granted cooldown, and portalAt finds the portal a block
 * lies in.
 */
package codes.castled.allium.rtp;

import java.util.Optional;

/**
 * The /rtp config: named places to land in, per-place permissions, how candidates are found, costs,
 * cooldown tiers and portals. {@link Resolved} is one validated place plus the name a command resolves
 * it by; {@link #resolve} turns a command's {@code <location>} into it.
 */
public record RtpSettings(String defaultLocation, boolean perLocationPermission,
        int findAttempts, int cacheSize, double defaultMaxRange, java.util.Set<String> excludedBiomes,
        java.util.List<String> avoidBlocks, boolean avoidClaims, java.util.Set<String> disabledWorlds,
        @org.jetbrains.annotations.Nullable String disabledWorldRedirect, boolean firstJoin,
        String firstJoinLocation, java.util.Map<String, Area> locations, codes.castled.allium.economy.Money cost,
        java.util.Map<String, Long> cooldownTiers, boolean onDeath, String onDeathLocation, int biomeScan,
        java.util.Map<String, Portal> portals, long portalCooldownSeconds) {

    /** Prefix of the permission that grants a cooldown tier: {@code allium.rtp.cooldown.&lt;id&gt;}. */
    public static final String COOLDOWN_TIER_PERMISSION = "allium.rtp.cooldown.";

    /** Limits a portal's corners must stay within. */
    static final int MAX_COORDINATE = 30_000_000;
    /**
     * Both y corners must lie within these bounds, and they are checked before the corners are
     * ordered, so either corner may be the top one.
     */
    static final int MIN_PORTAL_Y = -2048;
    static final int MAX_PORTAL_Y = 4096;

    /**
     * A block region that sends players through /rtp; its corners are stored ordered. {@code location}
     * is the /rtp location to use there, or null.
     */
    public record Portal(String name, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            @org.jetbrains.annotations.Nullable String location) {

        /**
         * The checks run on the raw config values, and then each axis is swapped so that min is
         * never above max. For example, from x=10 and to x=-5 is stored as minX=-5, maxX=10. Both
         * contains and volume rely on this ordering.
         */
        public Portal {
            if (!validName(name)) throw new IllegalArgumentException("invalid portal name '" + name + "'");
            if (world == null || world.isBlank()) throw new IllegalArgumentException("portal " + name + " needs a world");
            // A null location means none is set, but a non-null one must still pass validName, so
            // a blank string fails here; readPortals turns blank into null before calling.
            if (location != null && !validName(location))
                throw new IllegalArgumentException("portals." + name + ".location must be a location or world name");
            // Only x and z are held to MAX_COORDINATE. The test is strictly greater, so a corner
            // at exactly 30,000,000 passes.
            for (int c : new int[]{minX, minZ, maxX, maxZ}) {
                if (Math.abs(c) > MAX_COORDINATE) throw new IllegalArgumentException("portal " + name + " is outside the world");
            }
            for (int y : new int[]{minY, maxY}) {
                if (y < MIN_PORTAL_Y || y > MAX_PORTAL_Y) throw new IllegalArgumentException("portal " + name + " is outside the world's height");
            }
            // Each check looks at every corner on its own, so ordering after the checks gives the
            // same outcome as ordering before them.
            int fx = Math.min(minX, maxX), fy = Math.min(minY, maxY), fz = Math.min(minZ, maxZ);
            int tx = Math.max(minX, maxX), ty = Math.max(minY, maxY), tz = Math.max(minZ, maxZ);
            // Assigning to the compact constructor's parameters changes the values stored in the
            // record's fields.
            minX = fx; minY = fy; minZ = fz; maxX = tx; maxY = ty; maxZ = tz;
        }

        public boolean contains(String w, int x, int y, int z) {
            // World names compare case-sensitively, and both ends of every axis are inclusive, so
            // a one-block portal has min equal to max.
            return world.equals(w) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        public long volume() {
            // Each axis counts its blocks inclusively, hence the +1. For example, x 0..2, y 64..65
            // and z 0..0 give 3*2*1=6. Casting the first factor to long makes the whole product
            // long, so a portal spanning the full allowed range cannot overflow int.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }
    }

    /**
     * A valid name has 1 to 64 letters, digits, underscores, dots or hyphens, and matches requires
     * the whole string to fit, so spaces or an empty name fail; null returns false instead of
     * throwing.
     */
    public static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]{1,64}");
    }

    /** The outline of a place's range. */
    public enum Shape { SQUARE, CIRCLE }

    /** A place to land in; its centre, max range, y bounds and cost are optional. */
    public record Area(String world, @org.jetbrains.annotations.Nullable Double centerX,
            @org.jetbrains.annotations.Nullable Double centerZ, double minRange, @org.jetbrains.annotations.Nullable Double maxRange,
            Shape shape, @org.jetbrains.annotations.Nullable Integer minY, @org.jetbrains.annotations.Nullable Integer maxY,
            @org.jetbrains.annotations.Nullable codes.castled.allium.economy.Money cost) {
        /**
         * Unset centre, max range and y bounds are null, so each is only checked when present.
         * maxRange must be strictly above minRange, so min 100 with max 100 is rejected, and NaN
         * or infinite values fail the isFinite tests.
         */
        public Area {
            if (world == null || world.isBlank()) throw new IllegalArgumentException("a location needs a world");
            if (!Double.isFinite(minRange) || minRange < 0) throw new IllegalArgumentException("min-range must be 0 or more");
            if (maxRange != null && (!Double.isFinite(maxRange) || maxRange <= minRange))
                throw new IllegalArgumentException("max-range must be larger than min-range");
            if (minY != null && maxY != null && maxY <= minY)
                throw new IllegalArgumentException("max-y must be above min-y");
            if ((centerX != null && !Double.isFinite(centerX)) || (centerZ != null && !Double.isFinite(centerZ)))
                throw new IllegalArgumentException("center must be finite");
            // A null cost is allowed here; it means the place falls back to the default through
            // costOf.
            if (cost != null && cost.minor() < 0) throw new IllegalArgumentException("cost cannot be negative");
        }

        /** A whole world, with none of the box's limits. */
        static Area of(String world) {
            // Every optional part is null, range starts at 0 and the shape is SQUARE, so the
            // constructor accepts this for any non-blank world.
            return new Area(world, null, null, 0, null, Shape.SQUARE, null, null, null);
        }
    }

    /** One configured place together with the name a command resolves it by. */
    public record Resolved(String name, Area area) {}

    /** A place's own cost, or the default cost when the place sets none. */
    public codes.castled.allium.economy.Money costOf(Area area) {
        return area.cost() != null ? area.cost() : cost;
    }

    /** The shortest cooldown whose tier permission {@code has} grants — {@code -1} when none does. */
    public long cooldownFor(java.util.function.Predicate<String> has) {
        // -1 marks that no tier is granted. The result < 0 test lets the first granted tier win
        // outright, and later ones replace it only when shorter. For example, with vip=60 and
        // mvp=10 both granted the result is 10, and a granted tier of 0 gives 0.
        long result = -1L;
        for (var e : cooldownTiers.entrySet()) {
            if (has.test(COOLDOWN_TIER_PERMISSION + e.getKey()) && (result < 0 || e.getValue() < result))
                result = e.getValue();
        }
        return result;
    }

    /**
     * Blank or null location names fall back to "{world}", which resolve later replaces with the
     * player's world.
     */
    public RtpSettings {
        defaultLocation = defaultLocation == null || defaultLocation.isBlank() ? "{world}" : defaultLocation;
        firstJoinLocation = firstJoinLocation == null || firstJoinLocation.isBlank() ? "{world}" : firstJoinLocation;
        // These bounds make a config's numbers fail at load instead of during a teleport; read
        // passes getInt results straight in, so an out-of-range entry throws here.
        if (findAttempts < 1 || findAttempts > 200) throw new IllegalArgumentException("find-attempts must be 1 to 200");
        if (cacheSize < 0 || cacheSize > 20) throw new IllegalArgumentException("cache-size must be 0 to 20");
        if (!Double.isFinite(defaultMaxRange) || defaultMaxRange < 16)
            throw new IllegalArgumentException("default-max-range must be at least 16");
        // copyOf yields unmodifiable collections and throws on a null collection or null elements.
        excludedBiomes = java.util.Set.copyOf(excludedBiomes);
        avoidBlocks = java.util.List.copyOf(avoidBlocks);
        disabledWorlds = java.util.Set.copyOf(disabledWorlds);
        locations = java.util.Map.copyOf(locations);
        onDeathLocation = onDeathLocation == null || onDeathLocation.isBlank() ? "{world}" : onDeathLocation;
        // Unlike an Area's cost, the default cost must be present, since costOf falls back to it.
        if (cost == null || cost.minor() < 0) throw new IllegalArgumentException("cost cannot be negative");
        cooldownTiers = java.util.Map.copyOf(cooldownTiers);
        // Tier ids must be lowercase, which is why read lowercases the keys first. Values are
        // capped at 30 * 86,400 = 2,592,000 seconds.
        for (var e : cooldownTiers.entrySet()) {
            if (!e.getKey().matches("[a-z0-9_-]{1,32}") || e.getValue() < 0 || e.getValue() > 30 * 86_400L)
                throw new IllegalArgumentException("invalid cooldown tier " + e.getKey());
        }
        if (biomeScan < 1 || biomeScan > 4096) throw new IllegalArgumentException("biome-scan must be 1 to 4096");
        portals = java.util.Map.copyOf(portals);
        if (portalCooldownSeconds < 0 || portalCooldownSeconds > 86_400)
            throw new IllegalArgumentException("portal-cooldown must be 0 to 86400 seconds");
    }

    /** The first portal that contains this spot, if any. */
    public java.util.Optional<Portal> portalAt(String world, int x, int y, int z) {
        // This iterates the values of a Map.copyOf result, whose order is unspecified, so when
        // portals overlap, which one comes first is not tied to config order.
        for (Portal p : portals.values()) if (p.contains(world, x, y, z)) return java.util.Optional.of(p);
        return java.util.Optional.empty();
    }

    /** Reads the /rtp settings from a config section. */
    public static RtpSettings read(org.bukkit.configuration.ConfigurationSection section) {
        java.util.Map<String, Area> locations = new java.util.LinkedHashMap<>();
        var map = section.getConfigurationSection("locations");
        // getKeys(false) returns only direct children. Names are validated as written and then
        // stored lowercased, so resolve can look them up case-insensitively.
        if (map != null) for (String name : map.getKeys(false)) {
            if (!validName(name)) throw new IllegalArgumentException("invalid location name '" + name + "'");
            var s = map.getConfigurationSection(name);
            if (s == null) throw new IllegalArgumentException("locations." + name + " must be a section");
            locations.put(name.toLowerCase(java.util.Locale.ROOT), readArea(name, s));
        }
        java.util.Set<String> excluded = new java.util.LinkedHashSet<>();
        // Entries are normalised through biomeKey, so "minecraft:plains" and "Plains" become the
        // same key.
        for (String b : section.getStringList("excluded-biomes")) excluded.add(biomeKey(b));
        java.util.List<String> avoid = new java.util.ArrayList<>();
        // Block names are trimmed and uppercased.
        for (String b : section.getStringList("avoid-blocks")) avoid.add(b.trim().toUpperCase(java.util.Locale.ROOT));
        java.util.Set<String> disabled = new java.util.LinkedHashSet<>();
        // World names are lowercased to match the lowercase lookup in disabled.
        for (String w : section.getStringList("disabled-worlds")) disabled.add(w.toLowerCase(java.util.Locale.ROOT));
        // A blank redirect is turned into null when the record is built.
        String redirect = section.getString("disabled-world-redirect", "");
        java.util.Map<String, Long> tiers = new java.util.LinkedHashMap<>();
        var cs = section.getConfigurationSection("cooldown-tiers");
        if (cs != null) for (String k : cs.getKeys(false)) {
            // Only whole-number values are accepted, so 1.5 or text is rejected instead of being
            // turned into a number by getLong.
            if (!cs.isInt(k) && !cs.isLong(k))
                throw new IllegalArgumentException("cooldown-tiers." + k + " must be whole seconds");
            tiers.put(k.toLowerCase(java.util.Locale.ROOT), cs.getLong(k));
        }
        // The range checks live in the constructor, so a bad value read here throws from there
        // with the message for its key.
        return new RtpSettings(section.getString("default-location", "{world}"),
                section.getBoolean("per-location-permission", false), section.getInt("find-attempts", 24),
                section.getInt("cache-size", 3), section.getDouble("default-max-range", 5_000),
                excluded, avoid, section.getBoolean("avoid-claims", true), disabled,
                redirect == null || redirect.isBlank() ? null : redirect,
                section.getBoolean("first-join.enabled", false), section.getString("first-join.location", "{world}"),
                locations, money(section.getString("cost", "0"), "cost"), tiers, section.getBoolean("on-death.enabled", false),
                section.getString("on-death.location", "{world}"), section.getInt("biome-scan", 256),
                readPortals(section), section.getLong("portal-cooldown", 5));
    }

    private static java.util.Map<String, Portal> readPortals(org.bukkit.configuration.ConfigurationSection section) {
        java.util.Map<String, Portal> out = new java.util.LinkedHashMap<>();
        var portals = section.getConfigurationSection("portals");
        if (portals == null) return out;
        for (String name : portals.getKeys(false)) {
            var s = portals.getConfigurationSection(name);
            if (s == null) throw new IllegalArgumentException("portals." + name + " must be a section");
            // All six coordinates must be present integers. isInt is false for a missing key, so
            // no corner quietly defaults to 0.
            for (String corner : new String[]{"from", "to"}) for (String axis : new String[]{"x", "y", "z"})
                if (!s.isInt(corner + "." + axis)) throw new IllegalArgumentException("portals." + name + "."
                        + corner + "." + axis + " must be a whole number");
            // The world defaults to "", which the Portal constructor rejects with "needs a world".
            String location = s.getString("location", "");
            Portal p = new Portal(name.toLowerCase(java.util.Locale.ROOT), s.getString("world", ""),
                    s.getInt("from.x"), s.getInt("from.y"), s.getInt("from.z"),
                    s.getInt("to.x"), s.getInt("to.y"), s.getInt("to.z"),
                    location == null || location.isBlank() ? null : location);
            // Names are lowercased before put, so "Gate" and "gate" collide and throw instead of
            // one replacing the other.
            if (out.put(p.name(), p) != null)
                throw new IllegalArgumentException("two portals are named " + p.name());
        }
        return out;
    }

    /** Parses a plain amount, a missing one being free; {@code key} names the setting in the error. */
    static codes.castled.allium.economy.Money money(String raw, String key) {
        try {
            // A null raw value counts as "0". Both parse failure types are rewrapped into one
            // message that names the setting.
            return codes.castled.allium.economy.Money.parse(raw == null ? "0" : raw.trim(), false);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IllegalArgumentException(key + " must be an amount like 25 or 12.50");
        }
    }

    private static Area readArea(String name, org.bukkit.configuration.ConfigurationSection s) {
        // The world defaults to the location's own name, so a location named after a world needs
        // no world key.
        String world = s.getString("world", name);
        Shape shape;
        try {
            // The shape is matched case-insensitively. An unknown value makes valueOf throw, and
            // that error is rewrapped with the setting's path.
            shape = Shape.valueOf(s.getString("shape", "square").toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("locations." + name + ".shape must be square or circle");
        }
        // contains checks whether a key is present, so absent keys stay null instead of taking the
        // 0 that getDouble and getInt return.
        return new Area(world, s.contains("center.x") ? s.getDouble("center.x") : null,
                s.contains("center.z") ? s.getDouble("center.z") : null, s.getDouble("min-range", 0),
                s.contains("max-range") ? s.getDouble("max-range") : null, shape,
                s.contains("min-y") ? s.getInt("min-y") : null, s.contains("max-y") ? s.getInt("max-y") : null,
                s.contains("cost") ? money(s.getString("cost"), "locations." + name + ".cost") : null);
    }

    public Optional<Resolved> resolve(@org.jetbrains.annotations.Nullable String requested,
            String playerWorld, java.util.function.Predicate<String> worldExists) {
        // When nothing is requested, the default is used. For example, "{world}" with the player
        // in world_nether becomes world_nether.
        String name = requested == null ? defaultLocation : requested;
        name = name.replace("{world}", playerWorld);
        // Configured locations are checked first, in lowercase, so a location shadows a world of
        // the same name. Only then is the name, in its original case, tried as a world; when
        // neither matches, the result is empty.
        Area area = locations.get(name.toLowerCase(java.util.Locale.ROOT));
        if (area != null) return Optional.of(new Resolved(name.toLowerCase(java.util.Locale.ROOT), area));
        if (worldExists.test(name)) return Optional.of(new Resolved(name, Area.of(name)));
        return Optional.empty();
    }

    /** Strips the {@code minecraft:} namespace so the config reads naturally either way. */
    public static String biomeKey(String raw) {
        // For example, " Minecraft:Plains " becomes "plains".
        String k = raw.trim().toLowerCase(java.util.Locale.ROOT);
        return k.startsWith("minecraft:") ? k.substring("minecraft:".length()) : k;
    }

    public boolean disabled(String world) {
        // The world is lowercased to match the lowercased entries that read stores.
        return disabledWorlds.contains(world.toLowerCase(java.util.Locale.ROOT));
    }

    /** The redirect for disabled worlds, or null when none is set. */
    public @org.jetbrains.annotations.Nullable String disabledWorldRedirect() { return disabledWorldRedirect; }
}
