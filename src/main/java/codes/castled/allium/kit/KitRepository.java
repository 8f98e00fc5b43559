/*
 * Stores kit claims in SQL across four tables: per-player lock rows, usage history, in-flight
 * deliveries and claim receipts. A claim takes two steps: beginClaim checks one-time and cooldown
 * rules under the player lock and inserts a delivery row, then either finishClaim turns that row
 * into usage plus a receipt, or releaseClaim drops it without recording usage. Writes go through
 * transaction, which retries on deadlock and busy errors, while reads use a single auto-commit
 * connection. The overloads that take a Connection let a caller run these steps inside its own
 * transaction. migrate must have run before any other call so the tables exist.
 */
package codes.castled.allium.kit;

import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Durable kit usage, transient delivery, and claim-confirmation store. */
public final class KitRepository {

    /**
     * Component key handed to SchemaMigrator together with migrations(), so this schema is
     * versioned on its own.
     */
    public static final String COMPONENT = "kits";

    /**
     * CREATED when importUsage inserted or raised a row, PRESENT when the stored row already
     * matches exactly, and NEWER when the stored row already covers the imported values.
     */
    public enum ImportOutcome { CREATED, PRESENT, NEWER }

    /**
     * Result of beginClaim; only Claiming carries a delivery to hand to the player, and the other
     * cases are refusals.
     */
    public sealed interface BeginOutcome {
        record Claiming(KitDeliveryRecord delivery) implements BeginOutcome {}
        record AlreadyClaiming() implements BeginOutcome {}
        record OneTimeClaimed() implements BeginOutcome {}
        /**
         * Always positive: beginClaim builds it as ready minus now, and only when now is before
         * ready.
         */
        record OnCooldown(long remainingMillis) implements BeginOutcome {}
        record CostRefused() implements BeginOutcome {}
    }

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Handed only to SchemaMigrator; the claim methods take their times as explicit arguments.
     */
    private final LongSupplier clock;

    public KitRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    static List<Migration> migrations() {
        return List.of(Migration.of(1, "kit usage, in-flight deliveries and durable claim receipts",
                v1(SqlDialect.SQLITE), v1(SqlDialect.MYSQL)));
    }

