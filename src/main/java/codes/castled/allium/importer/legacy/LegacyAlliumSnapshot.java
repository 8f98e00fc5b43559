/*
 * Holds the rows read from a legacy Allium H2 database as one immutable value, with nested records
 * for each row kind. The compact constructor copies every collection, so later changes to the
 * caller's lists or maps never show through. The first seven collections must be non-null, because
 * List.copyOf and Map.copyOf throw NullPointerException on a null collection or a null element.
 * The later ones become empty when null. The shorter constructors chain into the full one and fill
 * each omitted trailing part with an empty list or map.
 */
package codes.castled.allium.importer.legacy;

import java.util.List;
import java.util.Map;

/**
 * Read-only snapshot from a legacy Allium H2 database.
 */
public record LegacyAlliumSnapshot(String h2Version,
                                   List<HomeRow> homes,
                                   List<SupersededHome> supersededHomes,
                                   long unnamedHomes,
                                   List<LogoutRow> logouts,
                                   long supersededLogouts,
                                   List<WarpRow> warps,
                                   List<MaxHomesRow> maxHomes,
                                   Map<String, Long> otherLocationTypes,
                                   List<String> notes,
                                   List<BalanceRow> balances,
                                   List<NoteRow> staffNotes,
                                   List<MailRow> mailMessages,
                                   Map<String, Long> historicalInventoryCounts,
                                   List<PvpRow> pvpPreferences,
                                   List<NameRow> names) {
    /**
     * Builds a snapshot without name rows by passing an empty names list.
     */
    public LegacyAlliumSnapshot(String h2Version, List<HomeRow> homes, List<SupersededHome> supersededHomes, long unnamedHomes,
                                List<LogoutRow> logouts, long supersededLogouts, List<WarpRow> warps, List<MaxHomesRow> maxHomes,
                                Map<String, Long> otherLocationTypes, List<String> notes, List<BalanceRow> balances,
                                List<NoteRow> staffNotes, List<MailRow> mailMessages, Map<String, Long> historicalInventoryCounts,
                                List<PvpRow> pvpPreferences) {
        this(h2Version, homes, supersededHomes, unnamedHomes, logouts, supersededLogouts, warps, maxHomes,
                otherLocationTypes, notes, balances, staffNotes, mailMessages, historicalInventoryCounts, pvpPreferences,
                List.of());
    }

    /**
     * Every field is stored as its copy rather than the argument itself, so callers can rely on
     * each accessor returning an unmodifiable collection.
     */
    public LegacyAlliumSnapshot {
        // These copies have no null guard, so a null homes, logouts, warps, notes or similar
        // argument fails the construction with NullPointerException.
        homes = List.copyOf(homes);
        supersededHomes = List.copyOf(supersededHomes);
        logouts = List.copyOf(logouts);
        warps = List.copyOf(warps);
        maxHomes = List.copyOf(maxHomes);
        otherLocationTypes = Map.copyOf(otherLocationTypes);
        notes = List.copyOf(notes);
        // The balance and later collections tolerate null and fall back to an empty list or map,
        // so snapshots without those tables still construct.
        balances = balances == null ? List.of() : List.copyOf(balances);
        staffNotes = staffNotes == null ? List.of() : List.copyOf(staffNotes);
        mailMessages = mailMessages == null ? List.of() : List.copyOf(mailMessages);
        historicalInventoryCounts = historicalInventoryCounts == null ? Map.of() : Map.copyOf(historicalInventoryCounts);
        pvpPreferences = pvpPreferences == null ? List.of() : List.copyOf(pvpPreferences);
        names = names == null ? List.of() : List.copyOf(names);
    }

    /**
     * Builds a snapshot without PvP preferences or names, passing an empty PvP list into the
     * constructor that then adds an empty names list.
     */
    public LegacyAlliumSnapshot(String h2Version, List<HomeRow> homes, List<SupersededHome> supersededHomes, long unnamedHomes,
                                List<LogoutRow> logouts, long supersededLogouts, List<WarpRow> warps, List<MaxHomesRow> maxHomes,
                                Map<String, Long> otherLocationTypes, List<String> notes, List<BalanceRow> balances,
                                List<NoteRow> staffNotes, List<MailRow> mailMessages, Map<String, Long> historicalInventoryCounts) {
        this(h2Version, homes, supersededHomes, unnamedHomes, logouts, supersededLogouts, warps, maxHomes,
                otherLocationTypes, notes, balances, staffNotes, mailMessages, historicalInventoryCounts, List.of());
    }

    /**
     * Builds a snapshot holding only location, limit and note data, with every economy,
     * moderation, mail, inventory, PvP and name collection left empty.
     */
    public LegacyAlliumSnapshot(String h2Version, List<HomeRow> homes, List<SupersededHome> supersededHomes, long unnamedHomes,
                                List<LogoutRow> logouts, long supersededLogouts, List<WarpRow> warps, List<MaxHomesRow> maxHomes,
                                Map<String, Long> otherLocationTypes, List<String> notes) {
        this(h2Version, homes, supersededHomes, unnamedHomes, logouts, supersededLogouts, warps, maxHomes,
                otherLocationTypes, notes, List.of(), List.of(), List.of(), Map.of(), List.of());
    }

    /**
     * One stored position: a world name, coordinates, and yaw and pitch as floats.
     */
    public record Point(String world, double x, double y, double z, float yaw, float pitch) {}

    public record HomeRow(long id, String owner, String name, Point point, long timestamp) {}

    public record SupersededHome(long id, String owner, String name, long keptId) {}

    public record LogoutRow(long id, String owner, Point point, long timestamp) {}

    /**
     * isPublic is a boxed Boolean, so it can be null as well as true or false.
     */
    public record WarpRow(String name, Point point, String creatorUuid, String creatorName, Boolean isPublic) {}

    public record MaxHomesRow(String owner, int maxHomes) {}

    /** Raw balance text. */
    public record BalanceRow(String owner, String balanceRaw) {}

    /**
     * createdAt is kept as a raw long exactly as read.
     */
    public record NoteRow(long id, String playerUuid, String staffUuid, String note, long createdAt) {}

    /**
     * read tells whether the recipient had already opened the message.
     */
    public record MailRow(long id, String recipient, String sender, String senderName, String message, long sentAt, boolean read) {}

    public record PvpRow(String owner, boolean pvpEnabled) {}

    public record NameRow(String owner, String name, long lastSeen) {}
}
