/*
 * Holds the regeneration and explosion-command settings from explosions.yml as one immutable
 * record. read walks the loaded root: the regeneration subsection supplies sources, command
 * switches, delay, rate, world and block lists and the block limit, and the top-level fireball,
 * explode, antioch and wither-spawn sections supply the rest. Each out-of-range value is replaced
 * by its default and reported through the warn callback. The compact constructor copies every map
 * and set, so regenerates, worldEnabled, blocksPerTick and blocksWitherSpawn query a frozen
 * snapshot. World names are compared in lower case because read stores them lower-cased.
 */
package codes.castled.allium.explosion;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Every number, list and switch in explosions.yml.
 *
 * @param sources          which explosion sources regenerate.
 * @param commands         per-command switches for the plugin's own explosions.
 * @param delayTicks       ticks before an explosion crater is rebuilt.
 * @param blocksPerSecond  the limiter rate.
 * @param effects          whether a regenerating crater plays effects.
 * @param disabledWorlds   worlds listed under disabled-worlds.
 * @param skipClaims       the skip-claims switch.
 * @param ignored          materials listed under ignored-blocks.
 * @param maxBlocks        the max-blocks limit.
 * @param protectHanging   the protect-hanging switch.
 * @param fireballMaxSpeed the highest fireball speed.
 * @param explodeMinPower  the weakest power `/explode` accepts.
 * @param explodeMaxPower  the strongest power `/explode` accepts.
 * @param explodeDefaultPower the default `/explode` power.
 * @param explodeIncendiary whether `/explode` is incendiary.
 * @param antiochAnnounce   the antioch announce switch.
 * @param blockWitherSpawnAllWorlds whether a wither may never form in any world.
 * @param witherSpawnBlockedWorlds  the worlds a wither may never form in.
 * @param blockWitherSpawnAllReasons whether blocking a world blocks every
 *                         spawn reason, not just building and portals.
 */
