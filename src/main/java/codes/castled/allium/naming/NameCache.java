/*
 * Keeps a bounded in-memory index of player UUIDs and names, held three ways: by UUID, by
 * lowercased name, and in a set ordered by last-seen time and then UUID. put keeps the three
 * structures in step and refuses sightings older than what is held. Once the UUID count exceeds
 * capacity, it evicts the least recently seen entries. Lookups, completion and listing all read
 * these structures under the instance lock.
 */
package codes.castled.allium.naming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Memory-bounded case-insensitive cache for recently-seen players.
 *
 * <p>Eviction is least-recently-seen.</p>
 */
public final class NameCache {
    private final int capacity;

    /**
     * Accepts at most 16 characters: one optional leading symbol from a small fixed set, followed
     * by one or more letters, digits or underscores. Null is rejected.
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() <= 16
                && name.matches("[.*!~#+\\-]?[A-Za-z0-9_]+");
    }

    public record Entry(UUID uuid, String name, long lastSeen) {
        public Entry {
            Objects.requireNonNull(uuid, "uuid");
            Objects.requireNonNull(name, "name");
            if (!isValidName(name)) {
                throw new IllegalArgumentException("invalid player name");
            }
        }
    }

    private final Map<UUID, Entry> byUuid = new HashMap<>();
    private final Map<String, Entry> byName = new HashMap<>();
    /**
     * Ties on lastSeen are broken by UUID, so two players with the same time value stay distinct
     * in the set.
     */
    private final NavigableSet<Entry> bySeen = new TreeSet<>(
            Comparator.comparingLong(Entry::lastSeen).thenComparing(Entry::uuid));

    public NameCache(int capacity) {
        if (capacity < 1 || capacity > 1_000_000) {
            throw new IllegalArgumentException("name cache capacity must be from 1 to 1000000");
        }
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public synchronized void put(UUID uuid, String name, long lastSeen) {
        Entry next = new Entry(uuid, name, lastSeen);
        Entry existingByUuid = byUuid.get(uuid);
        Entry existingByName = byName.get(key(name));
        // A sighting older than either the current entry for this UUID or the current holder of
        // this name is dropped. For example, when "Steve" is held at 200, a put at 150 changes
        // nothing.
        if ((existingByUuid != null && existingByUuid.lastSeen() > lastSeen)
                || (existingByName != null && existingByName.lastSeen() > lastSeen)) {
            return;
        }
        // Both stale entries are removed. If UUID B now takes a name held by UUID A, A leaves
        // every index rather than being left pointing at a name it no longer owns.
        remove(existingByUuid);
        remove(existingByName);
        byUuid.put(uuid, next);
        byName.put(key(name), next);
        bySeen.add(next);
        while (byUuid.size() > capacity) {
            remove(bySeen.first());
        }
    }

    /**
     * The two-argument removals delete a mapping only while it still points at this entry.
     * Removing the same entry twice, or an old name already reassigned, therefore leaves other
     * entries intact.
     */
    private void remove(Entry entry) {
        if (entry != null) {
            byUuid.remove(entry.uuid(), entry);
            byName.remove(key(entry.name()), entry);
            bySeen.remove(entry);
        }
    }

    public synchronized Optional<Entry> byName(String name) {
        return Optional.ofNullable(byName.get(key(name)));
    }

    public synchronized Optional<Entry> byUuid(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }

    public List<String> complete(String prefix, int limit) {
        return complete(prefix, limit, entry -> true);
    }

    /**
     * Returns at most {@code limit} most-recently-seen-first names that pass the
     * supplied visibility predicate. Only matching entries count toward the limit.
     */
    public synchronized List<String> complete(String prefix, int limit, Predicate<Entry> visible) {
        if (limit <= 0) {
            return List.of();
        }
        String normalized = key(prefix);
        List<String> out = new ArrayList<>(Math.min(Math.min(limit, capacity), 50));
        Iterator<Entry> iterator = bySeen.descendingIterator();
        while (iterator.hasNext() && out.size() < limit) {
            Entry entry = iterator.next();
            // Entries are walked newest first and matched on the lowercased prefix, so a null
            // prefix throws inside key. The loop stops once limit visible names are collected.
            if (key(entry.name()).startsWith(normalized) && visible.test(entry)) {
                out.add(entry.name());
            }
        }
        return List.copyOf(out);
    }

    public synchronized void invalidate(Entry expected) {
        // Removes only when the cached entry for that UUID still equals the given snapshot, so an
        // invalidation based on an older read does not discard a newer put.
        if (expected != null && expected.equals(byUuid.get(expected.uuid()))) {
            remove(expected);
        }
    }

    public synchronized int size() {
        return byUuid.size();
    }

    public synchronized List<Entry> recent(int limit) {
        List<Entry> out = new ArrayList<>(Math.min(Math.max(limit, 0), bySeen.size()));
        for (Entry entry : bySeen.descendingSet()) {
            // A zero or negative limit breaks on the first pass and yields an empty list.
            if (out.size() >= limit) {
                break;
            }
            out.add(entry);
        }
        return out;
    }

    public synchronized void clear() {
        byUuid.clear();
        byName.clear();
        bySeen.clear();
    }

    private static String key(String name) {
        return Objects.requireNonNull(name, "name").toLowerCase(Locale.ROOT);
    }
}