    /**
     * MySQL gets InnoDB, for the row locks and rollback that transaction relies on, and MEDIUMTEXT
     * for the item payload; SQLite uses plain TEXT.
     */
    private static List<String> v1(SqlDialect dialect) {
        String tail = dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : "";
        String text = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        return List.of(
                "CREATE TABLE IF NOT EXISTS allium_kit_locks ("
                        + "player_uuid CHAR(36) NOT NULL PRIMARY KEY, version BIGINT NOT NULL)" + tail,
                "CREATE TABLE IF NOT EXISTS allium_kit_usages ("
                        + "player_uuid CHAR(36) NOT NULL, kit_name VARCHAR(32) NOT NULL, "
                        + "last_claimed_at BIGINT NOT NULL, claim_count BIGINT NOT NULL, "
                        + "one_time_claimed BOOLEAN NOT NULL, PRIMARY KEY (player_uuid, kit_name))" + tail,
                "CREATE TABLE IF NOT EXISTS allium_kit_deliveries ("
                        + "id CHAR(36) NOT NULL PRIMARY KEY, player_uuid CHAR(36) NOT NULL, "
                        + "kit_name VARCHAR(32) NOT NULL, claim_token CHAR(36) NOT NULL, "
                        + "claim_owner VARCHAR(64) NOT NULL, items_payload " + text + " NOT NULL, "
                        + "item_count INT NOT NULL, cooldown_millis BIGINT NOT NULL, "
                        + "one_time BOOLEAN NOT NULL, bypass_cooldown BOOLEAN NOT NULL, "
                        + "created_at BIGINT NOT NULL)" + tail,
                "CREATE INDEX allium_kit_deliveries_by_player ON allium_kit_deliveries (player_uuid, claim_owner)",
                "CREATE TABLE IF NOT EXISTS allium_kit_claim_receipts ("
                        + "token CHAR(36) NOT NULL PRIMARY KEY, delivery_id CHAR(36) NOT NULL, "
                        + "player_uuid CHAR(36) NOT NULL, kit_name VARCHAR(32) NOT NULL, "
                        + "delivered_at BIGINT NOT NULL)" + tail);
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /**
     * Delegates to EconomyReservations with the KIT kind, using the same connection source and
     * dialect.
     */
    public boolean paid(UUID kit) throws SQLException {
        return EconomyReservations.paid(connections, dialect, EconomyReservations.Kind.KIT, kit);
    }

    @FunctionalInterface
    private interface Work<T> { T run(Connection connection) throws SQLException; }

    /**
     * Makes up to six attempts, each on a fresh connection with auto-commit off; a retryable
     * SQLException rolls back and sleeps 5 ms plus a random amount below 20 × (attempt + 1) ms, so
     * the third attempt (attempt 2) waits 5 to 65 ms. Non-retryable SQL errors and runtime
     * exceptions roll back and propagate at once. After the sixth failure, or on interrupt, the
     * last retryable failure is thrown.
     */
    private <T> T transaction(Work<T> work) throws SQLException {
        SQLException last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection c = connections.connection()) {
                boolean auto = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (SQLException e) {
                    c.rollback();
                    if (!retryable(e)) throw e;
                    last = e;
                } catch (RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    // Restores the caller-visible auto-commit mode whether the work committed or
                    // rolled back.
                    c.setAutoCommit(auto);
                }
            }
            // No sleep after the final attempt.
            if (attempt == 5) break;
            try {
                Thread.sleep(5L + (long)(Math.random() * 20 * (attempt + 1)));
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops retrying.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw last;
    }

    /**
     * Walks the cause chain, accepting SQLSTATE 40001 (serialization failure), MySQL error codes
     * 1213 (deadlock) and 1205 (lock wait timeout), or an SQLite busy message.
     */
    static boolean retryable(SQLException failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof SQLException sql
                    && ("40001".equals(sql.getSQLState()) || sql.getErrorCode() == 1213
                    || sql.getErrorCode() == 1205
                    || (sql.getMessage() != null && sql.getMessage().contains("SQLITE_BUSY")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * One auto-commit connection with no retry, used for reads.
     */
    private <T> T plain(Work<T> work) throws SQLException {
        try (Connection c = connections.connection()) {
            return work.run(c);
        }
    }

    /** Serialises work on one player's rows by writing that player's lock row. */
    private void lockPlayer(Connection c, UUID player) throws SQLException {
        String id = player.toString();
        update(c, dialect == SqlDialect.MYSQL
                ? "INSERT IGNORE INTO allium_kit_locks (player_uuid, version) VALUES (?, 0)"
                : "INSERT OR IGNORE INTO allium_kit_locks (player_uuid, version) VALUES (?, 0)", id);
        update(c, "UPDATE allium_kit_locks SET version = version + 1 WHERE player_uuid = ?", id);
    }

    /** Atomically authorises and durably records one claim attempt. */
    public BeginOutcome beginClaim(KitDeliveryRecord delivery, long now) throws SQLException {
        Objects.requireNonNull(delivery, "delivery");
        // The whole check-and-insert runs in one retried transaction, so a refusal leaves no rows
        // behind.
        return transaction(connection -> beginClaim(connection, delivery, now));
    }

    public BeginOutcome beginClaim(Connection connection, KitDeliveryRecord delivery, long now)
            throws SQLException {
        // The lock is taken before any read, so two servers cannot both pass the checks below and
        // insert two deliveries.
        lockPlayer(connection, delivery.playerUuid());
        Optional<KitDeliveryRecord> existing = findDelivery(connection, delivery.id());
        // A repeat with the same delivery id returns the stored row rather than the argument,
        // which makes a retried begin idempotent.
        if (existing.isPresent()) return new BeginOutcome.Claiming(existing.get());
        // Any other in-flight delivery for this player, for any kit, blocks the claim, so a player
        // has at most one delivery open at a time.
        if (count(connection, "SELECT COUNT(*) FROM allium_kit_deliveries WHERE player_uuid = ?",
                delivery.playerUuid().toString()) > 0) return new BeginOutcome.AlreadyClaiming();

        Optional<KitUsageRecord> usage = findUsage(connection, delivery.playerUuid(), delivery.kitName());
        if (usage.isPresent()) {
            KitUsageRecord used = usage.get();
            // A one-time kit is refused if the sticky flag is set or if the kit was ever claimed
            // at all, even through earlier non-one-time claims.
            if (delivery.oneTime() && (used.oneTimeClaimed() || used.claimCount() > 0)) {
                return new BeginOutcome.OneTimeClaimed();
            }
            // For example, lastClaimedAt 1000, cooldown 500 and now 1200 give ready 1500 and
            // OnCooldown(300); at now 1500 the claim proceeds. A lastClaimedAt of 0 counts as
            // never claimed.
            if (!delivery.bypassCooldown() && delivery.cooldownMillis() > 0 && used.lastClaimedAt() > 0) {
                long ready = used.lastClaimedAt() + delivery.cooldownMillis();
                if (now < ready) return new BeginOutcome.OnCooldown(ready - now);
            }
        }

        // Usage is not touched here; only finishClaim counts the claim, so a released delivery
        // costs no cooldown.
        update(connection, "INSERT INTO allium_kit_deliveries (id, player_uuid, kit_name, claim_token, "
                        + "claim_owner, items_payload, item_count, cooldown_millis, one_time, bypass_cooldown, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                delivery.id().toString(), delivery.playerUuid().toString(), delivery.kitName(),
                delivery.claimToken().toString(), delivery.claimOwner(), delivery.itemsPayload(),
                delivery.itemCount(), delivery.cooldownMillis(), delivery.oneTime(),
                delivery.bypassCooldown(), delivery.createdAt());
        return new BeginOutcome.Claiming(delivery);
    }

    /** Commits exactly once and returns idempotent success for an acknowledged delivery. */
    public boolean finishClaim(UUID deliveryId, UUID token, String owner, long deliveredAt)
            throws SQLException {
        Objects.requireNonNull(deliveryId, "deliveryId");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(owner, "ownerServer");
        return transaction(connection -> finishClaim(connection, deliveryId, token, owner, deliveredAt));
    }

    public boolean finishClaim(Connection connection, UUID deliveryId, UUID token, String owner,
                               long deliveredAt) throws SQLException {
        // An existing receipt means this delivery already committed, so a repeated finish returns
        // true without counting the claim twice.
        if (count(connection, "SELECT COUNT(*) FROM allium_kit_claim_receipts WHERE token = ? AND delivery_id = ?",
                token.toString(), deliveryId.toString()) > 0) return true;
        Optional<KitDeliveryRecord> delivery = findDelivery(connection, deliveryId);
        // Token and owner must both match the stored delivery. This read happens before the lock,
        // so the DELETE below checks the same values again under the lock.
        if (delivery.isEmpty() || !delivery.get().claimToken().equals(token)
                || !delivery.get().claimOwner().equals(owner)) return false;

        KitDeliveryRecord value = delivery.get();
        lockPlayer(connection, value.playerUuid());
        // A count other than 1 means a concurrent release or finish removed the row between the
        // read and the lock.
        if (update(connection, "DELETE FROM allium_kit_deliveries WHERE id = ? AND claim_token = ? "
                        + "AND claim_owner = ?", deliveryId.toString(), token.toString(), owner) != 1) {
            return false;
        }
        Optional<KitUsageRecord> existing = findUsage(connection, value.playerUuid(), value.kitName());
        // The recorded time is never earlier than the delivery's creation: deliveredAt 900 with
        // createdAt 1000 records 1000.
        long committedAt = Math.max(deliveredAt, value.createdAt());
        if (existing.isEmpty()) {
            update(connection, "INSERT INTO allium_kit_usages (player_uuid, kit_name, last_claimed_at, "
                            + "claim_count, one_time_claimed) VALUES (?, ?, ?, 1, ?)",
                    value.playerUuid().toString(), value.kitName(), committedAt, value.oneTime());
        } else {
            KitUsageRecord used = existing.get();
            // last_claimed_at never moves backward and the one-time flag is never cleared.
            long lastClaimedAt = Math.max(used.lastClaimedAt(), committedAt);
            boolean oneTime = used.oneTimeClaimed() || value.oneTime();
            update(connection, "UPDATE allium_kit_usages SET last_claimed_at = ?, claim_count = claim_count + 1, "
                            + "one_time_claimed = ? WHERE player_uuid = ? AND kit_name = ?",
                    lastClaimedAt, oneTime, value.playerUuid().toString(), value.kitName());
        }
        // The receipt is written in the same transaction as the delete and the usage change, so
        // claimAcknowledged sees all of them or none.
        update(connection, "INSERT INTO allium_kit_claim_receipts (token, delivery_id, player_uuid, "
                        + "kit_name, delivered_at) VALUES (?, ?, ?, ?, ?)",
                token.toString(), deliveryId.toString(), value.playerUuid().toString(), value.kitName(),
                committedAt);
        return true;
    }

    /** Drops an in-flight delivery owned by this token and server without recording usage. */
    public boolean releaseClaim(UUID deliveryId, UUID token, String owner) throws SQLException {
        Objects.requireNonNull(deliveryId, "deliveryId");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(owner, "ownerServer");
        return transaction(connection -> releaseClaim(connection, deliveryId, token, owner));
    }

    public boolean releaseClaim(Connection connection, UUID deliveryId, UUID token, String owner)
            throws SQLException {
        // Uses the same ownership check as finishClaim; false when the delivery is gone (finished
        // or released) or belongs to another token or owner. No usage or receipt is written.
        Optional<KitDeliveryRecord> delivery = findDelivery(connection, deliveryId);
        if (delivery.isEmpty() || !delivery.get().claimToken().equals(token)
                || !delivery.get().claimOwner().equals(owner)) return false;
        lockPlayer(connection, delivery.get().playerUuid());
        return update(connection, "DELETE FROM allium_kit_deliveries WHERE id = ? AND claim_token = ? "
                + "AND claim_owner = ?", deliveryId.toString(), token.toString(), owner) == 1;
    }

    /**
     * True only once finishClaim has committed for this exact token and delivery pair, so a caller
     * can learn whether a finish with an unknown result went through.
     */
    public boolean claimAcknowledged(UUID deliveryId, UUID token) throws SQLException {
        return plain(c -> count(c, "SELECT COUNT(*) FROM allium_kit_claim_receipts "
                + "WHERE token = ? AND delivery_id = ?", token.toString(), deliveryId.toString()) > 0);
    }

    public List<KitDeliveryRecord> claimingFor(UUID player, String owner) throws SQLException {
        // Oldest first, with id breaking ties between deliveries created in the same millisecond.
        return plain(c -> queryDeliveries(c, "SELECT * FROM allium_kit_deliveries "
                + "WHERE player_uuid = ? AND claim_owner = ? ORDER BY created_at, id",
                player.toString(), owner));
    }

    public Optional<KitDeliveryRecord> findDelivery(UUID id) throws SQLException {
        return plain(c -> findDelivery(c, id));
    }

    public Optional<KitUsageRecord> usage(UUID player, String kitName) throws SQLException {
        // The name is validated before any connection is opened.
        String name = KitNames.validate(kitName);
        return plain(c -> findUsage(c, player, name));
    }

    /**
     * Deleting the row clears both cooldown and one-time state. Returns true only if a row
     * existed, and it leaves deliveries and receipts as they are. The player lock keeps it from
     * interleaving with finishClaim.
     */
    public boolean resetUsage(UUID player, String kitName) throws SQLException {
        Objects.requireNonNull(player, "playerUuid");
        String name = KitNames.validate(kitName);
        return transaction(connection -> {
            lockPlayer(connection, player);
            return update(connection, "DELETE FROM allium_kit_usages WHERE player_uuid = ? AND kit_name = ?",
                    player.toString(), name) > 0;
        });
    }

    /** The player's used kits keyed by name, ordered by name. */
    public Map<String, KitUsageRecord> usages(UUID player) throws SQLException {
        return plain(connection -> {
            Map<String, KitUsageRecord> by = new LinkedHashMap<>();
            try (PreparedStatement rows = connection.prepareStatement(
                    "SELECT * FROM allium_kit_usages WHERE player_uuid = ? ORDER BY kit_name")) {
                rows.setString(1, player.toString());
                try (ResultSet result = rows.executeQuery()) {
                    while (result.next()) {
                        KitUsageRecord record = readUsage(result);
                        by.put(record.kitName(), record);
                    }
                }
            }
            // Returns an unmodifiable view that keeps the name ordering.
            return Collections.unmodifiableMap(by);
        });
    }

    /**
     * id is the primary key, so at most one row matches.
     */
    private static Optional<KitDeliveryRecord> findDelivery(Connection c, UUID id) throws SQLException {
        return queryDeliveries(c, "SELECT * FROM allium_kit_deliveries WHERE id = ?", id.toString())
                .stream().findFirst();
    }

    private static List<KitDeliveryRecord> queryDeliveries(Connection c, String sql, Object... args)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                List<KitDeliveryRecord> out = new ArrayList<>();
                while (rs.next()) {
                    // UUID.fromString throws IllegalArgumentException if a stored id column is
                    // malformed.
                    out.add(new KitDeliveryRecord(UUID.fromString(rs.getString("id")),
                            UUID.fromString(rs.getString("player_uuid")), rs.getString("kit_name"),
                            UUID.fromString(rs.getString("claim_token")), rs.getString("claim_owner"),
                            rs.getString("items_payload"), rs.getInt("item_count"),
                            rs.getLong("cooldown_millis"), rs.getBoolean("one_time"),
                            rs.getBoolean("bypass_cooldown"), rs.getLong("created_at")));
                }
                return out;
            }
        }
    }

    private static Optional<KitUsageRecord> findUsage(Connection c, UUID player, String kitName)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM allium_kit_usages "
                + "WHERE player_uuid = ? AND kit_name = ?")) {
            ps.setString(1, player.toString());
            ps.setString(2, kitName);
            try (ResultSet rs = ps.executeQuery()) {
                // The (player_uuid, kit_name) primary key allows at most one row, so only the
                // first is read.
                if (!rs.next()) return Optional.empty();
                return Optional.of(readUsage(rs));
            }
        }
    }

    /** Every player's usage in one read, keyed by player UUID and kit name. */
    public Map<String, KitUsageRecord> loadAllUsages() throws SQLException {
        // Keys look like "<player uuid>:<kit name>". The read takes no locks, so it is a single
        // auto-commit snapshot.
        Map<String, KitUsageRecord> usages = new LinkedHashMap<>();
        try (Connection c = connections.connection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM allium_kit_usages");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                KitUsageRecord record = readUsage(rs);
                usages.put(record.playerUuid() + ":" + record.kitName(), record);
            }
        }
        return Map.copyOf(usages);
    }

    /** Newest completion wins per player and kit; one-time state is never cleared. */
    public ImportOutcome importUsage(Connection c, UUID player, String kitName, long lastClaimedAt,
                                     boolean oneTimeClaimed) throws SQLException {
        Objects.requireNonNull(c, "connection");
        Objects.requireNonNull(player, "playerUuid");
        Objects.requireNonNull(kitName, "kitName");
        Optional<KitUsageRecord> existing = findUsage(c, player, kitName);
        if (existing.isEmpty()) {
            update(c, "INSERT INTO allium_kit_usages (player_uuid, kit_name, last_claimed_at, "
                            + "claim_count, one_time_claimed) VALUES (?, ?, ?, 1, ?)",
                    player.toString(), kitName, lastClaimedAt, oneTimeClaimed);
            return ImportOutcome.CREATED;
        }

        KitUsageRecord used = existing.get();
        if (used.lastClaimedAt() == lastClaimedAt && used.oneTimeClaimed() == oneTimeClaimed) {
            return ImportOutcome.PRESENT;
        }
        // The stored row wins when its time is at least as new and the import would not add a
        // one-time flag the row lacks.
        if (used.lastClaimedAt() >= lastClaimedAt && (!oneTimeClaimed || used.oneTimeClaimed())) {
            return ImportOutcome.NEWER;
        }
        long newer = Math.max(used.lastClaimedAt(), lastClaimedAt);
        boolean oneTime = used.oneTimeClaimed() || oneTimeClaimed;
        update(c, "UPDATE allium_kit_usages SET last_claimed_at = ?, one_time_claimed = ? "
                        + "WHERE player_uuid = ? AND kit_name = ?",
                newer, oneTime, player.toString(), kitName);
        return ImportOutcome.CREATED;
    }

    /**
     * The record constructor re-validates kit_name, so a stored name that fails KitNames.validate
     * throws here.
     */
    private static KitUsageRecord readUsage(ResultSet rs) throws SQLException {
        return new KitUsageRecord(UUID.fromString(rs.getString("player_uuid")), rs.getString("kit_name"),
                rs.getLong("last_claimed_at"), rs.getLong("claim_count"),
                rs.getBoolean("one_time_claimed"));
    }

    /**
     * Returns the affected row count, which finishClaim and releaseClaim compare with 1.
     */
    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            return ps.executeUpdate();
        }
    }

    /**
     * Expects a query that always yields one row, such as COUNT(*).
     */
    private static long count(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Parameters are 1-based. Boolean, Long and Integer keep their SQL types, and anything else,
     * UUID strings included, is bound as String.valueOf(value).
     */
    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value instanceof Boolean b) ps.setBoolean(i + 1, b);
            else if (value instanceof Long n) ps.setLong(i + 1, n);
            else if (value instanceof Integer n) ps.setInt(i + 1, n);
            else ps.setString(i + 1, String.valueOf(value));
        }
    }
}