public record ExplosionSettings(
    Map<Source, Boolean> sources,
    Map<Explosive, Boolean> commands,
    long delayTicks,
    double blocksPerSecond,
    boolean effects,
    Set<String> disabledWorlds,
    boolean skipClaims,
    Set<Material> ignored,
    int maxBlocks,
    boolean protectHanging,
    double fireballMaxSpeed,
    int explodeMinPower,
    int explodeMaxPower,
    int explodeDefaultPower,
    boolean explodeIncendiary,
    boolean antiochAnnounce,
    /** Whether a wither may never form in any world. */
    boolean blockWitherSpawnAllWorlds,
    /** The worlds a wither may never form in. */
    Set<String> witherSpawnBlockedWorlds,
    /**
     * Whether the world block covers every spawn reason. Off by default, when
     * only building and portals are blocked.
     */
    boolean blockWitherSpawnAllReasons) {

    /**
     * The highest explode power accepted.
     */
    public static final int MAX_POWER = 127;

    /**
     * Settings with the wither spawn switches off.
     */
    public ExplosionSettings(
            Map<Source, Boolean> sources,
            Map<Explosive, Boolean> commands,
            long delayTicks, double blocksPerSecond,
            boolean effects, Set<String> disabledWorlds,
            boolean skipClaims,
            Set<Material> ignored, int maxBlocks,
            boolean protectHanging, double fireballMaxSpeed,
            int explodeMinPower, int explodeMaxPower,
            int explodeDefaultPower, boolean explodeIncendiary,
            boolean antiochAnnounce) {
        // Passes false for both wither switches and an empty blocked-world set, so
        // blocksWitherSpawn always returns false for settings built through this constructor.
        this(sources, commands, delayTicks, blocksPerSecond, effects,
            disabledWorlds, skipClaims, ignored, maxBlocks,
            protectHanging, fireballMaxSpeed, explodeMinPower,
            explodeMaxPower, explodeDefaultPower,
            explodeIncendiary, antiochAnnounce,
            false, java.util.Set.of(), false);
    }

    /**
     * Compact constructor: freezes the maps and the sets.
     */
    public ExplosionSettings {
        // Copying into a fresh EnumMap before wrapping keeps the record independent of the
        // caller's map, so later changes to the argument are not seen here.
        sources = Collections.unmodifiableMap(new EnumMap<>(sources));
        commands = Collections.unmodifiableMap(new EnumMap<>(commands));
        // Set.copyOf yields an unmodifiable set and rejects null elements; read never adds nulls
        // because it skips null and blank names.
        disabledWorlds = Set.copyOf(disabledWorlds);
        witherSpawnBlockedWorlds = Set.copyOf(witherSpawnBlockedWorlds);
        // The empty case is handled separately because EnumSet.copyOf throws on an empty
        // collection that is not itself an EnumSet, since it cannot infer the element type.
        ignored = ignored.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(ignored));
    }

    /**
     * Whether a wither may not be spawned here.
     *
     * @param world The world name; null never blocks.
     * @param reason The spawn reason of the event being decided.
     * @return {@code true} to deny the spawn.
     */
    public boolean blocksWitherSpawn(String world, CreatureSpawnEvent.SpawnReason reason) {
        // A null world name never blocks, whatever the other switches say.
        if (world == null) {
            return false;
        }
        // The name is lower-cased with the root locale to match how read stores blocked-worlds, so
        // a runtime name 'World_Nether' matches a config entry 'world_nether'.
        boolean blocked = blockWitherSpawnAllWorlds
            || witherSpawnBlockedWorlds.contains(world.toLowerCase(Locale.ROOT));
        if (!blocked) {
            return false;
        }
        // Without the all-reasons switch only a wither built from blocks or one arriving through a
        // nether portal is denied; for example, a blocked world with reason CUSTOM returns false,
        // and true once blockWitherSpawnAllReasons is on.
        if (blockWitherSpawnAllReasons) {
            return true;
        }
        return reason == CreatureSpawnEvent.SpawnReason.BUILD_WITHER
            || reason == CreatureSpawnEvent.SpawnReason.NETHER_PORTAL;
    }

    /** The sources the config switches on. */
    public enum Source {
        /**
         * The second argument is the value read uses when a key is absent: only creeper and ghast
         * fireball craters regenerate by default.
         */
        CREEPER("creeper", true),
        GHAST_FIREBALL("ghast-fireball", true),
        WITHER("wither", false),
        TNT("tnt", false),
        END_CRYSTAL("end-crystal", false),
        BLOCK("block", false),
        OTHER("other", false);

        /**
         * The name under regeneration.sources; read also matches config keys against it to report
         * unknown ones.
         */
        private final String key;
        private final boolean byDefault;

        Source(String key, boolean byDefault) {
            this.key = key;
            this.byDefault = byDefault;
        }

        /** The explosions.yml key. */
        public String key() {
            return key;
        }
    }

    /** The plugin's own explosions, named after their command. */
    public enum Explosive {
        /**
         * The second argument marks whether the weapon can regenerate at all; read builds a switch
         * only for the three marked true, and regenerates(Explosive) returns false for the rest
         * whatever the config says.
         */
        ANTIOCH("antioch", true),
        FIREBALL("fireball", true),
        EXPLODE("explode", true),
        NUKE("nuke", false),
        BEEZOOKA("beezooka", false),
        KITTYCANNON("kittycannon", false);

        private final String key;
        private final boolean regenerates;

        Explosive(String key, boolean regenerates) {
            this.key = key;
            this.regenerates = regenerates;
        }

        public String key() {
            return key;
        }

        /** Whether this weapon's crater can regenerate at all. */
        public boolean regenerates() {
            return regenerates;
        }

        /**
         * @param key The explosions.yml key.
         * @return The explosive with that key, or {@code null}.
         */
        public static Explosive of(String key) {
            // A linear scan over the constants; an unknown key, including null, yields null
            // because equals against null is false.
            for (Explosive explosive : values()) {
                if (explosive.key.equals(key)) {
                    return explosive;
                }
            }
            return null;
        }
    }

    /**
     * Whether a source's crater grows back.
     *
     * @param source The explosion source.
     * @return {@code true} when it regenerates.
     */
    public boolean regenerates(Source source) {
        // A source absent from the map counts as off; read fills in every source, so this default
        // matters only for maps passed straight to a constructor.
        return sources.getOrDefault(source, false);
    }

    /**
     * Whether a plugin explosion's crater grows back: its own switch, and the
     * capability of the weapon itself.
     *
     * @param explosive The weapon.
     * @return {@code true} when it regenerates.
     */
    public boolean regenerates(Explosive explosive) {
        // Both must hold: for NUKE, whose flag is false, the result is false even if the map holds
        // true for it, and read never puts it in the map.
        return explosive.regenerates() && commands.getOrDefault(explosive, false);
    }

    /**
     * @param world A world name.
     * @return {@code false} when the world is listed under disabled-worlds.
     */
    public boolean worldEnabled(String world) {
        // Looks up the lower-cased name, matching the lower-cased entries read builds.
        return !disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }

    /**
     * @return The limiter rate per tick.
     */
    public double blocksPerTick() {
        // Divides by the 20 server ticks in a second: the default 40 blocks per second gives 2.0
        // per tick, and the minimum of 1 gives 0.05.
        return blocksPerSecond / 20.0;
    }

    /**
     * Read the section. Bad values fall back to defaults and say so.
     *
     * @param section The loaded explosions.yml root.
     * @param warn    Called once per problem found.
     * @return The settings.
     */
    public static ExplosionSettings read(ConfigurationSection section, Consumer<String> warn) {
        // createSection adds an empty regeneration section to the passed-in configuration, so
        // every later lookup on root simply falls back to its default.
        ConfigurationSection root = section.getConfigurationSection("regeneration");
        if (root == null) {
            root = section.createSection("regeneration");
        }

        Map<Source, Boolean> sources = new EnumMap<>(Source.class);
        ConfigurationSection sourceSection = root.getConfigurationSection("sources");
        for (Source source : Source.values()) {
            // Each known source takes its config value or, when there is no sources section or no
            // key for it, its byDefault.
            sources.put(source, sourceSection == null
                ? source.byDefault
                : sourceSection.getBoolean(source.key, source.byDefault));
        }
        if (sourceSection != null) {
            // getKeys(false) lists only direct children; each key matching no source gets one
            // warning that lists the known keys and is otherwise ignored.
            for (String key : sourceSection.getKeys(false)) {
                if (Arrays.stream(Source.values()).noneMatch(sourceValue -> sourceValue.key.equals(key))) {
                    warn.accept("explosions.yml: regeneration.sources." + key
                        + " is not an explosion source; known: "
                        + String.join(", ", Arrays.stream(Source.values()).map(Source::key).toList()) + ".");
                }
            }
        }

        Map<Explosive, Boolean> commands = new EnumMap<>(Explosive.class);
        ConfigurationSection commandSection = root.getConfigurationSection("commands");
        for (Explosive explosive : Explosive.values()) {
            // Only weapons that can regenerate get a switch, on by default; the others stay out of
            // the map, so regenerates(Explosive) treats them as off.
            if (explosive.regenerates) {
                commands.put(explosive, commandSection == null
                    ? true
                    : commandSection.getBoolean(explosive.key, true));
            }
        }
        if (commandSection != null) {
            // A key naming a weapon that cannot regenerate, such as nuke, gets the same warning as
            // an unknown key.
            for (String key : commandSection.getKeys(false)) {
                Explosive explosive = Explosive.of(key);
                if (explosive == null || !explosive.regenerates) {
                    warn.accept("explosions.yml: regeneration.commands." + key
                        + " has no switch; only antioch, fireball and explode break blocks.");
                }
            }
        }

        // The delay stays in seconds until construction converts it to ticks; NaN, infinities and
        // values outside 0 to 3600 revert to 5 seconds.
        double delaySeconds = root.getDouble("delay-seconds", 5.0D);
        if (!Double.isFinite(delaySeconds) || delaySeconds < 0.0D || delaySeconds > 3_600.0D) {
            warn.accept("explosions.yml: regeneration.delay-seconds must be 0 to 3600; using 5.");
            delaySeconds = 5.0D;
        }
        // The rate gets the same finite-and-in-range check, falling back to 40.
        double blocksPerSecond = root.getDouble("blocks-per-second", 40.0D);
        if (!Double.isFinite(blocksPerSecond) || blocksPerSecond < 1.0D || blocksPerSecond > 20_000.0D) {
            warn.accept("explosions.yml: regeneration.blocks-per-second must be 1 to 20000; using 40.");
            blocksPerSecond = 40.0D;
        }

        Set<String> worlds = new LinkedHashSet<>();
        // Null and blank entries are dropped and the rest are trimmed and lower-cased, so 'World '
        // and 'world' collapse into one entry, the form worldEnabled compares against.
        for (String world : root.getStringList("disabled-worlds")) {
            if (world != null && !world.isBlank()) {
                worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }

        Set<Material> ignored = EnumSet.noneOf(Material.class);
        // Each name is resolved with Material.matchMaterial; null names, unknown names and
        // materials that are not blocks are each reported once and skipped, so an all-bad list
        // leaves ignored empty.
        for (String name : root.getStringList("ignored-blocks")) {
            Material material = name == null ? null : Material.matchMaterial(name.trim());
            if (material == null || !material.isBlock()) {
                warn.accept("explosions.yml: regeneration.ignored-blocks entry '" + name
                    + "' names no block.");
            } else {
                ignored.add(material);
            }
        }

        // A missing key gives 10000; any value outside 1 to 200000 is reported and replaced by
        // 10000.
        int maxBlocks = root.getInt("max-blocks", 10_000);
        if (maxBlocks < 1 || maxBlocks > 200_000) {
            warn.accept("explosions.yml: regeneration.max-blocks must be 1 to 200000; using 10000.");
            maxBlocks = 10_000;
        }

        // The fireball, explode, antioch and wither-spawn settings are read from the top-level
        // section rather than from regeneration, using dotted paths into their subsections.
        double fireballMaxSpeed = section.getDouble("fireball.max-speed", 8.0D);
        if (!Double.isFinite(fireballMaxSpeed) || fireballMaxSpeed < 0.0D
            || fireballMaxSpeed > 100.0D) {
            warn.accept("explosions.yml: fireball.max-speed must be 0 to 100; using 8.");
            fireballMaxSpeed = 8.0D;
        }

        int minPower = section.getInt("explode.min-power", 1);
        int maxPower = section.getInt("explode.max-power", 10);
        int defaultPower = section.getInt("explode.default-power", 2);
        // Inconsistent bounds are reset together, so max-power 200 with min-power 5 becomes 1 to
        // 10, not 5 to 10.
        if (minPower < 1 || maxPower > MAX_POWER || minPower > maxPower) {
            warn.accept("explosions.yml: explode needs 1 <= min-power <= max-power <= "
                + MAX_POWER + "; using 1 to 10.");
            minPower = 1;
            maxPower = 10;
        }
        // The default is checked after any reset, and its fallback is 2 clamped into the bounds:
        // with bounds 5 to 10 and default 20 it becomes 5, and with 1 to 10 it becomes 2.
        if (defaultPower < minPower || defaultPower > maxPower) {
            warn.accept("explosions.yml: explode.default-power must be between min-power "
                + "and max-power; using " + Math.min(maxPower, Math.max(minPower, 2)) + ".");
            defaultPower = Math.min(maxPower, Math.max(minPower, 2));
        }

        ConfigurationSection witherSpawn = section.getConfigurationSection("wither-spawn");
        // With no wither-spawn section, all three wither settings stay off and the blocked-world
        // set stays empty.
        boolean blockAllWorlds = witherSpawn != null
            && witherSpawn.getBoolean("block-all-worlds", false);
        Set<String> blockedWorlds = new LinkedHashSet<>();
        if (witherSpawn != null) {
            // Blocked worlds are trimmed and lower-cased like disabled-worlds, matching the
            // lower-cased lookup in blocksWitherSpawn.
            for (String world : witherSpawn.getStringList("blocked-worlds")) {
                if (world != null && !world.isBlank()) {
                    blockedWorlds.add(world.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        boolean blockAllReasons = witherSpawn != null
            && witherSpawn.getBoolean("block-all-reasons", false);

        // Math.round converts seconds to ticks at 20 per second: 5 seconds becomes 100 ticks and
        // 0.26 seconds becomes 5 ticks.
        return new ExplosionSettings(sources, commands, Math.round(delaySeconds * 20.0D),
            blocksPerSecond, root.getBoolean("effects", true), worlds,
            root.getBoolean("skip-claims", true), ignored, maxBlocks,
            root.getBoolean("protect-hanging", true), fireballMaxSpeed,
            minPower, maxPower, defaultPower,
            section.getBoolean("explode.incendiary", true),
            section.getBoolean("antioch.announce", true),
            blockAllWorlds, blockedWorlds, blockAllReasons);
    }
}
