/*
 * Runs random teleports, walk-in teleport portals and the editing of their settings file for any
 * platform that implements Host. A request is checked and charged, then parked in an
 * insertion-ordered queue, and each tick spends a small shared attempt budget on it until a spot
 * is found, attempts run out or the player leaves. Settings come from rtp.yml under the host's
 * data directory and are cached until that directory changes. Every edit re-reads the file from
 * disk, validates the result, writes it and reloads the cache. Per-player maps hold cooldown
 * times, last blocks and corner selections until quit clears them.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * The whole of random teleport's behaviour, portable. Each platform reduces
 * to the {@link Host} interface below and drives one {@code tick} per server
 * tick, which also watches players walking into portals.
 *
 * <p>Search attempts are not loops. Each tick does at most two attempts
 * across all players and parks the remaining searches for later ticks.
 */
public final class NativeRtpRuntime {

    public static final int REACH = 10;

    /** Attempts performed per tick across every player. */
    static final int ATTEMPTS_PER_TICK = 2;

    /** Largest block step between two ticks that still counts as walking into a portal. */
    static final int WALK_LIMIT = 6;

    public interface Reply { void send(NativeConfig.Message message); }

    /**
     * The integer block a player stands in. Portal movement is compared per
     * block, never per coordinate.
     */
    public static final class Mark {
        public final String world;
        public final int x, y, z;

