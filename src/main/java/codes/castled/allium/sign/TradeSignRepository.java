/*
 * Stores player-shop trade signs as rows in one SQL table. Each row holds the sign's location, its
 * pay and give offers, and two counters, stock and earned escrow. migrate must run first so that
 * the table exists. Apart from create and delete, every mutation runs a read-then-write
 * transaction with auto-commit switched off, then restored afterwards. Every counter change
 * increments the version column, and collectEarned and deleteAndReclaim write only when the
 * version they read is unchanged, so a delta landing between their read and their write makes them
 * return empty instead of acting on stale counts.
 */
package codes.castled.allium.sign;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Player-shop sign state: one row per registered trade sign. Each mutating method runs in its own
 * transaction; collecting and reclaiming are additionally guarded by the {@code version} column.
 */
public final class TradeSignRepository {
    /**
     * Passed to SchemaMigrator together with MIGRATIONS.
     */
    public static final String COMPONENT = "trade_signs";
    public static final String TABLE = "allium_trade_signs";

    /**
     * sign_id is the primary key, so create fails on a duplicate id. UUIDs are stored as
     * 36-character text, and the counters, version and updated_at are BIGINT to match the long
     * fields of the record.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
        + "sign_id CHAR(36) NOT NULL PRIMARY KEY, "
        + "owner_uuid CHAR(36) NOT NULL, "
        + "owner_name VARCHAR(32) NOT NULL, "
        + "world_name VARCHAR(64) NOT NULL, "
        + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
        + "side VARCHAR(8) NOT NULL, "
        + "pay_kind VARCHAR(8) NOT NULL, pay_item VARCHAR(128) NOT NULL, pay_amount BIGINT NOT NULL, "
        + "give_kind VARCHAR(8) NOT NULL, give_item VARCHAR(128) NOT NULL, give_amount BIGINT NOT NULL, "
        + "stock_amount BIGINT NOT NULL, earned_amount BIGINT NOT NULL, "
        + "version BIGINT NOT NULL, updated_at BIGINT NOT NULL)";

    /**
     * Index on owner_uuid for lookups by owner; no method of this class queries by owner.
     */
    private static final String INDEX_OWNER = "CREATE INDEX IF NOT EXISTS idx_allium_trade_signs_owner ON " + TABLE + " (owner_uuid)";

    /**
     * Row image in column order. load fills every field, while create writes all of them except
     * version and updatedAt, which the insert sets itself.
     */
    public record TradeSignRecord(
        UUID signId, UUID ownerUuid, String ownerName, String worldName, int x, int y, int z,
        String side,
        TradeSignSpec.Kind payKind, String payItem, long payAmount,
        TradeSignSpec.Kind giveKind, String giveItem, long giveAmount,
        long stockAmount, long earnedAmount,
        long version, long updatedAt
    ) {
        /**
         * Rebuilds the offer values from the flattened columns.
         */
        public TradeSignSpec.Offer payOffer() { return new TradeSignSpec.Offer(payKind, payItem, payAmount); }
        public TradeSignSpec.Offer giveOffer() { return new TradeSignSpec.Offer(giveKind, giveItem, giveAmount); }
    }

    /**
     * collected is the amount drained by this call, zero when nothing was drained; after is the
     * row as read inside the same transaction.
     */
    public record CollectResult(long collected, TradeSignRecord after) {}

    /**
     * Counters and full row as they stood just before the delete.
     */
    public record ReclaimResult(long stockAmount, long earnedAmount, TradeSignRecord snapshot) {}

    /**
     * The only migration is version 1. Both statements use IF NOT EXISTS, so running them against
     * an existing table does not fail.
     */
    public static final List<Migration> MIGRATIONS = List.of(
        Migration.of(1, "create allium_trade_signs",
            List.of(CREATE, INDEX_OWNER),
            List.of(CREATE, INDEX_OWNER))
    );

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Supplies the updated_at value written by every mutation, and is also handed to
     * SchemaMigrator.
     */
    private final LongSupplier clock;

