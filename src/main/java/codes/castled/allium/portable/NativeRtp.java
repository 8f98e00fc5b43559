/*
 * Picks random landing spots and resolves portal destinations over an abstract World, with no
 * server calls of its own. Settings.read parses the rtp document into immutable Settings, and
 * resolve turns a requested name into an Area and a real world id. attempt draws one offset by
 * shape, rejects columns past the coordinate limit or border, loads the chunk, and hands off to
 * evaluate. evaluate picks a height, checks standable and the biome, and returns a Position or
 * null so the caller can retry up to findAttempts. applySet edits a copy of the raw locations map,
 * and Defaults lazily holds the fallback settings that safeSpot uses.
 */
package codes.castled.allium.portable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Random teleport, as pure logic over an abstract world view.
 *
 * <p>This class decides: where to aim, whether the ground is standable,
 * whether the biome is allowed, where a portal leads and whether a position
 * is inside a portal at all. The caller supplies a {@link World}.
 *
 * <p>Locations are named areas with their own centre, range, shape,
 * height band and cost. A bare world name resolves to a default area that
 * stands for the world itself, with the border as its bounds, and an
 * explicitly configured location of the same name shadows it.
 */
public final class NativeRtp {

    public static final String FILE = "rtp.yml";

    /** Keep players this far inside the world border. */
    static final double BORDER_MARGIN = 8.0;

    /** Built-in height band for worlds with a ceiling, applied when the area sets no y bound. */
    static final int NETHER_MIN_Y = 32;
    static final int NETHER_MAX_Y = 120;

    /** Largest absolute x or z a portal corner may have. */
    static final int MAX_COORDINATE = 29_999_984 + 16;

    /** Height limits for portal corners. */
    static final int MIN_PORTAL_Y = -2048;
    /**
     * The Portal constructor rejects either y corner outside MIN_PORTAL_Y..MAX_PORTAL_Y, checked
     * before the corners are ordered.
     */
    static final int MAX_PORTAL_Y = 4096;

    /** Block names that mean "do not land here", compared without their namespace. */
    static final List<String> HAZARDS = Arrays.asList(
        "LAVA", "FIRE", "SOUL_FIRE", "MAGMA_BLOCK",
        "CACTUS", "COBWEB", "POWDER_SNOW", "SWEET_BERRY_BUSH", "WITHER_ROSE",
        "CAMPFIRE", "SOUL_CAMPFIRE", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY",
        "POINTED_DRIPSTONE"
    );

    /** Keys {@link #applySet} understands. */
    static final List<String> SET_KEYS = Arrays.asList(
        "center", "minrange", "maxrange", "shape", "miny", "maxy", "world", "remove"
    );

    /**
     * One to 64 letters, digits, underscores, dots or hyphens; a colon never matches, so a
     * namespaced id such as minecraft:overworld cannot be a location name or a portal's location.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    /**
     * Never instantiated; every member is static or a nested type.
     */
    private NativeRtp() {
    }

    /**
     * SQUARE is also what the Area constructor substitutes for a null shape; offset draws
     * differently for each.
     */
    public enum Shape { SQUARE, CIRCLE }

    /**
     * The world as this class needs it, and nothing else. Heights are in
     * the world's own coordinates.
     */
    public interface World {
        /**
         * Returned in every Position and compared against configured names through matchWorld's
         * alias rules.
         */
        String id();

        /**
         * True switches evaluate to scanning up from the floor and to the
         * NETHER_MIN_Y..NETHER_MAX_Y band.
         */
        boolean hasCeiling();

        /**
         * evaluate never lands on minY() or maxY() themselves; a surfaceY below minY() means the
         * column is empty.
         */
        int minY();

        int maxY();

        /**
         * Used when an area sets no centre, each axis independently, and as the border centre in
         * insideBorder.
         */
        double borderCenterX();

        double borderCenterZ();

        /**
         * Full width of the border; insideBorder halves it and subtracts BORDER_MARGIN.
         */
        double borderSize();

        /** Ensure the chunk is loaded before anything samples it. */
        void loadChunk(int chunkX, int chunkZ);

        /**
         * Y of the surface block at the column, or a value below
         * {@code minY()} when there is nothing to land on.
         */
        int surfaceY(int x, int z);

        /** Y of the topmost block at the column; defaults to the surface. */
        default int topY(int x, int z) {
            return surfaceY(x, z);
        }

        /**
         * May be namespaced or bare; avoided treats null as not avoided.
         */
        String blockId(int x, int y, int z);

        /** Whether the top face of the block is solid enough to stand on. */
        boolean sturdyTop(int x, int y, int z);

