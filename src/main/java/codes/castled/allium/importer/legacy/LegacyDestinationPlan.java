/*
 * Classifies every row of a legacy snapshot against a snapshot of the destination's state and
 * produces one immutable Record per row, without changing either side. build runs the per-domain
 * planners in a fixed order: homes, superseded homes, warps, logouts, balances, notes, mail, PvP
 * and names. All of them append to one shared output list, and the max-homes rows are then
 * filtered into the override list. Each planner follows the same ladder. It first marks a bad UUID
 * or value as BLOCKED and computes a payload hash from the normalized values. It then compares
 * that hash with the ledger entry left by an earlier import, giving REPLAYED on a match and
 * CONFLICT or SKIPPED otherwise. Only when there is no ledger entry does it look at the
 * destination's live state. sha256() fingerprints the finished plan so that two plans can be
 * compared.
 */
package codes.castled.allium.importer.legacy;

import codes.castled.allium.economy.EconomySettings;
import codes.castled.allium.economy.Money;
import codes.castled.allium.importer.OpeningBalances;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.travel.TravelNames;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Side-effect-free classification of every legacy row against the destination's current state.
 * Each row becomes exactly one {@link Record}.
 *
 * <p>An existing destination location is never overwritten: a home or warp that already exists
 * with a different point becomes {@link Status#CONFLICT}, and legacy rows that collide on the
 * same normalized name are {@link Status#BLOCKED}.
 */
public final class LegacyDestinationPlan {

    public static final String SOURCE = "legacy-allium";

    /** Horizontal coordinate bound; points beyond it count as outside the world. */
    static final double HORIZONTAL_LIMIT = 30_000_000.0D;

    /**
     * The kind of legacy row a Record describes. The constant order matters: sha256() sorts by
     * ordinal, so reordering the constants changes every plan hash.
     */
    public enum Domain {
        HOME, WARP, LOGOUT, BALANCE, NOTE, MAIL, PVP, NAME;

        /**
         * Locale.ROOT keeps the id stable whatever the JVM's default locale is, for example "home"
         * for HOME. Ledger keys and the plan hash text both start with this id.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * IMPORT means nothing matches yet. PRESENT means the destination already holds the same
     * value. REPLAYED means the ledger holds the same payload hash from an earlier import.
     * CONFLICT means a differing value is kept. BLOCKED means the row is invalid or cannot be
     * placed. SKIPPED means the row is deliberately left out.
     */
    public enum Status { IMPORT, PRESENT, REPLAYED, CONFLICT, BLOCKED, SKIPPED }

    /**
     * The destination's current state of an economy account. {@code imported} marks a balance
     * that was written by an earlier import.
     */
    public record ExistingAccount(long balanceMinor, long reservedMinor,
                                  @Nullable Long openingGrantMinor, boolean imported) {

        /**
         * Short form with no known grant and not imported, so replaceableOpening() is always false
         * for accounts built this way.
         */
        public ExistingAccount(long balanceMinor, long reservedMinor) {
            this(balanceMinor, reservedMinor, null, false);
        }

        /**
         * Whether the account still holds an opening grant that an import may replace: a grant
         * is known, the balance was not imported, and nothing is reserved.
         */
        public boolean replaceableOpening() {
            // Example: balance 500, reserved 0, grant 500, imported false gives true. Any reserved
            // amount, a null grant or imported true gives false.
            return openingGrantMinor != null && !imported && reservedMinor == 0;
        }

        public @Nullable Long openingGrantMinor() {
            return openingGrantMinor;
        }
    }

    /**
     * What planNotes would write for a note. actorName is "legacy:" plus the staff text, cut to 64
     * characters. reason is the trimmed note, cut to 256 characters. createdAt falls back to plan
     * time when the legacy time is not positive.
     */
    public record NotePayload(String actorName, String reason, long createdAt) {
    }

    /**
     * senderUuid is null when the legacy sender text is not a canonical UUID. unread is the
     * inverse of the legacy read flag, and sourceRef is the same string as the record key.
     */
    public record MailPayload(@Nullable UUID senderUuid, String senderName, String body,
                              boolean unread, long createdAt, String sourceRef) {
    }

    /**
     * key names the target in the destination: owner/name for homes, the normalized name for
     * warps, the owner UUID for logouts, balances, PvP and names, owner:id for notes, and the
     * source ref for mail. It is also the suffix of the ledger key. payloadHash is empty for
     * BLOCKED rows, superseded homes and empty notes or mail. seenAt is set only by planNames.
     */
    public record Record(Domain domain, String key, Status status, String reason, String payloadHash,
                         @Nullable UUID owner, @Nullable String name, @Nullable SavedLocation location,
                         String legacy, @Nullable Money money, @Nullable NotePayload note,
                         @Nullable MailPayload mail, @Nullable Boolean pvpEnabled, long seenAt) {

        /**
         * Location-only form, used by homes, warps, logouts and blocked rows. All value payloads
         * are null and seenAt is 0.
         */
        public Record(Domain domain, String key, Status status, String reason, String payloadHash,
                      @Nullable UUID owner, @Nullable String name,
                      @Nullable SavedLocation location, String legacy) {
            this(domain, key, status, reason, payloadHash, owner, name, location, legacy,
                    null, null, null, null, 0L);
        }

        /**
         * Form used for balance, note and mail rows. pvpEnabled stays null and seenAt stays 0.
         */
        public Record(Domain domain, String key, Status status, String reason, String payloadHash,
                      @Nullable UUID owner, @Nullable String name,
                      @Nullable SavedLocation location, String legacy, @Nullable Money money,
                      @Nullable NotePayload note, @Nullable MailPayload mail) {
            this(domain, key, status, reason, payloadHash, owner, name, location, legacy,
                    money, note, mail, null, 0L);
        }

        /**
         * Form used by planPvp. seenAt stays 0.
         */
        public Record(Domain domain, String key, Status status, String reason, String payloadHash,
                      @Nullable UUID owner, @Nullable String name,
                      @Nullable SavedLocation location, String legacy, @Nullable Money money,
                      @Nullable NotePayload note, @Nullable MailPayload mail,
                      @Nullable Boolean pvpEnabled) {
            this(domain, key, status, reason, payloadHash, owner, name, location, legacy,
                    money, note, mail, pvpEnabled, 0L);
        }
    }

    /**
     * A destination world. Its id and name are copied into every SavedLocation that locate builds.
     */
    public record ResolvedWorld(UUID id, String name) {
    }

    @FunctionalInterface
    public interface Worlds {
        /**
         * Maps a legacy world name to a destination world. An empty result makes the row BLOCKED,
         * and unresolved then reports the world as not loaded or mapped.
         */
        Optional<ResolvedWorld> resolve(String worldName);
    }

    /**
     * @param balances       current destination account state keyed by player
     * @param mailSourceRefs source refs of the mail the destination already holds
     * @param pvpPreferences current destination PvP preferences keyed by player
     * @param names          destination name cache at plan time
     */
    public record Destination(Map<UUID, Map<String, SavedLocation>> homes,
                              Map<String, SavedLocation> warps,
                              Map<UUID, SavedLocation> logouts,
                              Map<UUID, ExistingAccount> balances,
                              Set<String> noteFingerprints,
                              Set<String> mailSourceRefs,
                              Map<UUID, Boolean> pvpPreferences,
                              Map<String, String> ledger,
                              Map<UUID, String> names) {

        /**
         * Leaves PvP preferences and names empty. With this form, every valid PvP or name row that
         * has no ledger entry plans as IMPORT.
         */
        public Destination(Map<UUID, Map<String, SavedLocation>> homes,
                           Map<String, SavedLocation> warps,
                           Map<UUID, SavedLocation> logouts,
                           Map<UUID, ExistingAccount> balances,
                           Set<String> noteFingerprints,
                           Set<String> mailSourceRefs,
                           Map<String, String> ledger) {
            this(homes, warps, logouts, balances, noteFingerprints, mailSourceRefs, Map.of(), ledger, Map.of());
        }

        /**
         * Same as the short form but with PvP preferences supplied; the name cache stays empty.
         */
        public Destination(Map<UUID, Map<String, SavedLocation>> homes,
                           Map<String, SavedLocation> warps,
                           Map<UUID, SavedLocation> logouts,
                           Map<UUID, ExistingAccount> balances,
                           Set<String> noteFingerprints,
                           Set<String> mailSourceRefs,
                           Map<UUID, Boolean> pvpPreferences,
                           Map<String, String> ledger) {
            this(homes, warps, logouts, balances, noteFingerprints, mailSourceRefs, pvpPreferences, ledger, Map.of());
        }

        /**
         * Location-only form: balances, note fingerprints, mail refs, PvP and names are all empty,
         * so valid rows in those domains are decided by the ledger alone or become IMPORT.
         */
        public Destination(Map<UUID, Map<String, SavedLocation>> homes,
                           Map<String, SavedLocation> warps,
                           Map<UUID, SavedLocation> logouts,
                           Map<String, String> ledger) {
            this(homes, warps, logouts, Map.of(), Set.of(), Set.of(), Map.of(), ledger);
        }

        /**
         * Nothing is present and the ledger is empty. Every row that passes validation plans as
         * IMPORT, except balances planned without economy settings, which become BLOCKED.
         */
        public static Destination empty() {
            return new Destination(Map.of(), Map.of(), Map.of(), Map.of(), Set.of(), Set.of(), Map.of(), Map.of());
        }

        /**
         * Ledger map key: the domain id, a colon, then the record key. For example, a home keyed
         * "<uuid>/base" is looked up as "home:<uuid>/base".
         */
        static String ledgerKey(Domain domain, String key) {
            return domain.id() + ":" + key;
        }
    }

    /**
     * Matches only the 36-character 8-4-4-4-12 hex form, in either case. uuid() therefore returns
     * null for anything else instead of letting UUID.fromString throw.
     */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Both lists are copied in the constructor, so a built plan cannot change afterwards.
     */
    private final List<Record> records;
    private final List<LegacyAlliumSnapshot.MaxHomesRow> overrides;

    private LegacyDestinationPlan(List<Record> records,
                                  List<LegacyAlliumSnapshot.MaxHomesRow> overrides) {
        // List.copyOf gives unmodifiable lists and throws on a null element, so callers of
        // records() and overrides() cannot alter the plan.
        this.records = List.copyOf(records);
        this.overrides = List.copyOf(overrides);
    }

    public List<Record> records() {
        return records;
    }

    /**
     * The legacy max-homes rows that have a valid owner UUID and a limit of at least one.
     */
    public List<LegacyAlliumSnapshot.MaxHomesRow> overrides() {
        return overrides;
    }

    /**
     * Every status is pre-filled with 0, so callers can read any key without a null check, and
     * EnumMap iterates in declaration order. Example: two HOME IMPORT records and one HOME BLOCKED
     * record give IMPORT=2, BLOCKED=1 and 0 for the rest.
     */
    public Map<Status, Long> counts(Domain domain) {
        Map<Status, Long> out = new EnumMap<>(Status.class);
        for (Status status : Status.values()) {
            out.put(status, 0L);
        }
        for (Record record : records) {
            if (record.domain() == domain) {
                out.merge(record.status(), 1L, Long::sum);
            }
        }
        return out;
    }

    /** Hash over the records in a sorted order followed by the limit rows. */
    public String sha256() {
        // Sorting by domain ordinal, then key, then legacy text makes the hash independent of the
        // order in which the planners appended records. The sort is stable, so records that tie on
        // all three fields keep their append order.
        StringBuilder text = new StringBuilder();
        records.stream()
                .sorted(Comparator.comparing((Record r) -> r.domain().ordinal())
                        .thenComparing(Record::key)
                        .thenComparing(Record::legacy))
                .forEach(record -> text.append(record.domain().id()).append('|')
                        .append(record.key()).append('|')
                        .append(record.status()).append('|')
                        .append(record.payloadHash()).append('|')
                        .append(record.reason()).append('\n'));
        // Overrides are appended in snapshot order, unsorted, so reordering the legacy max-homes
        // rows changes the plan hash even when nothing else does.
        for (LegacyAlliumSnapshot.MaxHomesRow row : overrides) {
            text.append("limit|").append(row.owner()).append('|').append(row.maxHomes()).append('\n');
        }
        return sha256(text.toString());
    }

    public static LegacyDestinationPlan build(LegacyAlliumSnapshot snapshot, Worlds worlds,
                                              Destination destination) {
        // Uses the current clock for note and mail rows that lack a time, and passes null
        // settings. As a result, every balance row without a ledger entry becomes BLOCKED.
        return build(snapshot, worlds, destination, System.currentTimeMillis(), null);
    }

    /**
     * @param nowMillis         stamps note and mail rows that carry no time
     * @param balanceSettings   the destination's economy settings, or {@code null} when the
     *                          economy is unavailable -- in which case no balance becomes
     *                          IMPORT but every other domain is planned normally
     */
    public static LegacyDestinationPlan build(LegacyAlliumSnapshot snapshot, Worlds worlds,
                                              Destination destination, long nowMillis,
                                              @Nullable EconomySettings balanceSettings) {
        // One list is shared by all planners. The call order below is therefore the order of
        // records(), while sha256() re-sorts it.
        List<Record> out = new ArrayList<>();
        planHomes(snapshot, worlds, destination, out);
        // Rows that the snapshot already replaced with a newer row are kept as SKIPPED with an
        // empty hash. The key has the form owner/name#id, so it differs from the key of the
        // surviving home.
        for (LegacyAlliumSnapshot.SupersededHome home : snapshot.supersededHomes()) {
            out.add(new Record(Domain.HOME, home.owner() + "/" + home.name() + "#" + home.id(),
                    Status.SKIPPED, "superseded by newer row " + home.keptId(), "",
                    null, home.name(), null, "player_locations id " + home.id()));
        }
        planWarps(snapshot, worlds, destination, out);
        planLogouts(snapshot, worlds, destination, out);
        planBalances(snapshot, destination, balanceSettings, out);
        planNotes(snapshot, destination, nowMillis, out);
        planMail(snapshot, destination, nowMillis, out);
        planPvp(snapshot, destination, out);
        planNames(snapshot, destination, out);
        // Keeps only limit rows with a value of at least 1 and a canonical owner UUID. Any other
        // row is dropped without producing a Record.
        List<LegacyAlliumSnapshot.MaxHomesRow> limits = snapshot.maxHomes().stream()
                .filter(row -> row.maxHomes() >= 1 && uuid(row.owner()) != null)
                .toList();
        return new LegacyDestinationPlan(out, limits);
    }

    /**
     * Name-cache classification. A name the destination already knows is never replaced: a
     * matching one is PRESENT, a different one is SKIPPED.
     */
    private static void planNames(LegacyAlliumSnapshot snapshot, Destination destination,
                                  List<Record> out) {
        for (LegacyAlliumSnapshot.NameRow row : snapshot.names()) {
            String legacy = "player_data " + row.owner() + " (name " + row.name() + ")";
            UUID owner = uuid(row.owner());
            // A null name becomes empty, so trim() and the validity check never receive null.
            String name = row.name() == null ? "" : row.name().trim();
            if (owner == null) {
                out.add(blocked(Domain.NAME, String.valueOf(row.owner()), "invalid player UUID", null, null, legacy));
                continue;
            }
            String key = owner.toString();
            // Names the name cache does not accept are blocked row by row.
            if (!NameCache.isValidName(name)) {
                out.add(blocked(Domain.NAME, key, "not a Minecraft account name: " + name, owner, null, legacy));
                continue;
            }
            // The hash covers the owner and the trimmed name. A case-only change in the legacy
            // name therefore gives a new hash, and against an existing ledger entry it plans as
            // SKIPPED.
            String hash = sha256("name|" + key + "|" + name);
            String ledgered = destination.ledger().get(Destination.ledgerKey(Domain.NAME, key));
            Status status;
            String reason;
            // The ledger wins over the live cache. A different earlier import is SKIPPED rather
            // than CONFLICT, so the name already written stays as it is.
            if (ledgered != null) {
                status = ledgered.equals(hash) ? Status.REPLAYED : Status.SKIPPED;
                reason = status == Status.REPLAYED ? "already imported" : "a different name was imported earlier";
            } else {
                String existing = destination.names().get(owner);
                if (existing == null) {
                    status = Status.IMPORT;
                    reason = "";
                } else if (existing.equalsIgnoreCase(name)) {
                    status = Status.PRESENT;
                    reason = "already recorded";
                } else {
                    status = Status.SKIPPED;
                    reason = "this server knows a newer name (" + existing + ")";
                }
            }
            // Name records are the only ones that carry seenAt, taken from the legacy last-seen
            // value.
            out.add(new Record(Domain.NAME, key, status, reason, hash, owner, name, null, legacy,
                    null, null, null, null, row.lastSeen()));
        }
    }

    /**
     * PvP preference classification. Differing existing preference is CONFLICT; the importer never
     * overwrites player choice.
     */
    private static void planPvp(LegacyAlliumSnapshot snapshot, Destination destination,
                                List<Record> out) {
        for (LegacyAlliumSnapshot.PvpRow row : snapshot.pvpPreferences()) {
            String legacy = "player_data " + row.owner() + " (pvp_enabled=" + row.pvpEnabled() + ")";
            UUID owner = uuid(row.owner());
            if (owner == null) {
                out.add(blocked(Domain.PVP, String.valueOf(row.owner()), "invalid player UUID", null, null, legacy));
                continue;
            }
            String key = owner.toString();
            // The flag enters the hash as its text form, for example "pvp|<uuid>|true". Flipping
            // it after an import gives CONFLICT against the ledger.
            String hash = sha256("pvp|" + key + "|" + row.pvpEnabled());
            String ledgered = destination.ledger().get(Destination.ledgerKey(Domain.PVP, key));
            Status status;
            String reason;
            // As with balances, the ledger is checked before live preferences, so a player who
            // changed the setting after an import still sees the ledger outcome.
            if (ledgered != null) {
                status = ledgered.equals(hash) ? Status.REPLAYED : Status.CONFLICT;
                reason = status == Status.REPLAYED ? "already imported" : "imported earlier with different PvP state";
            } else {
                Boolean existing = destination.pvpPreferences().get(owner);
                if (existing == null) {
                    status = Status.IMPORT;
                    reason = "";
                } else if (existing == row.pvpEnabled()) {
                    status = Status.PRESENT;
                    reason = "matches existing PvP preference";
                } else {
                    status = Status.CONFLICT;
                    reason = "player already has different PvP preference; existing kept";
                }
            }
            out.add(new Record(Domain.PVP, key, status, reason, hash, owner,
                    null, null, legacy, null, null, null, row.pvpEnabled()));
        }
    }

    /**
     * Balance classification:
     *
     * <ul>
     *   <li>no account: IMPORT</li>
     *   <li>an account with reserved funds: CONFLICT</li>
     *   <li>an account holding only a replaceable opening grant: IMPORT, or PRESENT when the
     *       untouched grant already equals the legacy value</li>
     *   <li>the legacy value is already there: PRESENT</li>
     *   <li>any other balance the destination already has: CONFLICT, existing kept</li>
     * </ul>
     *
     * <p>A legacy value outside the configured bounds is BLOCKED.
     *
     * @param balanceSettings the destination's economy settings, or {@code null} when unavailable
     */
    private static void planBalances(LegacyAlliumSnapshot snapshot, Destination destination,
                                     @Nullable EconomySettings balanceSettings, List<Record> out) {
        for (LegacyAlliumSnapshot.BalanceRow row : snapshot.balances()) {
            String legacy = "player_balances " + row.owner() + " (" + row.balanceRaw() + ")";
            UUID owner = uuid(row.owner());
            if (owner == null) {
                out.add(blocked(Domain.BALANCE, String.valueOf(row.owner()), "invalid player UUID", null, null, legacy));
                continue;
            }
            Money parsed;
            try {
                // Either exception type from parsing becomes a BLOCKED row whose reason quotes the
                // raw text, and parsing of the other rows continues.
                parsed = Money.parse(row.balanceRaw(), true);
            } catch (IllegalArgumentException | ArithmeticException bad) {
                out.add(blocked(Domain.BALANCE, owner.toString(), "malformed balance: " + row.balanceRaw(), owner, null, legacy));
                continue;
            }
            // The bounds are inclusive: a value equal to the minimum or maximum passes. Without
            // settings this check is skipped, and the row falls through to the ledger or to
            // BLOCKED below.
            if (balanceSettings != null && (parsed.compareTo(balanceSettings.minimum()) < 0
                    || parsed.compareTo(balanceSettings.maximum()) > 0)) {
                out.add(blocked(Domain.BALANCE, owner.toString(),
                        "balance " + row.balanceRaw() + " outside configured bounds", owner, null, legacy));
                continue;
            }
            String key = owner.toString();
            // The hash uses the parsed minor-unit amount rather than the raw text, so two raw
            // spellings that parse to the same minor value replay as the same import.
            String hash = sha256("balance|" + key + "|" + parsed.minor());
            String ledgered = destination.ledger().get(Destination.ledgerKey(Domain.BALANCE, key));
            Status status;
            String reason;
            // The ledger is consulted before the settings check. An earlier import therefore still
            // reports REPLAYED or CONFLICT even when the economy is unavailable.
            if (ledgered != null) {
                status = ledgered.equals(hash) ? Status.REPLAYED : Status.CONFLICT;
                reason = status == Status.REPLAYED ? "already imported" : "imported earlier with different balance";
            } else if (balanceSettings == null) {
                status = Status.BLOCKED;
                reason = "Allium economy is unavailable";
            } else {
                ExistingAccount existing = destination.balances().get(owner);
                if (existing == null) {
                    status = Status.IMPORT;
                    reason = "";
                } else if (existing.reservedMinor() > 0) {
                    status = Status.CONFLICT;
                    reason = "account has active reservation holds";
                } else if (existing.replaceableOpening()) {
                    // An untouched opening grant that already equals the legacy value needs nothing.
                    long change = existing.balanceMinor() - existing.openingGrantMinor();
                    if (change == 0 && existing.balanceMinor() == parsed.minor()) {
                        status = Status.PRESENT;
                        reason = "matches the starting balance the account opened with";
                    } else {
                        status = Status.IMPORT;
                        reason = OpeningBalances.reason(
                                existing.openingGrantMinor(), change);
                    }
                } else if (existing.balanceMinor() == parsed.minor()) {
                    status = Status.PRESENT;
                    reason = "matches existing balance";
                } else {
                    status = Status.CONFLICT;
                    reason = "account already has different balance; existing kept";
                }
            }
            // The parsed amount is attached whatever the status, so callers can show the legacy
            // value next to a CONFLICT or REPLAYED outcome.
            out.add(new Record(Domain.BALANCE, key, status, reason, hash, owner,
                    null, null, legacy, parsed, null, null));
        }
    }

    /**
     * {@code player_notes} classification. A note matching an existing one is PRESENT; a note
     * imported earlier with a different payload is CONFLICT. Overlong text is clamped to 256
     * characters rather than blocked.
     */
    private static void planNotes(LegacyAlliumSnapshot snapshot, Destination destination,
                                  long nowMillis, List<Record> out) {
        for (LegacyAlliumSnapshot.NoteRow row : snapshot.staffNotes()) {
            String legacy = "player_notes id " + row.id();
            UUID owner = uuid(row.playerUuid());
            if (owner == null) {
                // With no valid UUID, the key is built from the raw player text and the legacy id,
                // and the owner stays null.
                out.add(blocked(Domain.NOTE, row.playerUuid() + ":" + row.id(), "invalid player UUID", null, null, legacy));
                continue;
            }
            String text = row.note() == null ? "" : row.note().trim();
            // Null or whitespace-only notes are SKIPPED with an empty hash, keyed by owner and
            // legacy id.
            if (text.isEmpty()) {
                out.add(new Record(Domain.NOTE, owner + ":" + row.id(), Status.SKIPPED,
                        "empty staff note", "", owner, null, null, legacy));
                continue;
            }
            // Clamping happens before hashing, so the hash, the fingerprint and the payload all
            // use the same 256-character text.
            if (text.length() > 256) {
                text = text.substring(0, 256);
            }
            // A missing or blank staff value becomes "legacy:staff". Otherwise the trimmed text
            // follows "legacy:", without checking that it is a UUID, and the whole actor is then
            // cut to 64 characters.
            String actor = "legacy:" + (row.staffUuid() == null || row.staffUuid().isBlank()
                    ? "staff" : row.staffUuid().trim());
            if (actor.length() > 64) {
                actor = actor.substring(0, 64);
            }
            // A zero or negative legacy time is replaced by nowMillis. The substituted time is
            // used in the fingerprint and in the stored payload, while the hash uses the legacy time.
            long createdAt = row.createdAt() > 0 ? row.createdAt() : nowMillis;
            String key = owner + ":" + row.id();
            String hash = sha256("note|" + key + "|" + actor + "|" + row.createdAt() + "|" + text);
            String ledgered = destination.ledger().get(Destination.ledgerKey(Domain.NOTE, key));
            Status status;
            String reason;
            if (ledgered != null) {
                status = ledgered.equals(hash) ? Status.REPLAYED : Status.CONFLICT;
                reason = status == Status.REPLAYED ? "already imported" : "imported earlier with different note";
            } else if (destination.noteFingerprints().contains(owner + "|" + createdAt + "|" + text)) {
                status = Status.PRESENT;
                reason = "matching note already present";
            } else {
                status = Status.IMPORT;
                reason = "";
            }
            out.add(new Record(Domain.NOTE, key, status, reason, hash, owner, null, null, legacy,
                    null, new NotePayload(actor, text, createdAt), null));
        }
    }

    /**
     * {@code mail_messages} classification. Each message gets a source ref built from the
     * recipient, the legacy id and the payload hash; a ref the destination already holds is
     * PRESENT. Only an empty body is SKIPPED.
     */
    private static void planMail(LegacyAlliumSnapshot snapshot, Destination destination,
                                 long nowMillis, List<Record> out) {
        for (LegacyAlliumSnapshot.MailRow row : snapshot.mailMessages()) {
            String legacy = "mail_messages id " + row.id();
            UUID owner = uuid(row.recipient());
            if (owner == null) {
                // With no valid recipient, the key is built from the raw recipient text and the
                // legacy id.
                out.add(blocked(Domain.MAIL, row.recipient() + ":" + row.id(), "invalid recipient UUID", null, null, legacy));
                continue;
            }
            String body = row.message() == null ? "" : row.message().trim();
            // Null or whitespace-only bodies are SKIPPED with an empty hash, and no source ref is
            // built for them.
            if (body.isEmpty()) {
                out.add(new Record(Domain.MAIL, owner + ":" + row.id(), Status.SKIPPED,
                        "empty mail body", "", owner, null, null, legacy));
                continue;
            }
            // A sender that is not a canonical UUID becomes null here, and the hash then contains
            // the text "null" in that position.
            UUID senderUuid = uuid(row.sender());
            // Fall back to a fixed sender name when none was stored.
            String senderName = row.senderName() != null && !row.senderName().isBlank()
                    ? row.senderName().trim() : "Legacy";
            // Cut to 32 characters after trimming or the fallback, so the hash and the payload
            // both see the shortened name.
            if (senderName.length() > 32) {
                senderName = senderName.substring(0, 32);
            }
            long createdAt = row.sentAt() > 0 ? row.sentAt() : nowMillis;
            // Every payload field enters the hash, including the read flag, with the legacy send
            // time in place of a substituted createdAt. Marking a legacy
            // message read therefore changes its hash, its source ref and its key.
            String hash = sha256("mail|" + owner + "|" + row.id() + "|" + senderUuid + "|"
                    + senderName + "|" + row.read() + "|" + row.sentAt() + "|" + body);
            // The ref takes the first 16 hex digits of the hash. Because the key equals the ref, a
            // changed payload usually yields a new key, and so IMPORT, rather than a ledger
            // CONFLICT under the old key.
            String sourceRef = "legacy-h2:" + owner + ":" + row.id() + ":" + hash.substring(0, 16);
            String key = sourceRef;
            String ledgered = destination.ledger().get(Destination.ledgerKey(Domain.MAIL, key));
            Status status;
            String reason;
            if (ledgered != null) {
                status = ledgered.equals(hash) ? Status.REPLAYED : Status.CONFLICT;
                reason = status == Status.REPLAYED ? "already imported" : "imported earlier with different mail";
            } else if (destination.mailSourceRefs().contains(sourceRef)) {
                status = Status.PRESENT;
                reason = "mail source_ref already present";
            } else {
                status = Status.IMPORT;
                reason = "";
            }
            out.add(new Record(Domain.MAIL, key, status, reason, hash, owner, null, null, legacy,
                    null, null, new MailPayload(senderUuid, senderName, body, !row.read(),
                            createdAt, sourceRef)));
        }
    }

    private static void planHomes(LegacyAlliumSnapshot snapshot, Worlds worlds,
                                  Destination destination, List<Record> out) {
        // Legacy home names are raw; Allium's rule is 1-32 of [A-Za-z0-9_-]. Normalize first,
        // then collect collisions *among legacy rows* before consulting the destination — two
        // legacy homes that both become "base" are reported, not decided by query order.
        Map<String, List<LegacyAlliumSnapshot.HomeRow>> byKey = new LinkedHashMap<>();
        // Copied so that sorting does not reorder the snapshot's own list.
        List<LegacyAlliumSnapshot.HomeRow> rows = new ArrayList<>(snapshot.homes());
        // Stable order by owner, name and id.
        rows.sort(Comparator.comparing(LegacyAlliumSnapshot.HomeRow::owner)
                .thenComparing(LegacyAlliumSnapshot.HomeRow::name)
                .thenComparingLong(LegacyAlliumSnapshot.HomeRow::id));
        // Counts accepted homes per owner for the cap. Rows that collide or fail validation never
        // reach the count.
        Map<UUID, Integer> perOwner = new LinkedHashMap<>();
        for (LegacyAlliumSnapshot.HomeRow row : rows) {
            String legacy = "player_locations id " + row.id() + " (" + row.owner() + " home '" + row.name() + "')";
            UUID owner = uuid(row.owner());
            if (owner == null) {
                // With no valid owner, the key uses the raw owner and raw name text.
                out.add(blocked(Domain.HOME, row.owner() + "/" + row.name(), "invalid owner UUID", null, row.name(), legacy));
                continue;
            }
            String name;
            try {
                name = TravelNames.normalize(row.name());
            } catch (IllegalArgumentException invalid) {
                // Names that cannot be normalized to Allium's rule are blocked.
                out.add(blocked(Domain.HOME, owner + "/" + row.name(),
                        "name does not fit Allium's rules (1-32 of A-Z a-z 0-9 _ -)", owner, row.name(), legacy));
                continue;
            }
            // Grouped by owner plus normalized name, which is the same key decide later uses for
            // the ledger. A group with more than one row is a collision.
            byKey.computeIfAbsent(owner + "/" + name, key -> new ArrayList<>()).add(row);
        }

        // LinkedHashMap keeps groups in the first-seen order of the sorted rows, so output order
        // is repeatable.
        for (var entry : byKey.entrySet()) {
            List<LegacyAlliumSnapshot.HomeRow> group = entry.getValue();
            LegacyAlliumSnapshot.HomeRow row = group.get(0);
            // Re-derived from the group's only or first row. Both calls already succeeded for this
            // row in the first pass, so owner is not null here.
            UUID owner = uuid(row.owner());
            String name = TravelNames.normalize(row.name());
            String legacy = "player_locations id " + row.id() + " (" + row.owner() + " home '" + row.name() + "')";
            // Every member of a collision is BLOCKED under the shared key, with a reason listing
            // the distinct raw names. None of them is compared with the destination.
            if (group.size() > 1) {
                for (LegacyAlliumSnapshot.HomeRow each : group) {
                    out.add(blocked(Domain.HOME, entry.getKey(),
                            "legacy names " + group.stream().map(h -> "'" + h.name() + "'").distinct().toList()
                                     + " all become '" + name + "'",
                            owner, each.name(), "player_locations id " + each.id()));
                }
                continue;
            }
            // merge returns the new count, so an owner's 1001st accepted home and every later one
            // is BLOCKED.
            int count = perOwner.merge(owner, 1, Integer::sum);
            if (count > 1_000) {
                out.add(blocked(Domain.HOME, entry.getKey(), "over the hard cap of 1000 homes", owner, name, legacy));
                continue;
            }
            // The cap is counted before the location is checked, so a home whose point cannot be
            // placed still uses up a cap slot.
            Optional<SavedLocation> location = locate(row.point(), worlds);
            if (location.isEmpty()) {
                out.add(blocked(Domain.HOME, entry.getKey(), unresolved(row.point()), owner, name, legacy));
                continue;
            }
            SavedLocation at = location.get();
            // The hash covers the domain, the key and every world and coordinate field, so moving
            // a home in any way changes it.
            String hash = payload("home", entry.getKey(), at);
            SavedLocation existing = destination.homes().getOrDefault(owner, Map.of()).get(name);
            // newerWins is false here, so a differing home already at this name is CONFLICT and
            // stays untouched.
            out.add(decide(Domain.HOME, entry.getKey(), hash, owner, name, at, legacy, existing, destination, false));
        }
    }

    private static void planWarps(LegacyAlliumSnapshot snapshot, Worlds worlds,
                                  Destination destination, List<Record> out) {
        // Warps are keyed by normalized name alone. Same-run collisions are reported before
        // consulting the destination — two legacy warps that both become "spawn" must not
        // silently keep whichever came first.
        Map<String, List<LegacyAlliumSnapshot.WarpRow>> byName = new LinkedHashMap<>();
        // Unlike homes, warps are not sorted, so rows keep snapshot order within a collision
        // group.
        for (LegacyAlliumSnapshot.WarpRow row : snapshot.warps()) {
            String legacy = "warps '" + row.name() + "'" + (row.creatorName() == null
                    ? "" : " by " + row.creatorName());
            String name;
            try {
                name = TravelNames.normalize(row.name());
            } catch (IllegalArgumentException invalid) {
                // A warp that fails normalization is blocked with no owner, and its key is the raw
                // name text.
                out.add(blocked(Domain.WARP, String.valueOf(row.name()),
                        "name does not fit Allium's rules (1-32 of A-Z a-z 0-9 _ -)",
                        null, row.name(), legacy));
                continue;
            }
            byName.computeIfAbsent(name, key -> new ArrayList<>()).add(row);
        }

        for (var entry : byName.entrySet()) {
            List<LegacyAlliumSnapshot.WarpRow> group = entry.getValue();
            // Unlike homes, the listed names are not de-duplicated, so two rows with the same raw
            // name both appear in the reason.
            if (group.size() > 1) {
                for (LegacyAlliumSnapshot.WarpRow each : group) {
                    out.add(blocked(Domain.WARP, entry.getKey(),
                            "legacy warps " + group.stream().map(w -> "'" + w.name() + "'").toList()
                                     + " all become '" + entry.getKey() + "'",
                            null, each.name(), "warps '" + each.name() + "'"));
                }
                continue;
            }
            LegacyAlliumSnapshot.WarpRow row = group.get(0);
            String legacy = "warps '" + row.name() + "'" + (row.creatorName() == null
                    ? "" : " by " + row.creatorName());
            Optional<SavedLocation> location = locate(row.point(), worlds);
            if (location.isEmpty()) {
                out.add(blocked(Domain.WARP, entry.getKey(), unresolved(row.point()),
                        null, entry.getKey(), legacy));
                continue;
            }
            String hash = payload("warp", entry.getKey(), location.get());
            // Warps have no owner. The existing warp is looked up by normalized name, and a
            // differing one is CONFLICT.
            out.add(decide(Domain.WARP, entry.getKey(), hash, null, entry.getKey(), location.get(),
                    legacy, destination.warps().get(entry.getKey()), destination, false));
        }
    }

    private static void planLogouts(LegacyAlliumSnapshot snapshot, Worlds worlds,
                                    Destination destination, List<Record> out) {
        // Rows are not grouped, so two logout rows for one owner each produce a record under the
        // same key.
        for (LegacyAlliumSnapshot.LogoutRow row : snapshot.logouts()) {
            String legacy = "player_locations id " + row.id() + " (LOGOUT)";
            UUID owner = uuid(row.owner());
            if (owner == null) {
                out.add(blocked(Domain.LOGOUT, String.valueOf(row.owner()), "invalid owner UUID", null, null, legacy));
                continue;
            }
            Optional<SavedLocation> location = locate(row.point(), worlds);
            if (location.isEmpty()) {
                out.add(blocked(Domain.LOGOUT, owner.toString(), unresolved(row.point()), owner, null, legacy));
                continue;
            }
            String hash = payload("logout", owner.toString(), location.get());
            // newerWins is true: a differing logout already in the destination is SKIPPED rather
            // than CONFLICT, and the destination's position is kept.
            out.add(decide(Domain.LOGOUT, owner.toString(), hash, owner, null, location.get(),
                    legacy, destination.logouts().get(owner), destination, true));
        }
    }

    /**
     * Shared last step for locations. The ledger is checked first: a matching hash is REPLAYED and
     * any other hash is CONFLICT. Next comes the existing location: if equal it is PRESENT,
     * otherwise SKIPPED when newerWins or CONFLICT when not. Anything else is IMPORT.
     */
    private static Record decide(Domain domain, String key, String hash, UUID owner, String name,
                                 SavedLocation at, String legacy, SavedLocation existing,
                                 Destination destination, boolean newerWins) {
        String ledgered = destination.ledger().get(Destination.ledgerKey(domain, key));
        if (ledgered != null) {
            return ledgered.equals(hash)
                    ? new Record(domain, key, Status.REPLAYED, "already imported",
                    hash, owner, name, at, legacy)
                    : new Record(domain, key, Status.CONFLICT, "imported earlier with different data",
                    hash, owner, name, at, legacy);
        }
        if (existing != null) {
            // Compared with SavedLocation.equals against the location just built from the legacy
            // point.
            if (existing.equals(at)) {
                return new Record(domain, key, Status.PRESENT, "already there with the same location",
                        hash, owner, name, at, legacy);
            }
            if (newerWins) {
                return new Record(domain, key, Status.SKIPPED,
                        "this server saved a newer logout position", hash, owner, name, at, legacy);
            }
            return new Record(domain, key, Status.CONFLICT,
                    "a different " + domain.id() + " with this name exists; it is kept",
                    hash, owner, name, at, legacy);
        }
        return new Record(domain, key, Status.IMPORT, "", hash, owner, name, at, legacy);
    }

    /**
     * BLOCKED records never carry a location or a payload hash, so they add an empty hash field to
     * the plan text in sha256().
     */
    private static Record blocked(Domain domain, String key, String reason, UUID owner,
                                  String name, String legacy) {
        return new Record(domain, key, Status.BLOCKED, reason, "", owner, name, null, legacy);
    }

    private static Optional<SavedLocation> locate(LegacyAlliumSnapshot.Point p, Worlds worlds) {
        // Rejects a missing world, any non-finite coordinate or angle, and x or z beyond
        // 30,000,000 in either direction. y is checked only for finiteness. Example: x =
        // 30000000.5 is rejected, while y = 1e9 passes.
        if (p.world() == null || !Double.isFinite(p.x()) || !Double.isFinite(p.y())
                || !Double.isFinite(p.z()) || !Float.isFinite(p.yaw()) || !Float.isFinite(p.pitch())
                || Math.abs(p.x()) > HORIZONTAL_LIMIT || Math.abs(p.z()) > HORIZONTAL_LIMIT) {
            return Optional.empty();
        }
        // The resolver is asked only after the checks pass. An unknown world gives empty, and the
        // caller records a BLOCKED row.
        return worlds.resolve(p.world())
                .map(world -> new SavedLocation(world.id(), world.name(),
                        p.x(), p.y(), p.z(), p.yaw(), p.pitch()));
    }

    private static String unresolved(LegacyAlliumSnapshot.Point p) {
        // Repeats locate's checks in the same order to explain an empty result. If the two drift
        // apart, a rejected point could be reported as an unloaded world.
        if (p.world() == null) {
            return "no world";
        }
        if (!Double.isFinite(p.x()) || !Double.isFinite(p.y()) || !Double.isFinite(p.z())
                || !Float.isFinite(p.yaw()) || !Float.isFinite(p.pitch())
                || Math.abs(p.x()) > HORIZONTAL_LIMIT || Math.abs(p.z()) > HORIZONTAL_LIMIT) {
            return "coordinates outside the world";
        }
        return "world '" + p.world() + "' is not loaded or mapped";
    }

    static UUID uuid(String text) {
        // Returns null instead of throwing. Upper-case input is accepted, and UUID.toString prints
        // lower case, so keys built from the result are lower case.
        return text != null && UUID_TEXT.matcher(text).matches() ? UUID.fromString(text) : null;
    }

    static String payload(String domain, String key, SavedLocation at) {
        // Fields are joined with '|' in a fixed order. Changing the order or format changes every
        // location hash and turns earlier ledger entries into CONFLICTs.
        return sha256(domain + '|' + key + '|' + at.worldId() + '|' + at.worldName() + '|'
                + at.x() + '|' + at.y() + '|' + at.z() + '|' + at.yaw() + '|' + at.pitch());
    }

    static String sha256(String text) {
        try {
            // Returns the SHA-256 of the UTF-8 bytes as 64 lower-case hex characters;
            // HexFormat.of() formats in lower case.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this branch only wraps the
            // checked exception.
            throw new IllegalStateException(impossible);
        }
    }
}