        public Mark(String world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Flooring rather than an int cast keeps negative coordinates in the right block: x = -0.5
         * floors to -1, where a cast would give 0 and merge two blocks.
         */
        static Mark of(Homes.Position at) {
            return new Mark(at.world, (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
        }

        /**
         * Integer fields are compared before the world string, so most unequal pairs skip the
         * string comparison.
         */
        boolean sameBlock(Mark other) {
            return x == other.x && y == other.y && z == other.z && world.equals(other.world);
        }

        /**
         * Each axis is checked on its own, so a step of 6 on all three axes still counts as
         * walking. A jump of 7 or more on any axis, as after a teleport, does not trigger a
         * portal.
         */
        boolean near(Mark other) {
            return world.equals(other.world)
                    && Math.abs(x - other.x) <= WALK_LIMIT
                    && Math.abs(y - other.y) <= WALK_LIMIT
                    && Math.abs(z - other.z) <= WALK_LIMIT;
        }
    }

    /** One in-flight search. */
    private static final class Search {
        final UUID target;
        final String name;
        final NativeRtp.Resolved where;
        final BigDecimal held;
        /**
         * When this is non-null, a failure message goes to both the target and the requester.
         */
        final Reply sender; // null when the player ran it themselves
        /**
         * Set only for paid, self-run, non-portal requests; only these stamp lastRtp on arrival.
         */
        final boolean countsCooldown;
        /**
         * Counts down once per attempt in runSearches; the search fails when it reaches zero
         * without a spot.
         */
        int attemptsLeft;

        Search(UUID target, String name, NativeRtp.Resolved where, int attempts,
               BigDecimal held, Reply sender, boolean countsCooldown) {
            this.target = target;
            this.name = name;
            this.where = where;
            this.attemptsLeft = attempts;
            this.held = held;
            this.sender = sender;
            this.countsCooldown = countsCooldown;
        }
    }

    /**
     * Injected together with the clock by the package-private constructor, so tests can fix spot
     * choice and cooldown times.
     */
    private final Random random;
    private final LongSupplier clock;

    /** Last completed teleport per player that counts toward the command cooldown. */
    private final Map<UUID, Long> lastRtp = new HashMap<>();
    /** Last portal use per player, for the portal cooldown. */
    private final Map<UUID, Long> lastPortal = new HashMap<>();
    /** Last seen block per player. */
    private final Map<UUID, Mark> lastBlock = new HashMap<>();

    /** In-progress portal corner pair per player (pos1 / pos2 in progress). */
    private final Map<UUID, Mark[]> selections = new HashMap<>();

    /**
     * Insertion order is what makes the attempt budget fair: runSearches removes a missed search
     * and re-inserts it at the end, so searches that did not run this tick go first next tick.
     */
    private final LinkedHashMap<UUID, Search> searches = new LinkedHashMap<>();

    private NativeRtp.Settings settings;
    private Path loadedFrom;

    public NativeRtpRuntime() {
        this(new Random(), new LongSupplier() {
            public long getAsLong() {
                return System.currentTimeMillis();
            }
        });
    }

    NativeRtpRuntime(Random random, LongSupplier clock) {
        this.random = random;
        this.clock = clock;
    }

    /**
     * Active settings, loaded on first use or when the data directory
     * changes. A reload that fails keeps the previous settings.
     */
    public NativeRtp.Settings settings(Host<?> host) {
        Path directory = host.dataDirectory();
        // A reload also runs when the host reports a different directory, so cached settings never
        // come from another data directory.
        if (settings == null || !directory.equals(loadedFrom)) {
            reload(directory, host.config().raw());
        }
        return settings;
    }

    /** {@code null} when the file was read, otherwise why it could not be. */
    public String reload(Path dataDirectory, NativeYaml config) {
        // Recorded before reading, so a failed load is not retried on every settings() call while
        // the directory is unchanged.
        loadedFrom = dataDirectory;
        try {
            settings = NativeRtp.Settings.read(
                    NativeYaml.load(dataDirectory.resolve("rtp.yml")), config);
            return null;
        } catch (IOException failed) {
            // The previous settings stay in force after a bad file; only the very first load falls
            // back to settings built from an empty document.
            if (settings == null) {
                settings = NativeRtp.Settings.read(NativeYaml.empty(), config);
            }
            return "rtp.yml: " + failed.getMessage();
        } catch (IllegalArgumentException invalid) {
            if (settings == null) {
                settings = NativeRtp.Settings.read(NativeYaml.empty(), config);
            }
            return "rtp.yml: " + invalid.getMessage();
        }
    }

    /**
     * Starts a random teleport. Every user-facing failure is reported here and
     * ends in {@code false}; nothing is left half-applied.
     *
     * @param self true when the target requested it themselves
     */
    public <P> boolean request(Host<P> host, P target, String location, Reply actor, boolean self) {
        return start(host, target, location, actor, self, false);
    }

    private <P> boolean start(Host<P> host, P target, String location, Reply actor, boolean self, boolean portal) {
        NativeRtp.Settings current = settings(host);
        NativeConfig cfg = host.config();
        UUID id = host.id(target);

        // Staff, portal trips and requests made for someone else skip the charge and the command
        // cooldown.
        boolean paying = self && !portal && !host.isStaff(target);

        if (!host.mayTravel(target)) {
            actor.send(cfg.message("error.no-permission", "{prefix} &cYou don't have permission to do that."));
            return false;
        }

        Collection<String> worlds = host.worldIds();
        // The target's current world is passed so that resolve can use it when location is null.
        NativeRtp.Resolved where = current.resolve(location, host.position(target).world, worlds);
        if (where == null) {
            actor.send(cfg.message("rtp.unknown-location",
                    "{prefix} &cNo random teleport location or world named &f{location}&c.",
                    "{location}", location == null ? current.defaultLocation : location));
            return false;
        }

        // A disabled world falls back to the configured redirect, but only
        // when the player did not name a location.
        if (current.disabled(where.worldId)) {
            // The redirect is only tried for unnamed requests. It must also resolve to an enabled
            // world, or the original disabled-world message is sent.
            NativeRtp.Resolved redirect = location == null && current.disabledWorldRedirect != null
                    ? current.resolve(current.disabledWorldRedirect, host.position(target).world, worlds)
                    : null;
            if (redirect == null || current.disabled(redirect.worldId)) {
                actor.send(cfg.message("rtp.disabled-world",
                        "{prefix} &cRandom teleport is off in &f{world}&c.",
                        "{world}", NativeRtp.label(where.worldId)));
                return false;
            }
            where = redirect;
        }

        // The per-location node names the resolved location, after any redirect, so it is checked
        // here rather than with mayTravel above.
        if (paying && current.perLocationPermission && !host.hasPermission(target, "allium.rtp.location." + where.name)) {
            actor.send(cfg.message("error.no-permission", "{prefix} &cYou don't have permission to do that."));
            return false;
        }

        // Checked before any charge, so a second request while one is pending can never take money
        // twice.
        if (searches.containsKey(id)) {
            actor.send(cfg.message("rtp.busy", "{prefix} &cAlready looking for a random spot."));
            return false;
        }

        long now = clock.getAsLong();
        if (paying) {
            Long last = lastRtp.get(id);
            // Example: cooldown 30, last = 1000, now = 21000 gives wait = 1000 + 30000 - 21000 =
            // 10000 ms, shown as "10s".
            long wait = last == null ? 0L : last + current.cooldownSeconds * 1000L - now;
            if (wait > 0) {
                actor.send(cfg.message("error.cooldown-active",
                        "{prefix} &cPlease wait &f{time} &cbefore using this again.",
                        "{time}", seconds(wait)));
                return false;
            }
        }

        BigDecimal held = BigDecimal.ZERO;
        BigDecimal price = paying ? current.costOf(where.area) : BigDecimal.ZERO;
        if (price.signum() > 0) {
            // The economy is only consulted when the economy module is enabled; a positive price
            // with no backend refuses the request.
            NativeEconomyBackend economy = cfg.isModuleEnabled("economy") ? host.economy() : null;
            if (economy == null) {
                actor.send(cfg.message("rtp.cost-unavailable",
                        "{prefix} &cRandom teleport costs money here, but the economy is unavailable."));
                return false;
            }
            // Money is taken up front. A null result is treated as a refusal and nothing is held.
            // Otherwise the amount stays held until arrival or refund.
            if (economy.takeBalance(id, host.name(target), price) == null) {
                actor.send(cfg.message("rtp.insufficient-funds",
                        "{prefix} &cA random teleport costs &f{price}&c; you cannot afford it.",
                        "{price}", economy.formatMoney(price)));
                return false;
            }
            held = price;
        }

        // Queued after all checks pass, so the false returns above never leave a queued search or
        // held money behind.
        searches.put(id, new Search(id, host.name(target), where, current.findAttempts,
                held, self ? null : actor, paying));

        String world = NativeRtp.label(where.worldId);
        host.tell(target, cfg.message("rtp.searching",
                "{prefix} &7Looking for a safe spot in &f{world}&7...", "{world}", world));
        if (!self) {
            actor.send(cfg.message("rtp.sent-other",
                    "{prefix} &aSending &f{player} &ato a random spot in &f{world}&a.",
                    "{player}", host.name(target), "{world}", world));
        }
        return true;
    }

    /** True while a search is pending for this player. */
    public boolean searching(UUID player) {
        return searches.containsKey(player);
    }

    /** Advances every pending search and passive portal watch one step. */
    public <P> void tick(Host<P> host, Collection<P> online) {
        // With nothing loaded and nobody online, this returns before settings(host), so no file is
        // read.
        if (settings == null && online.isEmpty()) return;
        NativeRtp.Settings current = settings(host);
        Map<UUID, P> byId = new HashMap<>();
        for (P player : online) byId.put(host.id(player), player);

        // Runs before the lastBlock pruning, so a player online this tick always gets their mark
        // compared and refreshed.
        watchPortals(host, current, online);

        // Forget portal state for anyone who left, so the map cannot grow
        // without bound and a rejoin starts from a clean Mark.
        lastBlock.keySet().retainAll(byId.keySet());

        if (searches.isEmpty()) return;
        runSearches(host, current, byId);
    }

    private <P> void watchPortals(Host<P> host, NativeRtp.Settings current, Collection<P> online) {
        // Clearing all marks when no portals exist means the first portal created later cannot
        // fire from a stale position.
        if (current.portals.isEmpty()) {
            lastBlock.clear();
            return;
        }
        for (P player : online) {
            UUID id = host.id(player);
            Mark now = Mark.of(host.position(player));
            // The first sighting only records a mark; a player must move between two ticks to
            // enter a portal.
            Mark before = lastBlock.put(id, now);
            if (before != null && !before.sameBlock(now) && before.near(now)) {
                NativeRtp.Portal portal = current.portalAt(now.world, now.x, now.y, now.z);
                // Only stepping in from outside counts, not moving around inside.
                if (portal != null && !portal.contains(before.world, before.x, before.y, before.z)) {
                    enter(host, player, portal, current);
                }
            }
        }
    }

    /**
     * Sends a player through {@code portal} after the portal cooldown. Portal
     * trips are never charged and do not count toward the command cooldown.
     */
    <P> void enter(final Host<P> host, final P player, NativeRtp.Portal portal, NativeRtp.Settings current) {
        // This is also reachable outside tick as a package-private entry point; it uses the
        // settings passed in rather than reloading them.
        UUID id = host.id(player);
        long now = clock.getAsLong();
        Long last = lastPortal.get(id);
        long wait = last == null ? 0L : last + current.portalCooldownSeconds * 1000L - now;
        if (wait > 0) {
            host.tell(player, host.config().message("rtp.portal.wait",
                    "{prefix} &cWait &f{time} &cbefore using a portal again.",
                    "{time}", seconds(wait)));
            return;
        }
        // The portal cooldown is stamped before start runs, so it applies even when start then
        // refuses the trip.
        lastPortal.put(id, now);
        // The trip is started with self and portal both true: it is not charged, skips the command
        // cooldown and all replies go to the player.
        start(host, player, current.destination(portal), new Reply() {
            public void send(NativeConfig.Message message) {
                host.tell(player, message);
            }
        }, true, true);
    }

    private <P> void runSearches(Host<P> host, NativeRtp.Settings current, Map<UUID, P> byId) {
        // The budget is shared by every player. Example: with searches A, B and C and two misses,
        // A and B each try once and move behind C, so the next tick runs C and then A.
        int budget = ATTEMPTS_PER_TICK;
        // Iterating a snapshot: arriving or failing removes from the map.
        for (UUID id : new ArrayList<>(searches.keySet())) {
            Search search = searches.get(id);
            if (search == null) continue;
            P player = byId.get(id);
            // Players who went offline are dropped and refunded even after the budget is spent,
            // because this check comes before the budget test.
            if (player == null) {
                searches.remove(id);
                refund(host, search);
                continue;
            }
            if (budget <= 0) continue;
            budget--;

            search.attemptsLeft--;
            NativeRtp.World world = host.world(search.where.worldId);
            Homes.Position spot = null;
            // An unloaded world gets no attempt and fails the search at once, with attemptsLeft
            // already decremented.
            if (world != null) {
                try {
                    spot = NativeRtp.attempt(world, search.where.area, current, random);
                } catch (RuntimeException failed) {
                    // An attempt that throws counts as a miss.
                    spot = null;
                }
            }

            // Removing before the outcome and re-inserting only on a retryable miss moves the
            // search to the back of the queue.
            searches.remove(id);
            if (spot != null) {
                arrive(host, player, search, spot, current);
            } else if (world == null || search.attemptsLeft <= 0) {
                fail(host, player, search, current);
            } else {
                searches.put(id, search);
            }
        }
    }

    private <P> void arrive(Host<P> host, P player, Search search, Homes.Position spot, NativeRtp.Settings current) {
        // The search is already out of the queue here, so a failed teleport cannot be retried;
        // fail refunds the held money.
        if (!host.teleport(player, spot)) {
            // A teleport that could not start counts as a failed search:
            // refund, no cooldown, no arrival message.
            fail(host, player, search, current);
            return;
        }
        NativeConfig cfg = host.config();
        if (search.countsCooldown) {
            // The cooldown time is the arrival moment, not the request moment.
            lastRtp.put(search.target, clock.getAsLong());
        }
        if (search.held.signum() > 0) {
            // If the economy has gone away since the charge, the price is shown as a plain decimal
            // string.
            NativeEconomyBackend economy = host.economy();
            host.tell(player, cfg.message("rtp.paid", "{prefix} &aPaid &f{price} &afor the random teleport.",
                    "{price}", economy == null ? search.held.toPlainString() : economy.formatMoney(search.held)));
        }
        host.tell(player, cfg.message("teleport.position-success",
                "{prefix} &aTeleported to &f{x}, {y}, {z}&a in &f{world}&a.",
                "{x}", coordinate(spot.x), "{y}", coordinate(spot.y), "{z}", coordinate(spot.z),
                "{world}", NativeRtp.label(spot.world)));
    }

    private <P> void fail(Host<P> host, P player, Search search, NativeRtp.Settings current) {
        refund(host, search);
        // The count shown is the configured findAttempts, not how many attempts this search
        // actually made.
        NativeConfig.Message message = host.config().message("rtp.not-found",
                "{prefix} &cNo safe spot was found after &f{attempts} &ctries. Try again.",
                "{attempts}", Integer.toString(current.findAttempts));
        host.tell(player, message);
        // Requests made for another player copy the failure to the requester; self-run ones have a
        // null sender and message only once.
        if (search.sender != null) search.sender.send(message);
    }

    private <P> void refund(Host<P> host, Search search) {
        // Zero holds come from unpaid searches and need no call into the economy.
        if (search.held.signum() <= 0) return;
        NativeEconomyBackend economy = host.economy();
        if (economy != null) economy.addBalance(search.target, search.name, search.held);
    }

    /** Drops every per-player record; called when a player leaves. */
    public <P> void quit(Host<P> host, UUID player) {
        // lastRtp is not cleared here, so the command cooldown still holds after a player rejoins.
        Search search = searches.remove(player);
        if (search != null) refund(host, search);
        selections.remove(player);
        lastPortal.remove(player);
        lastBlock.remove(player);
    }

    // --- portals ------------------------------------------------------------

    public <P> Mark mark(Host<P> host, P player, boolean first, int[] looked) {
        Homes.Position at = host.position(player);
        // A three-element looked array names the corner block directly. Anything else uses the
        // block the player stands in. The world is always the player's own.
        Mark corner = looked != null && looked.length == 3
                ? new Mark(at.world, looked[0], looked[1], looked[2])
                : Mark.of(at);
        UUID id = host.id(player);
        Mark[] pair = selections.get(id);
        if (pair == null) {
            pair = new Mark[2];
            selections.put(id, pair);
        }
        // Taken before the update, so the ready hint is sent only when the second corner completes
        // the pair, not each time a corner is re-marked.
        boolean wasReady = pair[0] != null && pair[1] != null;
        pair[first ? 0 : 1] = corner;

        NativeConfig cfg = host.config();
        host.tell(player, cfg.message("rtp.portal.corner",
                "{prefix} &aPortal corner &f{corner} &aset to &f{x}, {y}, {z}&a.",
                "{corner}", first ? "1" : "2",
                "{x}", Integer.toString(corner.x), "{y}", Integer.toString(corner.y), "{z}", Integer.toString(corner.z)));
        if (!wasReady && pair[0] != null && pair[1] != null) {
            host.tell(player, cfg.message("rtp.portal.ready",
                    "{prefix} &7Both corners are set. Run &f/rtp portal create <name> [location]&7."));
        }
        return corner;
    }

    public <P> boolean createPortal(Host<P> host, P player, String rawName, String location) {
        NativeConfig cfg = host.config();
        UUID id = host.id(player);
        // Names are stored lower-cased, so create, remove and the duplicate check all ignore case.
        String name = rawName.toLowerCase(Locale.ROOT);
        Mark[] pair = selections.get(id);
        // Both corners must be in one world, because the portal is stored with only pair[0].world.
        if (pair == null || pair[0] == null || pair[1] == null || !pair[0].world.equals(pair[1].world)) {
            host.tell(player, cfg.message("rtp.portal.no-selection",
                    "{prefix} &cMark both corners in one world first, with &f/rtp portal pos1 &cand &f/rtp portal pos2&c."));
            return false;
        }
        if (!NativeRtp.validName(name) || (location != null && !NativeRtp.validName(location))) {
            host.tell(player, invalid(cfg, "names use letters, digits, '.', '_' and '-'"));
            return false;
        }

        Path file = host.dataDirectory().resolve("rtp.yml");
        try {
            // The file is re-read from disk instead of using the cached settings, so the duplicate
            // check and the written result reflect any edits made to rtp.yml since the last load.
            List<String> lines = lines(file);
            NativeRtp.Settings fresh = NativeRtp.Settings.read(NativeYaml.parse(lines), cfg.raw());
            // A named destination is resolved with the corners' world as the current world, the
            // same world the portal will stand in.
            if (location != null && fresh.resolve(location, pair[0].world, host.worldIds()) == null) {
                host.tell(player, cfg.message("rtp.unknown-location",
                        "{prefix} &cNo random teleport location or world named &f{location}&c.",
                        "{location}", location));
                return false;
            }
            if (fresh.portals.containsKey(name)) {
                host.tell(player, cfg.message("rtp.portal.exists",
                        "{prefix} &cA portal named &f{portal} &calready exists. Remove it first.",
                        "{portal}", name));
                return false;
            }

            NativeRtp.Portal portal = new NativeRtp.Portal(name, pair[0].world,
                    pair[0].x, pair[0].y, pair[0].z, pair[1].x, pair[1].y, pair[1].z, location);
            Map<String, NativeRtp.Portal> next = new LinkedHashMap<>(fresh.portals);
            next.put(name, portal);
            save(host, file, lines, "portals", portalsSection(next));
            // The selection is cleared only after a successful save, so a failed save lets the
            // player retry without marking again.
            selections.remove(id);
            host.tell(player, cfg.message("rtp.portal.created",
                    "{prefix} &aCreated the portal &f{portal} &a({size} blocks), sending players to &f{location}&a.",
                    "{portal}", name, "{size}", Long.toString(portal.volume()),
                    "{location}", fresh.destination(portal)));
            return true;
        } catch (IllegalArgumentException invalid) {
            host.tell(player, invalid(cfg, invalid.getMessage()));
            return false;
        } catch (IOException failed) {
            host.tell(player, saveFailed(cfg, failed));
            return false;
        }
    }

    public <P> boolean removePortal(Host<P> host, Reply actor, String rawName) {
        NativeConfig cfg = host.config();
        String name = rawName.toLowerCase(Locale.ROOT);
        Path file = host.dataDirectory().resolve("rtp.yml");
        try {
            List<String> lines = lines(file);
            NativeRtp.Settings fresh = NativeRtp.Settings.read(NativeYaml.parse(lines), cfg.raw());
            // An unknown name leaves the file untouched and returns false.
            if (!fresh.portals.containsKey(name)) {
                actor.send(cfg.message("rtp.portal.unknown", "{prefix} &cNo portal named &f{portal}&c.", "{portal}", name));
                return false;
            }
            Map<String, NativeRtp.Portal> next = new LinkedHashMap<>(fresh.portals);
            next.remove(name);
            save(host, file, lines, "portals", portalsSection(next));
            actor.send(cfg.message("rtp.portal.removed", "{prefix} &eRemoved the portal &f{portal}&e.", "{portal}", name));
            return true;
        } catch (IllegalArgumentException invalid) {
            actor.send(invalid(cfg, invalid.getMessage()));
        } catch (IOException failed) {
            actor.send(saveFailed(cfg, failed));
        }
        return false;
    }

    public void listPortals(Host<?> host, Reply actor) {
        NativeConfig cfg = host.config();
        NativeRtp.Settings current = settings(host);
        if (current.portals.isEmpty()) {
            actor.send(cfg.message("rtp.portal.none",
                    "{prefix} &7There are no random teleport portals yet. Make one with &f/rtp portal pos1&7."));
            return;
        }
        actor.send(cfg.message("rtp.portal.list", "{prefix} &dRandom teleport portals (&f{count}&d):",
                "{count}", Integer.toString(current.portals.size())));
        // A sorted copy lists portals by name, whatever order the settings map uses.
        for (NativeRtp.Portal portal : new TreeMap<>(current.portals).values()) {
            actor.send(cfg.message("rtp.portal.list-entry",
                    " &8- &f{portal}&7: &f{world} {from} &7to &f{to}&7, to &f{location}",
                    "{portal}", portal.name, "{world}", NativeRtp.label(portal.world),
                    "{from}", portal.minX + ", " + portal.minY + ", " + portal.minZ,
                    "{to}", portal.maxX + ", " + portal.maxY + ", " + portal.maxZ,
                    "{location}", current.destination(portal)));
        }
    }

    /** Portal names for tab completion. */
    public List<String> portalNames(Host<?> host) {
        // The TreeSet sorts the names and the copy gives callers a list they can change.
        return new ArrayList<>(new TreeSet<>(settings(host).portals.keySet()));
    }

    /** Destination names for tab completion: locations plus enabled worlds. */
    public List<String> destinations(Host<?> host) {
        NativeRtp.Settings current = settings(host);
        // The TreeSet sorts the names and removes duplicates, so a location sharing a world's
        // label appears once.
        TreeSet<String> names = new TreeSet<>(current.locations.keySet());
        for (String id : host.worldIds()) {
            if (!current.disabled(id)) names.add(NativeRtp.label(id));
        }
        return new ArrayList<>(names);
    }

    // --- locations ----------------------------------------------------------

    public void list(Host<?> host, Reply actor) {
        actor.send(host.config().message("rtp.locations", "{prefix} &dRandom teleport locations: &f{locations}",
                "{locations}", join(destinations(host))));
    }

    public void info(Host<?> host, Reply actor, String requested, String currentWorld) {
        NativeConfig cfg = host.config();
        NativeRtp.Settings current = settings(host);
        NativeRtp.Resolved where = current.resolve(requested, currentWorld, host.worldIds());
        if (where == null) {
            actor.send(cfg.message("rtp.unknown-location",
                    "{prefix} &cNo random teleport location or world named &f{location}&c.",
                    "{location}", requested == null ? current.defaultLocation : requested));
            return;
        }
        NativeRtp.Area area = where.area;
        NativeRtp.World world = host.world(where.worldId);

        String center;
        // An explicit centre needs both coordinates. With only one set, the world border centre is
        // shown instead.
        if (area.centerX != null && area.centerZ != null) {
            center = ((long) Math.floor(area.centerX.doubleValue())) + ", "
                    + ((long) Math.floor(area.centerZ.doubleValue()));
        } else if (world == null) {
            // No loaded world to read the border centre from.
            center = "world border";
        } else {
            center = ((long) Math.floor(world.borderCenterX())) + ", "
                    + ((long) Math.floor(world.borderCenterZ())) + " (world border)";
        }
        String max = String.valueOf(NativeRtp.plain(area.maxRange != null ? area.maxRange.doubleValue()
                : current.defaultMaxRange));
        // A missing bound is shown as "auto", for example "auto to 120".
        String height = (area.minY == null ? "auto" : area.minY) + " to "
                + (area.maxY == null ? "auto" : area.maxY);

        actor.send(cfg.message("rtp.info",
                "{prefix} &d{location}&7: world &f{world}&7, centre &f{center}&7, range &f{min}&7-&f{max}&7, shape &f{shape}&7, height &f{height}",
                "{location}", where.name,
                "{world}", NativeRtp.label(where.worldId),
                "{center}", center,
                "{min}", String.valueOf(NativeRtp.plain(area.minRange)),
                "{max}", max,
                "{shape}", area.shape.name().toLowerCase(Locale.ROOT),
                "{height}", height));
    }

    public boolean set(Host<?> host, Reply actor, Homes.Position here, String rawName, String rawKey, String value) {
        NativeConfig cfg = host.config();
        String name = rawName.toLowerCase(Locale.ROOT);
        String key = rawKey.toLowerCase(Locale.ROOT);
        if (!NativeRtp.validName(name) || !NativeRtp.SET_KEYS.contains(key)) {
            actor.send(invalid(cfg, "use /settpr <location> <center|minrange|maxrange|shape|miny|maxy|world|remove> [value]"));
            return false;
        }
        // Only center and remove take no value. The check below rejects a value given where none
        // is needed as well as a missing one.
        boolean needsValue = !key.equals("center") && !key.equals("remove");
        if (needsValue != (value != null)) {
            actor.send(invalid(cfg, "use /settpr <location> " + key + (needsValue ? " <value>" : "")));
            return false;
        }
        // center uses the caller's own position, so it needs a player; here is null for any other
        // sender.
        if (key.equals("center") && here == null) {
            actor.send(cfg.message("error.player-only", "{prefix} &cThis command can only be used by players."));
            return false;
        }

        Path file = host.dataDirectory().resolve("rtp.yml");
        try {
            List<String> lines = lines(file);
            NativeYaml yaml = NativeYaml.parse(lines);
            // The current file is parsed and validated first, so a broken rtp.yml stops the edit
            // with its own error instead of being overwritten.
            NativeRtp.Settings.read(yaml, cfg.raw());
            NativeYaml.Section section = yaml.root().section("locations");
            Map<String, Object> locations = section == null ? new LinkedHashMap<String, Object>() : section.toMap();

            Map<String, Object> next = NativeRtp.applySet(locations, name, key, value, here, host.worldIds());
            save(host, file, lines, "locations", next);

            if (key.equals("remove")) {
                actor.send(cfg.message("rtp.removed", "{prefix} &eRemoved the random teleport location &f{location}&e.", "{location}", name));
                return true;
            }
            String shown = value;
            if (key.equals("center")) {
                // The reply shows the block coordinates used for the centre, e.g. x = 10.7, z =
                // -3.2 gives "10, -4".
                shown = ((long) Math.floor(here.x)) + ", " + ((long) Math.floor(here.z));
            }
            actor.send(cfg.message("rtp.set", "{prefix} &aSet &f{key} &aof &f{location} &ato &f{value}&a.",
                    "{location}", name, "{key}", key, "{value}", shown));
            return true;
        } catch (NativeRtp.UnknownLocation unknown) {
            actor.send(cfg.message("rtp.unknown-location",
                    "{prefix} &cNo random teleport location or world named &f{location}&c.", "{location}", name));
        } catch (IllegalArgumentException invalid) {
            actor.send(invalid(cfg, invalid.getMessage()));
        } catch (IOException failed) {
            actor.send(saveFailed(cfg, failed));
        }
        return false;
    }

    /**
     * Validates the candidate file before writing it, so a command can never
     * leave {@code rtp.yml} unreadable.
     */
    private void save(Host<?> host, Path file, List<String> lines, String key, Map<String, Object> section)
            throws IOException {
        // Only the named top-level section is replaced; the other lines of the file are passed
        // through unchanged.
        List<String> next = NativeYaml.replaceTopLevel(lines, key, section);
        // Parsing the candidate before writing means an IllegalArgumentException aborts the save
        // with the old file still on disk.
        NativeRtp.Settings.read(NativeYaml.parse(next), host.config().raw());
        NativeYaml.writeAtomically(file, next);
        // Reloading after the write makes the cached settings, and with them portal watching,
        // follow the new file at once.
        reload(host.dataDirectory(), host.config().raw());
    }

    private static Map<String, Object> portalsSection(Map<String, NativeRtp.Portal> portals) {
        Map<String, Object> section = new LinkedHashMap<>();
        // Portals are written in name order whatever the input map's order, so saves are stable.
        for (NativeRtp.Portal portal : new TreeMap<>(portals).values()) {
            section.put(portal.name, portal.toYaml());
        }
        return section;
    }

    private static List<String> lines(Path file) throws IOException {
        // A missing file reads as empty, so the first location or portal creates rtp.yml from
        // nothing.
        return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    private static NativeConfig.Message invalid(NativeConfig cfg, String reason) {
        // String.valueOf turns a null exception message into "null" rather than failing while
        // building the reply.
        return cfg.message("rtp.invalid-value", "{prefix} &c{reason}", "{reason}", String.valueOf(reason));
    }

    private static NativeConfig.Message saveFailed(NativeConfig cfg, IOException failed) {
        return cfg.message("rtp.save-failed", "{prefix} &cCould not save rtp.yml: {reason}",
                "{reason}", String.valueOf(failed.getMessage()));
    }

    private static String seconds(long millis) {
        // Rounds up so a wait that is still running never shows as "0s": 1 ms gives "1s", 1000 ms
        // gives "1s", 1001 ms gives "2s".
        return ((millis + 999) / 1000) + "s";
    }

    private static String coordinate(double value) {
        // Locale.ROOT always uses a dot as the decimal separator, so 12.345 becomes "12.3" in
        // every server locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }

    /** Everything one platform provides. */
    public interface Host<P> {
        UUID id(P player);

        String name(P player);

        Homes.Position position(P player);

        Collection<String> worldIds();

        NativeRtp.World world(String worldId);

        /** False when the teleport could not start. */
        boolean teleport(P player, Homes.Position destination);

        boolean isStaff(P player);

        boolean mayTravel(P player);

        boolean hasPermission(P player, String permission);

        void tell(P player, NativeConfig.Message message);

        NativeConfig config();

        NativeEconomyBackend economy();

        /** Where {@code rtp.yml} lives. */
        Path dataDirectory();
    }
}