        /** Nothing there blocks a body. */
        boolean open(int x, int y, int z);

        /**
         * A null biome skips the excluded-biomes check in evaluate.
         */
        String biome(int x, int y, int z);
    }

    /** A named region to land inside, or a world standing for itself. */
    public static final class Area {
        /**
         * Trimmed and never blank; resolve matches it against loaded worlds each time, so it may
         * be an alias.
         */
        public final String world;
        /** Null centres on the world border. */
        public final Double centerX;
        /**
         * Each axis falls back to the border centre on its own, so only one of the two may be set.
         */
        public final Double centerZ;
        /**
         * Inner radius of the ring; zero lets offsets reach the centre itself.
         */
        public final double minRange;
        /** Null uses the default max range. */
        public final Double maxRange;
        public final Shape shape;
        /**
         * Null bounds let evaluate choose: the world's own limits, or the built-in band when the
         * world has a ceiling.
         */
        public final Integer minY;
        public final Integer maxY;
        /** Null inherits the default cost. */
        public final BigDecimal cost;

        /**
         * Rejects a blank world, negative or non-finite min-range, a max-range not strictly above
         * min-range, max-y not above min-y, non-finite centres and negative cost. A null max-range
         * is not compared here, so min-range may still exceed the default max range, which attempt
         * then treats as always failing.
         */
        public Area(String world, Double centerX, Double centerZ, double minRange, Double maxRange,
                Shape shape, Integer minY, Integer maxY, BigDecimal cost) {
            if (world == null || world.trim().isEmpty()) {
                throw new IllegalArgumentException("a location needs a world");
            }
            if (Double.isNaN(minRange) || Double.isInfinite(minRange) || minRange < 0) {
                throw new IllegalArgumentException("min-range must be 0 or more");
            }
            if (maxRange != null && (maxRange.isNaN() || maxRange.isInfinite() || maxRange <= minRange)) {
                throw new IllegalArgumentException("max-range must be larger than min-range");
            }
            if (minY != null && maxY != null && maxY <= minY) {
                throw new IllegalArgumentException("max-y must be above min-y");
            }
            if ((centerX != null && (centerX.isNaN() || centerX.isInfinite()))
                || (centerZ != null && (centerZ.isNaN() || centerZ.isInfinite()))) {
                throw new IllegalArgumentException("center must be finite");
            }
            if (cost != null && cost.signum() < 0) throw new IllegalArgumentException("cost cannot be negative");
            this.world = world.trim();
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.shape = shape == null ? Shape.SQUARE : shape;
            this.minY = minY;
            this.maxY = maxY;
            this.cost = cost;
        }

        /**
         * The bare-world area: centred on the border, min-range 0, default max range, no height
         * bounds and the global cost.
         */
        static Area of(String world) {
            return new Area(world, null, null, 0, null, Shape.SQUARE, null, null, null);
        }
    }

    /** A box that sends whoever steps in to a location. */
    public static final class Portal {
        /**
         * Lower-cased, and the key it is stored under in Settings.portals.
         */
        public final String name;
        public final String world;
        /**
         * Corners are sorted per axis, so from and to may be given in either order.
         */
        public final int minX;
        public final int minY;
        public final int minZ;
        public final int maxX;
        public final int maxY;
        public final int maxZ;
        /** A location name or a world name. */
        public final String location;

        /**
         * Checks run in order name, world, location, x/z corners, then y corners, so the first
         * failure decides the message.
         */
        public Portal(String name, String world, int x1, int y1, int z1, int x2, int y2, int z2, String location) {
            if (!validName(name)) throw new IllegalArgumentException("invalid portal name '" + name + "'");
            if (world == null || world.trim().isEmpty()) {
                throw new IllegalArgumentException("portal " + name + " needs a world");
            }
            if (location != null && !validName(location)) {
                throw new IllegalArgumentException("portals." + name + ".location must be a location or world name");
            }
            for (int v : new int[] {x1, z1, x2, z2}) {
                if (Math.abs(v) > MAX_COORDINATE) {
                    throw new IllegalArgumentException("portal " + name + " is outside the world");
                }
            }
            for (int v : new int[] {y1, y2}) {
                if (v < MIN_PORTAL_Y || v > MAX_PORTAL_Y) {
                    throw new IllegalArgumentException("portal " + name + " is outside the world's height");
                }
            }
            this.name = name.toLowerCase(Locale.ROOT);
            this.world = world.trim();
            this.minX = Math.min(x1, x2);
            this.minY = Math.min(y1, y2);
            this.minZ = Math.min(z1, z2);
            this.maxX = Math.max(x1, x2);
            this.maxY = Math.max(y1, y2);
            this.maxZ = Math.max(z1, z2);
            this.location = location;
        }