    public TradeSignRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Returns whatever SchemaMigrator.migrate returns; must finish before any other method touches
     * the table.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
    }

    /** Insert a freshly registered trade sign (version 1, counters as given). */
    public void create(TradeSignRecord r) throws SQLException {
        try (var c = connections.connection();
             var s = c.prepareStatement("INSERT INTO " + TABLE + " (sign_id, owner_uuid, owner_name, world_name, x, y, z, side, "
                 + "pay_kind, pay_item, pay_amount, give_kind, give_item, give_amount, stock_amount, earned_amount, "
                 + "version, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)")) {
            s.setString(1, r.signId().toString());
            s.setString(2, r.ownerUuid().toString());
            s.setString(3, r.ownerName());
            s.setString(4, r.worldName());
            s.setInt(5, r.x()); s.setInt(6, r.y()); s.setInt(7, r.z());
            s.setString(8, r.side());
            s.setString(9, r.payKind().name());
            s.setString(10, r.payItem());
            s.setLong(11, r.payAmount());
            s.setString(12, r.giveKind().name());
            s.setString(13, r.giveItem());
            s.setLong(14, r.giveAmount());
            s.setLong(15, r.stockAmount());
            s.setLong(16, r.earnedAmount());
            // version is a literal 1 in the SQL and updated_at comes from the clock, so
            // r.version() and r.updatedAt() are ignored.
            s.setLong(17, clock.getAsLong());
            s.executeUpdate();
        }
    }

    public Optional<TradeSignRecord> load(UUID signId) throws SQLException {
        try (var c = connections.connection()) {
            return load(c, signId);
        }
    }

    /**
     * Takes the caller's connection, so a read inside an open transaction sees that transaction's
     * own uncommitted writes. Columns are read by position in the order of the SELECT list, and
     * kinds are mapped back with Kind.fromCode from the names that create stores.
     */
    private Optional<TradeSignRecord> load(Connection c, UUID signId) throws SQLException {
        try (var s = c.prepareStatement("SELECT sign_id, owner_uuid, owner_name, world_name, x, y, z, side, "
            + "pay_kind, pay_item, pay_amount, give_kind, give_item, give_amount, stock_amount, earned_amount, "
            + "version, updated_at FROM " + TABLE + " WHERE sign_id = ?")) {
            s.setString(1, signId.toString());
            try (var r = s.executeQuery()) {
                // No row for the id gives empty rather than an error.
                if (!r.next()) return Optional.empty();
                return Optional.of(new TradeSignRecord(UUID.fromString(r.getString(1)),
                    UUID.fromString(r.getString(2)), r.getString(3), r.getString(4),
                    r.getInt(5), r.getInt(6), r.getInt(7), r.getString(8),
                    TradeSignSpec.Kind.fromCode(r.getString(9)), r.getString(10), r.getLong(11),
                    TradeSignSpec.Kind.fromCode(r.getString(12)), r.getString(13), r.getLong(14),
                    r.getLong(15), r.getLong(16), r.getLong(17), r.getLong(18)));
            }
        }
    }

    /**
     * Apply signed counter deltas in one transaction. Returns the refreshed record, or empty when
     * the sign is missing or a delta would drive a counter negative.
     */
    public Optional<TradeSignRecord> applyDelta(UUID signId, long stockDelta, long earnedDelta) throws SQLException {
        try (var c = connections.connection()) {
            // Saved so that the finally block can hand the connection back in the mode it arrived
            // in.
            boolean autoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // The bounds checks sit in the WHERE clause, so the test and the write happen in
                // one statement. Example: with stock 10 and stockDelta -15, 10 + -15 = -5, no row
                // matches and nothing changes; with -4 the stock becomes 6 and version rises by
                // one.
                try (var s = c.prepareStatement("UPDATE " + TABLE + " SET stock_amount = stock_amount + ?, "
                    + "earned_amount = earned_amount + ?, version = version + 1, updated_at = ? "
                    + "WHERE sign_id = ? AND stock_amount + ? >= 0 AND earned_amount + ? >= 0")) {
                    s.setLong(1, stockDelta);
                    s.setLong(2, earnedDelta);
                    s.setLong(3, clock.getAsLong());
                    s.setString(4, signId.toString());
                    s.setLong(5, stockDelta);
                    s.setLong(6, earnedDelta);
                    // Zero rows means either a missing sign or a counter that would go negative;
                    // the caller cannot tell which.
                    if (s.executeUpdate() == 0) {
                        c.rollback();
                        return Optional.empty();
                    }
                }
                // Reading on the same connection before commit returns exactly the row this update
                // produced.
                Optional<TradeSignRecord> after = load(c, signId);
                c.commit();
                return after;
            } catch (SQLException | RuntimeException e) {
                // Any failure undoes the partial work before the exception propagates.
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Drain up to {@code max} of a sign's earned escrow (owner collecting from their own sign),
     * guarded by the row version. Returns the drained amount with the refreshed record, or empty
     * when the sign is missing or the row changed concurrently.
     */
    public Optional<CollectResult> collectEarned(UUID signId, long max) throws SQLException {
        // A non-positive max drains nothing: the row is read without a transaction and wrapped
        // with collected 0, and a missing sign still gives empty.
        if (max <= 0) return load(signId).map(r -> new CollectResult(0, r));
        try (var c = connections.connection()) {
            boolean autoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // Read first, CAS second — the drain amount is min(max, current earned).
                Optional<TradeSignRecord> current = load(c, signId);
                if (current.isEmpty()) {
                    c.rollback();
                    return Optional.empty();
                }
                TradeSignRecord record = current.get();
                // Example: earned 300 with max 100 drains 100; earned 40 with max 100 drains 40.
                long drained = Math.min(record.earnedAmount(), max);
                // Earned is already zero or less, so nothing is written and the version stays
                // unchanged.
                if (drained <= 0) {
                    c.commit();
                    return Optional.of(new CollectResult(0, record));
                }
                // version = ? makes this a compare-and-set: if an applyDelta or another collect
                // bumped the version after the read, no row matches. The earned_amount check
                // repeats the bound that the read already showed.
                try (var s = c.prepareStatement("UPDATE " + TABLE + " SET earned_amount = earned_amount - ?, "
                    + "version = version + 1, updated_at = ? WHERE sign_id = ? AND version = ? AND earned_amount >= ?")) {
                    s.setLong(1, drained);
                    s.setLong(2, clock.getAsLong());
                    s.setString(3, signId.toString());
                    s.setLong(4, record.version());
                    s.setLong(5, drained);
                    // A lost race or a deleted row rolls back and reports empty, the same result
                    // as a missing sign.
                    if (s.executeUpdate() == 0) {
                        c.rollback();
                        return Optional.empty();
                    }
                }
                // The update has just succeeded in this transaction, so a missing row is
                // unexpected here; the SQLException is caught below, rolled back and rethrown.
                TradeSignRecord after = load(c, signId).orElseThrow(() -> new SQLException("trade sign vanished"));
                c.commit();
                return Optional.of(new CollectResult(drained, after));
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Unregister a trade sign, guarded by the row version, and report the stock and earnings it
     * held. Returns empty when the sign is missing or the row changed concurrently.
     */
    public Optional<ReclaimResult> deleteAndReclaim(UUID signId) throws SQLException {
        try (var c = connections.connection()) {
            boolean autoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // The counts reported in the result come from this read, so it must match the row
                // that gets deleted.
                Optional<TradeSignRecord> current = load(c, signId);
                if (current.isEmpty()) {
                    c.rollback();
                    return Optional.empty();
                }
                TradeSignRecord record = current.get();
                // Deleting only while the version still matches ensures the reported stock and
                // earnings belong to the row actually removed; a concurrent delta makes this
                // statement match nothing.
                try (var s = c.prepareStatement("DELETE FROM " + TABLE + " WHERE sign_id = ? AND version = ?")) {
                    s.setString(1, signId.toString());
                    s.setLong(2, record.version());
                    if (s.executeUpdate() == 0) {
                        c.rollback();
                        return Optional.empty();
                    }
                }
                c.commit();
                // The counts come from the read taken before the delete; after commit the row is
                // gone.
                return Optional.of(new ReclaimResult(record.stockAmount(), record.earnedAmount(), record));
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(autoCommit);
            }
        }
    }

    /** Unregister a trade sign unconditionally. */
    public boolean delete(UUID signId) throws SQLException {
        // Runs with no version check and no explicit transaction, so any stock or earnings the row
        // held are dropped without being reported. Returns false when no row had that id.
        try (var c = connections.connection();
             var s = c.prepareStatement("DELETE FROM " + TABLE + " WHERE sign_id = ?")) {
            s.setString(1, signId.toString());
            return s.executeUpdate() > 0;
        }
    }
}