        /**
         * Inclusive on all six faces, and the world is compared with sameWorld, so a portal
         * configured in "world" matches a player in minecraft:overworld.
         */
        public boolean contains(String worldId, int x, int y, int z) {
            return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ
                && sameWorld(world, worldId);
        }

        /** Volume is inclusive, so a single block is a volume of one. */
        public long volume() {
            // The cast applies to the first factor, so the other multiplications run in long; a
            // box from 0,0,0 to 9,4,9 gives 10 * 5 * 10 = 500.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        /**
         * Writes the sorted corners, so reading the result back yields the same box; a null
         * location is omitted, and destination then falls back to the default location.
         */
        Map<String, Object> toYaml() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("world", world);
            out.put("from", corner(minX, minY, minZ));
            out.put("to", corner(maxX, maxY, maxZ));
            if (location != null) out.put("location", location);
            return out;
        }

        private static Map<String, Object> corner(int x, int y, int z) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("x", x);
            out.put("y", y);
            out.put("z", z);
            return out;
        }
    }

    /** A requested location after name resolution. */
    public static final class Resolved {
        /**
         * Lower-cased when a configured location matched; otherwise the world name as requested
         * after {world} substitution.
         */
        public final String name;
        public final Area area;
        /**
         * The id exactly as listed in the world ids passed to resolve, not the configured
         * spelling.
         */
        public final String worldId;

        Resolved(String name, Area area, String worldId) {
            this.name = name;
            this.area = area;
            this.worldId = worldId;
        }
    }

    /**
     * Parsed rtp configuration; every collection is exposed as an unmodifiable view.
     */
    public static final class Settings {
        public final String defaultLocation;
        public final boolean perLocationPermission;
        public final int findAttempts;
        public final double defaultMaxRange;
        public final BigDecimal cost;
        public final Set<String> excludedBiomes;
        /** Block patterns, each optionally with one {@code *} wildcard. */
        public final List<String> avoidBlocks;
        public final Set<String> disabledWorlds;
        public final String disabledWorldRedirect;

        /**
         * Keyed by lower-cased location name; insertion order follows the document.
         */
        public final Map<String, Area> locations;
        public final Map<String, Portal> portals;
        /**
         * Limited to 0..86400 by the constructor.
         */
        public final long portalCooldownSeconds;
        /**
         * Read from the main configuration, not the rtp file; 300 when no config is given.
         */
        public final long cooldownSeconds;

        /**
         * findAttempts must be 1..200 and defaultMaxRange at least 16; a blank defaultLocation
         * becomes "{world}", so resolve always has a name to expand.
         */
        Settings(String defaultLocation, boolean perLocationPermission, int findAttempts, double defaultMaxRange,
                BigDecimal cost, Set<String> excludedBiomes, List<String> avoidBlocks, Set<String> disabledWorlds,
                String disabledWorldRedirect, Map<String, Area> locations, Map<String, Portal> portals,
                long portalCooldownSeconds, long cooldownSeconds) {
            if (findAttempts < 1 || findAttempts > 200) throw new IllegalArgumentException("find-attempts must be 1 to 200");
            if (Double.isNaN(defaultMaxRange) || Double.isInfinite(defaultMaxRange) || defaultMaxRange < 16) {
                throw new IllegalArgumentException("default-max-range must be at least 16");
            }
            if (portalCooldownSeconds < 0 || portalCooldownSeconds > 86_400) {
                throw new IllegalArgumentException("portal-cooldown must be 0 to 86400 seconds");
            }
            if (cooldownSeconds < 0) throw new IllegalArgumentException("teleport.cooldowns.rtp cannot be negative");
            this.defaultLocation = defaultLocation == null || defaultLocation.trim().isEmpty() ? "{world}" : defaultLocation.trim();
            this.perLocationPermission = perLocationPermission;
            this.findAttempts = findAttempts;
            this.defaultMaxRange = defaultMaxRange;
            this.cost = cost;
            this.excludedBiomes = Collections.unmodifiableSet(excludedBiomes);
            this.avoidBlocks = Collections.unmodifiableList(avoidBlocks);
            this.disabledWorlds = Collections.unmodifiableSet(disabledWorlds);
            this.disabledWorldRedirect = disabledWorldRedirect;
            this.locations = Collections.unmodifiableMap(locations);
            this.portals = Collections.unmodifiableMap(portals);
            this.portalCooldownSeconds = portalCooldownSeconds;
            this.cooldownSeconds = cooldownSeconds;
        }

        /**
         * @param config the main configuration, read only for the rtp
         *               cooldown; may be null.
         */
        public static Settings read(NativeYaml rtp, NativeYaml config) {
            // Locations are read first, then the biome, block and world lists, then the scalars
            // and portals; any bad value raises IllegalArgumentException naming its key, and
            // nothing partial is returned.
            NativeYaml.Section root = rtp.root();
            Map<String, Area> locations = new LinkedHashMap<>();
            NativeYaml.Section named = root.section("locations");
            if (named != null) {
                for (String name : named.keys()) {
                    if (!validName(name)) throw new IllegalArgumentException("invalid location name '" + name + "'");
                    NativeYaml.Section area = named.section(name);
                    if (area == null) throw new IllegalArgumentException("locations." + name + " must be a section");
                    // Names are lower-cased before insertion, so "Spawn" and "spawn" in one
                    // document collide and are rejected rather than one silently winning.
                    if (locations.put(name.toLowerCase(Locale.ROOT), readArea(name, area)) != null) {
                        throw new IllegalArgumentException("two locations are named " + name.toLowerCase(Locale.ROOT));
                    }
                }
            }
            Set<String> biomes = new LinkedHashSet<>();
            // Stored through biomeKey, so "minecraft:Plains" becomes "plains", the same form
            // evaluate looks up.
            for (String biome : root.getStringList("excluded-biomes")) biomes.add(biomeKey(biome));
            List<String> avoid = new ArrayList<>();
            // Upper-cased to match avoided, which upper-cases block ids before comparing.
            for (String block : root.getStringList("avoid-blocks")) avoid.add(block.trim().toUpperCase(Locale.ROOT));
            Set<String> disabled = new LinkedHashSet<>();
            // Lower-cased here, though disabled matches through sameWorld, so aliases such as
            // "world_nether" also work.
            for (String world : root.getStringList("disabled-worlds")) disabled.add(world.trim().toLowerCase(Locale.ROOT));
            // A blank redirect is stored as null.
            String redirect = root.getString("disabled-world-redirect", "").trim();
            return new Settings(
                root.getString("default-location", "{world}"),
                bool(root, "per-location-permission", false),
                (int) whole(root, "find-attempts", 24),
                decimal(root, "default-max-range", 5000),
                money(root.getString("cost", "0"), "cost"),
                biomes, avoid, disabled, redirect.isEmpty() ? null : redirect,
                locations, readPortals(root),
                whole(root, "portal-cooldown", 5),
                config == null ? 300 : config.getLong("teleport.cooldowns.rtp", 300)
            );
        }

        /**
         * Every fallback applies: default location {world}, 24 attempts, max range 5000, cost
         * 0.00, portal cooldown 5 and rtp cooldown 300.
         */
        static Settings defaults() {
            return read(NativeYaml.empty(), null);
        }

        /**
         * Resolve to an area and a real world, or null. A name that is
         * neither a configured location nor a world does not fall through
         * to anything.
         */
        public Resolved resolve(String requested, String currentWorld, Collection<String> worldIds) {
            // With requested null, default "{world}" and current world minecraft:the_nether, the
            // name becomes "minecraft:the_nether"; no location can have a colon, so it goes
            // straight to matchWorld.
            String name = (requested == null ? defaultLocation : requested).replace("{world}", currentWorld).trim();
            Area named = locations.get(name.toLowerCase(Locale.ROOT));
            if (named != null) {
                // A configured location whose world is not loaded gives null even when a world of
                // that name exists.
                String id = matchWorld(named.world, worldIds);
                return id == null ? null : new Resolved(name.toLowerCase(Locale.ROOT), named, id);
            }
            String id = matchWorld(name, worldIds);
            return id == null ? null : new Resolved(name, Area.of(id), id);
        }

        /**
         * Uses sameWorld, so an entry "nether" disables minecraft:the_nether.
         */
        public boolean disabled(String worldId) {
            for (String name : disabledWorlds) if (sameWorld(name, worldId)) return true;
            return false;
        }

        /** The portal whose volume contains the position, if any. */
        public Portal portalAt(String worldId, int x, int y, int z) {
            // Portals are tried in document order, so where boxes overlap the earlier one wins.
            for (Portal portal : portals.values()) if (portal.contains(worldId, x, y, z)) return portal;
            return null;
        }

        /**
         * Area.of always has a null cost, so bare worlds always pay the global cost.
         */
        public BigDecimal costOf(Area area) {
            return area.cost != null ? area.cost : cost;
        }

        /** Where a portal sends you: its own location, or its world's default. */
        public String destination(Portal portal) {
            // Returns a name, not a world id, to be passed to resolve; a portal in "world" with
            // default "{world}" yields "world".
            return portal.location != null ? portal.location : defaultLocation.replace("{world}", portal.world);
        }
    }

    /**
     * The world defaults to the location's own name, and the centre and each of its axes are
     * optional. The shape is checked here as text; every other error, from parsing or from the
     * Area constructor, is rethrown with the location's path in front.
     */
    private static Area readArea(String name, NativeYaml.Section area) {
        NativeYaml.Section center = area.section("center");
        String shape = area.getString("shape", "square").trim().toLowerCase(Locale.ROOT);
        if (!shape.equals("square") && !shape.equals("circle")) {
            throw new IllegalArgumentException("locations." + name + ".shape must be square or circle");
        }
        String cost = area.getString("cost", null);
        try {
            return new Area(
                area.getString("world", name),
                center == null ? null : optionalDecimal(center, "x"),
                center == null ? null : optionalDecimal(center, "z"),
                decimal(area, "min-range", 0),
                optionalDecimal(area, "max-range"),
                shape.equals("circle") ? Shape.CIRCLE : Shape.SQUARE,
                optionalWhole(area, "min-y"),
                optionalWhole(area, "max-y"),
                cost == null ? null : money(cost, "locations." + name + ".cost")
            );
        } catch (IllegalArgumentException invalid) {
            // The raw message never says which location was bad.
            throw new IllegalArgumentException("locations." + name + ": " + invalid.getMessage());
        }
    }

    /**
     * Each portal needs both corners with whole x, y and z. A missing corner, missing axis and
     * non-integer axis all give the same message with the full path. The world defaults to "",
     * which the Portal constructor rejects, and a blank location becomes null.
     */
    private static Map<String, Portal> readPortals(NativeYaml.Section root) {
        Map<String, Portal> portals = new LinkedHashMap<>();
        NativeYaml.Section section = root.section("portals");
        if (section == null) return portals;
        for (String name : section.keys()) {
            NativeYaml.Section portal = section.section(name);
            if (portal == null) throw new IllegalArgumentException("portals." + name + " must be a section");
            // Filled in order from.x, from.y, from.z, to.x, to.y, to.z, matching the constructor's
            // argument order.
            int[] v = new int[6];
            int i = 0;
            for (String corner : new String[] {"from", "to"}) {
                NativeYaml.Section point = portal.section(corner);
                for (String axis : new String[] {"x", "y", "z"}) {
                    Integer value;
                    try {
                        // The parse error is swallowed and turned into null so the message below
                        // names the whole path rather than just the axis.
                        value = point == null ? null : optionalWhole(point, axis);
                    } catch (IllegalArgumentException invalid) {
                        value = null;
                    }
                    if (value == null) {
                        throw new IllegalArgumentException("portals." + name + "." + corner + "." + axis
                            + " must be a whole number");
                    }
                    v[i++] = value;
                }
            }
            String location = portal.getString("location", "").trim();
            Portal read = new Portal(name, portal.getString("world", ""),
                v[0], v[1], v[2], v[3], v[4], v[5], location.isEmpty() ? null : location);
            // Keyed by the lower-cased name, so names differing only in case count as duplicates.
            if (portals.put(read.name, read) != null) {
                throw new IllegalArgumentException("two portals are named " + read.name);
            }
        }
        return portals;
    }

    /**
     * Accepts true/yes/on and false/no/off in any case; a missing key gives the fallback, while an
     * empty or other value throws.
     */
    private static boolean bool(NativeYaml.Section section, String key, boolean fallback) {
        String raw = section.getString(key, null);
        if (raw == null) return fallback;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("off")) return false;
        throw new IllegalArgumentException(key + " must be true or false");
    }

    /**
     * Missing or blank gives the fallback; a present value must fit an int, even though a long is
     * returned.
     */
    private static long whole(NativeYaml.Section section, String key, long fallback) {
        Integer value = optionalWhole(section, key);
        return value == null ? fallback : value;
    }

    /**
     * Blank counts as unset, not zero, and "1.5" is rejected rather than truncated.
     */
    private static Integer optionalWhole(NativeYaml.Section section, String key) {
        String raw = section.getString(key, null);
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return Integer.valueOf(raw.trim());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(key + " must be a whole number");
        }
    }

    private static double decimal(NativeYaml.Section section, String key, double fallback) {
        Double value = optionalDecimal(section, key);
        return value == null ? fallback : value;
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so those are rejected explicitly and
     * reported the same way as unparseable text.
     */
    private static Double optionalDecimal(NativeYaml.Section section, String key) {
        String raw = section.getString(key, null);
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            double value = Double.parseDouble(raw.trim());
            if (Double.isNaN(value) || Double.isInfinite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(key + " must be a number");
        }
    }

    /** Non-negative money with at most two places and a sane ceiling. */
    static BigDecimal money(String text, String what) {
        try {
            BigDecimal value = new BigDecimal(text == null ? "0" : text.trim());
            if (value.signum() < 0 || value.scale() > 2 || value.compareTo(new BigDecimal("1000000000000")) > 0) {
                throw new NumberFormatException();
            }
            return value.setScale(2, RoundingMode.UNNECESSARY);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException(what + " must be an amount like 25 or 12.50");
        }
    }

    /**
     * Null is invalid rather than an exception.
     */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** Lower-case biome name without the minecraft: namespace. */
    public static String biomeKey(String biome) {
        String key = biome.trim().toLowerCase(Locale.ROOT);
        return key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
    }

    /** A world matches its full id, its dimension name, or its bukkit name. */
    public static String matchWorld(String requested, Collection<String> worldIds) {
        if (requested == null) return null;
        String wanted = requested.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) return null;
        for (String id : worldIds) if (id.equalsIgnoreCase(wanted)) return id;
        String alias = bukkitAlias(wanted);
        for (String id : worldIds) {
            String lower = id.toLowerCase(Locale.ROOT);
            if (lower.equals("minecraft:" + wanted) || (alias != null && lower.equals(alias))) return id;
        }
        for (String id : worldIds) {
            String lower = id.toLowerCase(Locale.ROOT);
            int colon = lower.indexOf(':');
            if (colon >= 0 && lower.substring(colon + 1).equals(wanted)) return id;
        }
        return null;
    }

    /**
     * Reuses matchWorld on a one-element list, so the same alias rules decide equality; a null
     * worldId is never the same.
     */
    public static boolean sameWorld(String configured, String worldId) {
        return worldId != null && matchWorld(configured, Collections.singletonList(worldId)) != null;
    }

    /** Short name for messages. */
    public static String label(String worldId) {
        // Strips only the minecraft: prefix; other ids and null are returned unchanged.
        return worldId != null && worldId.startsWith("minecraft:") ? worldId.substring("minecraft:".length()) : worldId;
    }

    /**
     * Expects the lower-cased, trimmed name that matchWorld passes in.
     */
    private static String bukkitAlias(String name) {
        if (name.equals("world") || name.equals("overworld")) return "minecraft:overworld";
        if (name.equals("world_nether") || name.equals("nether")) return "minecraft:the_nether";
        if (name.equals("world_the_end") || name.equals("end")) return "minecraft:the_end";
        return null;
    }

    /**
     * One attempt, or null when this guess is no good and the caller should
     * try again elsewhere.
     */
    public static Homes.Position attempt(World world, Area area, Settings settings, Random random) {
        double cx = area.centerX != null ? area.centerX : world.borderCenterX();
        double cz = area.centerZ != null ? area.centerZ : world.borderCenterZ();
        double max = area.maxRange != null ? area.maxRange : settings.defaultMaxRange;
        if (max <= area.minRange) return null;
        double[] off = offset(area.shape, area.minRange, max, random);
        int x = (int) Math.floor(cx + off[0]);
        int z = (int) Math.floor(cz + off[1]);
        // Stay inside 29,999,984 on both axes.
        if (Math.abs(x) >= MAX_COORDINATE - 16 || Math.abs(z) >= MAX_COORDINATE - 16) return null;
        // The block centre, not its corner, is compared against the border margin.
        if (!insideBorder(world, x + 0.5, z + 0.5)) return null;
        // Chunk coordinates by arithmetic shift, which floors for negatives: x = -1 gives chunk -1
        // and x = -17 gives -2.
        world.loadChunk(x >> 4, z >> 4);
        // Yaw is uniform in [-180, 180).
        return evaluate(world, x, z, area, settings, random.nextFloat() * 360 - 180);
    }

    /**
     * On a world with minY -64 and maxY 320 and no ceiling, the band is -63..319; on a ceiling
     * world with no area bounds it is 32..120, clipped to the world. Area bounds are clipped to
     * the world's limits too.
     */
    static Homes.Position evaluate(World world, int x, int z, Area area, Settings settings, float yaw) {
        boolean ceiling = world.hasCeiling();
        // The lowest and highest blocks of the world are never landing places.
        int hardMin = world.minY() + 1;
        int hardMax = world.maxY() - 1;
        int minY = Math.max(hardMin, area.minY != null ? area.minY : (ceiling ? NETHER_MIN_Y : hardMin));
        int maxY = Math.min(hardMax, area.maxY != null ? area.maxY : (ceiling ? NETHER_MAX_Y : hardMax));
        if (maxY < minY) return null;
        int y;
        // Only a ceiling or a lowered max-y triggers the scan; a raised min-y alone still uses the
        // surface, and the band check below rejects it.
        if (ceiling || (area.maxY != null && area.maxY < hardMax)) {
            // With a ceiling or a lowered top the surface is no guide, so
            // scan up from the floor for the first standable spot.
            y = Integer.MIN_VALUE;
            for (int at = minY; at <= maxY; at++) {
                if (standable(world, x, at, z, settings)) {
                    y = at;
                    break;
                }
            }
        } else {
            int top = world.surfaceY(x, z);
            if (top < world.minY()) return null;
            // The spot to stand is the block above the surface block.
            y = top + 1;
            if (!standable(world, x, y, z, settings)) return null;
        }
        // Integer.MIN_VALUE means the scan found nothing; the band check also applies to the
        // surface path.
        if (y == Integer.MIN_VALUE || y < minY || y > maxY) return null;
        String biome = world.biome(x, y, z);
        // Compared through biomeKey, the same form read stores excluded biomes in.
        if (biome != null && settings.excludedBiomes.contains(biomeKey(biome))) return null;
        // Centred on the block, with pitch 0.
        return new Homes.Position(world.id(), x + 0.5, y, z + 0.5, yaw, 0f);
    }

    /** Whether a player can stand at the spot, judged with the default settings. */
    public static boolean safeSpot(World world, int x, int y, int z) {
        return standable(world, x, y, z, Defaults.SETTINGS);
    }

    /** Default settings, built on first use. */
    private static final class Defaults {
        static final Settings SETTINGS = Settings.defaults();
    }

    /**
     * Checks three blocks: the one below must have a sturdy top, and the feet and head blocks must
     * be open; none of the three may be avoided.
     */
    static boolean standable(World world, int x, int y, int z, Settings settings) {
        if (!world.sturdyTop(x, y - 1, z) || avoided(world.blockId(x, y - 1, z), settings)) return false;
        for (int dy = 0; dy <= 1; dy++) {
            if (!world.open(x, y + dy, z) || avoided(world.blockId(x, y + dy, z), settings)) return false;
        }
        return true;
    }

    /**
     * Hazards are matched by name with the namespace stripped; configured
     * blocks match with or without the namespace.
     */
    static boolean avoided(String blockId, Settings settings) {
        // "minecraft:magma_block" becomes full "MINECRAFT:MAGMA_BLOCK" and name "MAGMA_BLOCK",
        // which hits HAZARDS. Configured patterns are tried against both forms, so "*_LEAVES" and
        // "MINECRAFT:*_LEAVES" both work.
        if (blockId == null) return false;
        String full = blockId.toUpperCase(Locale.ROOT);
        int colon = full.indexOf(':');
        String name = colon < 0 ? full : full.substring(colon + 1);
        return matches(HAZARDS, name) || matches(settings.avoidBlocks, name) || matches(settings.avoidBlocks, full);
    }

    /**
     * A border of size 1000 gives half 492, so 492 from the centre passes and 492.5 fails; a
     * border of 16 or less rejects every point.
     */
    static boolean insideBorder(World world, double x, double z) {
        double half = world.borderSize() / 2 - BORDER_MARGIN;
        return half > 0
            && Math.abs(x - world.borderCenterX()) <= half
            && Math.abs(z - world.borderCenterZ()) <= half;
    }

    /** An offset in [min, max] from the centre, by either shape. */
    static double[] offset(Shape shape, double min, double max, Random random) {
        if (shape == Shape.CIRCLE) {
            // Uniform over the annulus: the radius is drawn through its square.
            double angle = random.nextDouble() * Math.PI * 2;
            // With min 0 and max 100, a draw of 0.25 gives radius 50, since a quarter of the disc
            // lies inside half the radius.
            double radius = Math.sqrt(random.nextDouble() * (max * max - min * min) + min * min);
            return new double[] {Math.cos(angle) * radius, Math.sin(angle) * radius};
        }
        // A square ring built from one strip rotated into four positions,
        // which together cover the whole ring.
        double corner = random.nextDouble() * (max - min) + min;
        double long_ = random.nextDouble() * (max + min) - min;
        switch (random.nextInt(4)) {
            case 0:
                return new double[] {corner, long_};
            case 1:
                return new double[] {-long_, corner};
            case 2:
                return new double[] {-corner, -long_};
            default:
                return new double[] {long_, -corner};
        }
    }

    /**
     * Only the first star is a wildcard; any later star is matched literally. The length check
     * stops prefix and suffix overlapping, so "A*A" does not match "A". An empty list matches
     * nothing.
     */
    static boolean matches(List<String> patterns, String name) {
        for (String pattern : patterns) {
            int star = pattern.indexOf('*');
            boolean ok = star < 0
                ? name.equals(pattern)
                : name.length() >= pattern.length() - 1
                    && name.startsWith(pattern.substring(0, star))
                    && name.endsWith(pattern.substring(star + 1));
            if (ok) return true;
        }
        return false;
    }

    /**
     * Applies one setting to the locations document and returns the
     * rewritten copy; the input is left unchanged.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> applySet(Map<String, Object> locations, String name,
            String key, String value, Homes.Position here, Collection<String> worldIds) {
        // Top-level copy; the area being edited is copied separately below, so the caller's nested
        // maps are never written.
        Map<String, Object> out = new LinkedHashMap<>(locations);
        String existingKey = null;
        // No break, so if several keys differ only in case, the last one is used.
        for (String candidate : out.keySet()) {
            if (candidate.equalsIgnoreCase(name)) existingKey = candidate;
        }
        if (key.equals("remove")) {
            if (existingKey == null) throw new UnknownLocation(name);
            out.remove(existingKey);
            return out;
        }
        Object current = existingKey == null ? null : out.get(existingKey);
        // A missing entry or a non-map value starts from an empty area.
        Map<String, Object> area = current instanceof Map
            ? new LinkedHashMap<>((Map<String, Object>) current)
            : new LinkedHashMap<>();
        // A location always carries a world.
        if (!area.containsKey("world") && !key.equals("world")) {
            // The player's world when there is one, otherwise the location's name, which readArea
            // also uses as its default world.
            area.put("world", here != null ? here.world : name);
        }
        switch (key) {
            case "center":
                if (here == null) throw new IllegalArgumentException("only players can set a centre");
                Map<String, Object> center = new LinkedHashMap<>();
                // Snaps to the block centre: x -3.2 floors to -4 and becomes -3.5.
                center.put("x", Math.floor(here.x) + 0.5);
                center.put("z", Math.floor(here.z) + 0.5);
                area.put("world", here.world);
                area.put("center", center);
                break;
            case "minrange":
            case "maxrange":
                // Only negativity is checked; ordering against the other range is left to the Area
                // constructor on reload.
                double range = parseNumber(value, key);
                if (range < 0) throw new IllegalArgumentException(key + " cannot be negative");
                // Stored through plain, so "500" goes in as 500, not 500.0.
                area.put(key.equals("minrange") ? "min-range" : "max-range", plain(range));
                break;
            case "shape":
                String shape = value.toLowerCase(Locale.ROOT);
                if (!shape.equals("square") && !shape.equals("circle")) {
                    throw new IllegalArgumentException("shape must be square or circle");
                }
                area.put("shape", shape);
                break;
            case "miny":
            case "maxy":
                String path = key.equals("miny") ? "min-y" : "max-y";
                // "none" or "auto" removes the bound, letting evaluate choose the band again.
                if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("auto")) {
                    area.remove(path);
                } else {
                    try {
                        area.put(path, Integer.parseInt(value));
                    } catch (NumberFormatException invalid) {
                        throw new IllegalArgumentException(key + " must be a whole number or none");
                    }
                }
                break;
            case "world":
                if (matchWorld(value, worldIds) == null) throw new IllegalArgumentException("no world named " + value);
                // Stored as typed, not as the matched id, and matched again by resolve at use.
                area.put("world", value);
                break;
            default:
                throw new IllegalArgumentException("unknown setting " + key);
        }
        // A new location is stored under the name as given, keeping its case.
        out.put(existingKey != null ? existingKey : name, area);
        return out;
    }

    /**
     * Lets callers tell a missing location apart while still catching it as an
     * IllegalArgumentException; the message is just the name.
     */
    static final class UnknownLocation extends IllegalArgumentException {
        UnknownLocation(String name) {
            super(name);
        }
    }

    /**
     * Like optionalDecimal but on a bare string, rejecting NaN and Infinity.
     */
    private static double parseNumber(String value, String key) {
        try {
            double parsed = Double.parseDouble(value);
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(key + " must be a number");
        }
    }

    /** Numbers go in the document as numbers, whole ones without a fraction. */
    static Object plain(double value) {
        // 250.0 becomes the long 250 and 12.5 stays a Double; the 1e15 limit keeps values small
        // enough that the long conversion is exact.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : value;
    }
}
