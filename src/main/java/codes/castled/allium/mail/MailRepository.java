/*
 * Stores mail in SQL tables and moves each mail through the states PENDING, READY and CLAIMING,
 * with separate tables for a send log, mailbox lock rows, activation records and claim receipts.
 * Sending locks the lock rows of both parties in sorted UUID order, enforces the mailbox size and
 * sender rate limits, and stores the mail under the lowest free number in the recipient's mailbox.
 * Public methods run either in a retrying transaction or on a plain connection, and all SQL goes
 * through the query, update and count helpers, which bind parameters by type. The overloads that
 * take a Connection let a caller fold send, activate and cancelPending into a transaction it
 * already holds. migrate must have built the schema before any other call.
 */
package codes.castled.allium.mail;

import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Mail queries. Sending runs in a transaction that first bumps the mailbox lock rows of the
 * parties involved; lock rows are created on first use and never removed.
 */
public final class MailRepository {

    /**
     * Passed to SchemaMigrator together with migrations(), so migration versions are tracked under
     * this name.
     */
    public static final String COMPONENT = "mail";

    /**
     * send only ever returns SAVED, MAILBOX_FULL or RATE_LIMITED; SAVED is also returned when a
     * mail with the same id already exists.
     */
    public enum SendResult { SAVED, MAILBOX_FULL, RATE_LIMITED, COST_REFUSED }

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Only handed to SchemaMigrator; send judges its limits by the mail's own creation time
     * instead.
     */
    private final LongSupplier clock;

    /**
     * Shared by both dialects in version four; being unique on (recipient, box_number), it makes
     * two mails in one mailbox unable to share a number, which is why send picks the number only
     * after locking the recipient's row.
     */
    private static final String NUMBER_INDEX =
            "CREATE UNIQUE INDEX allium_mail_number ON allium_mail (recipient, box_number)";

    public MailRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Per-mailbox mail numbers. Existing rows are backfilled in (created_at, id) order and a
     * unique index is added next to the column. The SQLite backfill counts rather than ranks.
     */
    static List<Migration> migrations() {
        // The same statements serve both dialects; activations are keyed by mail id, while
        // receipts are keyed by claim token and carry the mail id.
        List<String> acknowledgementTables = List.of(
                "CREATE TABLE IF NOT EXISTS allium_mail_activations"
                        + " (id CHAR(36) NOT NULL PRIMARY KEY)",
                "CREATE TABLE IF NOT EXISTS allium_mail_claim_receipts"
                        + " (token CHAR(36) NOT NULL PRIMARY KEY,"
                        + " mail CHAR(36) NOT NULL)");

        // Version three numbers mail per recipient and kind.
        String backfill = "UPDATE allium_mail SET box_number = (SELECT COUNT(*) FROM allium_mail m2"
                + " WHERE m2.recipient = allium_mail.recipient AND m2.kind = allium_mail.kind"
                + " AND (m2.created_at < allium_mail.created_at OR (m2.created_at = allium_mail.created_at"
                + " AND m2.id <= allium_mail.id)))";
        // Created after the backfill, so existing rows already hold distinct numbers; the count
        // includes the row itself, so rows of one recipient and kind created at 100, 100 and 200
        // with ids a < b < c get 1, 2 and 3.
        String boxIndex = "CREATE UNIQUE INDEX allium_mail_box_number ON allium_mail (recipient, kind, box_number)";

        // Version four numbers mail per recipient only; the old index is dropped and replaced.
        String boxBackfill = "UPDATE allium_mail SET box_number = (SELECT COUNT(*) FROM allium_mail m2"
                + " WHERE m2.recipient = allium_mail.recipient"
                + " AND (m2.created_at < allium_mail.created_at OR (m2.created_at = allium_mail.created_at"
                + " AND m2.id <= allium_mail.id)))";

        // Each version passes the SQLite statements first and the MySQL statements second, as
        // version one's v1 calls show; the MySQL ROW_NUMBER updates order by created_at, id and so
        // give the same numbers as the SQLite counts.
        return List.of(
                Migration.of(1, "mail, send log and mailbox locks",
                        v1(SqlDialect.SQLITE), v1(SqlDialect.MYSQL)),
                Migration.of(2, "durable activation and claim acknowledgements",
                        acknowledgementTables, acknowledgementTables),
                Migration.of(3, "per-mailbox mail numbers",
                        List.of("ALTER TABLE allium_mail ADD COLUMN box_number INT NULL",
                                backfill, boxIndex),
                        List.of("ALTER TABLE allium_mail ADD COLUMN box_number INT NULL",
                                "UPDATE allium_mail m JOIN (SELECT id, "
                                        + "ROW_NUMBER() OVER (PARTITION BY recipient, kind "
                                        + "ORDER BY created_at, id) AS n FROM allium_mail) r "
                                        + "ON r.id = m.id SET m.box_number = r.n",
                                boxIndex)),
                Migration.of(4, "one mail number sequence per mailbox",
                        List.of("DROP INDEX IF EXISTS allium_mail_box_number",
                                boxBackfill,
                                NUMBER_INDEX),
                        List.of("DROP INDEX allium_mail_box_number ON allium_mail",
                                "UPDATE allium_mail m JOIN (SELECT id, ROW_NUMBER() OVER"
                                        + " (PARTITION BY recipient ORDER BY created_at, id) AS n"
                                        + " FROM allium_mail) r ON r.id = m.id SET m.box_number = r.n",
                                NUMBER_INDEX)));
    }

    /**
     * The only difference between dialects is the items column type, MEDIUMTEXT on MySQL and TEXT
     * otherwise.
     */
    private static List<String> v1(SqlDialect dialect) {
        String texts = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
            return List.of(
                "CREATE TABLE IF NOT EXISTS allium_mail (" +
                    "id CHAR(36) NOT NULL PRIMARY KEY, recipient CHAR(36) NOT NULL, " +
                    "sender CHAR(36) NULL, sender_name VARCHAR(32) NOT NULL, " +
                    "kind VARCHAR(8) NOT NULL, body TEXT NULL, items " + texts + " NULL, " +
                    "item_count INT NOT NULL, state VARCHAR(12) NOT NULL, claim_token CHAR(36) NULL," +
                    " claim_owner VARCHAR(64) NULL, claim_started BIGINT NULL, " +
                    "origin VARCHAR(64) NOT NULL, unread BOOLEAN NOT NULL, " +
                    "created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, source VARCHAR(32) NOT NULL," +
                    " source_ref VARCHAR(191) NULL, version BIGINT NOT NULL)",
                // Listing an inbox filters on the recipient; sending history on the sender.
                "CREATE INDEX allium_mail_by_recipient ON allium_mail (recipient, state, created_at)",
                "CREATE INDEX allium_mail_by_sender ON allium_mail (sender, state)",
                "CREATE UNIQUE INDEX allium_mail_import ON allium_mail (source, source_ref)",
                "CREATE TABLE IF NOT EXISTS allium_mail_sends (id CHAR(36) NOT NULL PRIMARY KEY," +
                    " sender CHAR(36) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE INDEX allium_mail_sends_by_sender ON allium_mail_sends (sender, created_at)",
                // One lock row per mailbox.
                "CREATE TABLE IF NOT EXISTS allium_mail_boxes (uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                    "version BIGINT NOT NULL)");
    }

    /**
     * Hands this class's migration list to SchemaMigrator under COMPONENT and returns its result.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /**
     * Delegates to EconomyReservations with the MAIL kind, using the mail id as the reservation
     * key.
     */
    public boolean paid(UUID mailId) throws SQLException {
        return EconomyReservations.paid(connections, dialect, EconomyReservations.Kind.MAIL, mailId);
    }

    /**
     * Runs work in up to six attempts, each on a fresh connection with autocommit off, committing
     * on success. Any SQLException or RuntimeException rolls back; runtime failures and
     * non-retryable SQL failures are rethrown at once. Because a retried work body runs again from
     * the start, it has to be safe to repeat after a rollback.
     */
    private <T> T transaction(Work<T> work) throws SQLException {
        SQLException last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection connection = connections.connection()) {
                boolean previous = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (SQLException failure) {
                    connection.rollback();
                    if (!retryable(failure)) {
                        throw failure;
                    }
                    last = failure;
                } catch (RuntimeException failure) {
                    connection.rollback();
                    throw failure;
                } finally {
                    // Restores the connection's original autocommit mode before try-with-resources
                    // closes it, on success and on failure alike.
                    connection.setAutoCommit(previous);
                }
            }
            // Skips the sleep after the sixth attempt and throws the last retryable failure.
            if (attempt == 5) {
                break;
            }
            try {
                // Backoff grows with the attempt: after the first failure it waits 5 to 25 ms,
                // after the fifth 5 to 105 ms.
                Thread.sleep(5L + (long) (Math.random() * 20.0 * (attempt + 1)));
            } catch (InterruptedException exception) {
                // Keeps the interrupt flag set and stops retrying, so the last retryable failure
                // is thrown.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw last;
    }

    /**
     * Walks the whole cause chain and treats SQLSTATE 40001, error codes 1213 and 1205, or a
     * message containing SQLITE_BUSY as worth retrying.
     */
    static boolean retryable(SQLException failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql
                    && ("40001".equals(sql.getSQLState()) || sql.getErrorCode() == 1213
                    || sql.getErrorCode() == 1205
                    || sql.getMessage() != null && sql.getMessage().contains("SQLITE_BUSY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses one connection without touching autocommit, so each statement commits according to the
     * connection's own mode.
     */
    private <T> T plain(Work<T> work) throws SQLException {
        try (Connection connection = connections.connection()) {
            return work.run(connection);
        }
    }

    /** Sends in a transaction of its own. */
    public SendResult send(MailRecord mail, MailLimits limits, boolean bypassLimits) throws SQLException {
        long now = mail.createdAt();
        // The whole lock, check and insert sequence runs in one transaction and is retried as a
        // unit.
        return transaction(connection -> send(connection, mail, limits, bypassLimits));
    }

    /** Stores mail inside an open transaction after locking both parties' rows in UUID order. */
    public SendResult send(Connection connection, MailRecord mail, MailLimits limits, boolean bypassLimits)
            throws SQLException {
        // Limits are measured against the mail's creation time, not the repository clock.
        long now = mail.createdAt();
        // Both parties, always in the same order, so two sends can not take the locks in
        // opposite order.
        TreeSet<String> parties = new TreeSet<>();
        // The sorted set also drops the sender when it equals the recipient, so a self-send locks
        // its row only once.
        parties.add(mail.recipient().toString());
        if (mail.sender() != null) {
            parties.add(mail.sender().toString());
        }
        // Locking comes before every read, so the counts and freeNumber below see mailboxes that
        // no concurrent send can change.
        for (String party : parties) {
            lockBox(connection, party);
        }

        // An existing id returns SAVED without checking limits or inserting again, which makes a
        // repeated send of the same mail harmless.
        if (count(connection, "SELECT COUNT(*) FROM allium_mail WHERE id = ?", mail.id().toString()) > 0) {
            return SendResult.SAVED;
        }
        if (!bypassLimits) {
            // Counts every kind and state, PENDING included, and skips only expired rows;
            // expires_at 0 never expires. With mailboxSize 50 and 50 live rows the result is
            // MAILBOX_FULL.
            if (count(connection,
                    "SELECT COUNT(*) FROM allium_mail WHERE recipient = ? AND (expires_at = 0 OR expires_at > ?)",
                    mail.recipient().toString(), now) >= limits.mailboxSize()) {
                return SendResult.MAILBOX_FULL;
            }
            if (mail.sender() != null) {
                // The window is open at its start: with windowMillis 60000 and now 100000, sends
                // at created_at above 40000 count, and 5 of them against sendsPerWindow 5 gives
                // RATE_LIMITED.
                long recent = count(connection,
                        "SELECT COUNT(*) FROM allium_mail_sends WHERE sender = ? AND created_at > ?",
                        mail.sender().toString(), now - limits.windowMillis());
                if (recent >= limits.sendsPerWindow()) {
                    return SendResult.RATE_LIMITED;
                }
            }
        }
        // The number is picked while the recipient's lock row is held, so the unique index will
        // not see two sends claim the same number.
        insert(connection, mail, freeNumber(connection, mail.recipient()));
        // The send log row reuses the mail id, which is how cancelPending finds and removes it.
        if (mail.sender() != null) {
            update(connection, "INSERT INTO allium_mail_sends (id, sender, created_at) VALUES (?, ?, ?)",
                    mail.id().toString(), mail.sender().toString(), now);
        }
        return SendResult.SAVED;
    }

    /**
     * Creates the mailbox's lock row if missing and bumps its version, so concurrent sends to
     * the same mailbox are serialized by the row update.
     */
    private void lockBox(Connection connection, String uuid) throws SQLException {
        // Adds the lock row only if it is missing. The update that follows then writes the row
        // even when it already existed, so the row stays locked until the caller's transaction
        // ends.
        String insert = dialect == SqlDialect.MYSQL
                ? "INSERT IGNORE INTO allium_mail_boxes (uuid, version) VALUES (?, 0)"
                : "INSERT OR IGNORE INTO allium_mail_boxes (uuid, version) VALUES (?, 0)";
        update(connection, insert, uuid);
        // Locking comes only from this write, so it holds only while the caller's transaction
        // stays open.
        update(connection, "UPDATE allium_mail_boxes SET version = version + 1 WHERE uuid = ?", uuid);
    }

    /** The lowest mail number not yet used in the recipient's mailbox. */
    private static int freeNumber(Connection connection, UUID recipient) throws SQLException {
        // Scans the taken numbers in ascending order, moves up on each match and stops at the
        // first gap. Taken 1, 2, 4 gives 1, then 2, then 3, and 4 is past 3, so the result is 3.
        // An empty mailbox gives 1, a repeated 2 is passed over, and expired or pending rows still
        // hold their numbers.
        int number = 1;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT box_number FROM allium_mail WHERE recipient = ? AND box_number IS NOT NULL"
                        + " ORDER BY box_number")) {
            statement.setString(1, recipient.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    int taken = rows.getInt(1);
                    if (taken > number) {
                        break;
                    }
                    if (taken == number) {
                        number++;
                    }
                }
            }
        }
        return number;
    }

    /**
     * A new mail starts with empty claim columns and version 1; the setter order must follow the
     * column list, with box_number bound last.
     */
    private void insert(Connection connection, MailRecord mail, int boxNumber) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO allium_mail (id, recipient, sender, sender_name, kind, body, items, " +
                    "item_count, state, claim_token, claim_owner, claim_started, origin, unread, " +
                    "created_at, expires_at, source, source_ref, version, box_number) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL, ?, ?, ?, ?, ?, ?, 1, ?)")) {
            int index = 1;
            statement.setString(index++, mail.id().toString());
            statement.setString(index++, mail.recipient().toString());
            setNullable(statement, index++, mail.sender() == null ? null : mail.sender().toString());
            statement.setString(index++, mail.senderName());
            statement.setString(index++, mail.kind().name());
            setNullable(statement, index++, mail.body());
            setNullable(statement, index++, mail.items());
            statement.setInt(index++, mail.itemCount());
            statement.setString(index++, mail.state().name());
            statement.setString(index++, mail.origin());
            statement.setBoolean(index++, mail.unread());
            statement.setLong(index++, mail.createdAt());
            statement.setLong(index++, mail.expiresAt());
            statement.setString(index++, mail.source());
            setNullable(statement, index++, mail.sourceRef());
            // The last placeholder, so the index is not advanced.
            statement.setInt(index, boxNumber);
            statement.executeUpdate();
        }
    }

    /** PENDING -> READY. Idempotent for one mail. */
    public boolean activate(UUID mailId) throws SQLException {
        return transaction(connection -> activate(connection, mailId));
    }

    /**
     * The activation record is checked first, so a repeated call after success returns true even
     * though the mail is no longer PENDING. A missing mail or one in another state returns false
     * and leaves no record.
     */
    public boolean activate(Connection connection, UUID mailId) throws SQLException {
        if (count(connection, "SELECT COUNT(*) FROM allium_mail_activations WHERE id = ?",
                mailId.toString()) > 0) {
            return true;
        }
        if (update(connection, "UPDATE allium_mail SET state = 'READY', version = version + 1 " +
                "WHERE id = ? AND state = 'PENDING'", mailId.toString()) != 1) {
            return false;
        }
        update(connection, "INSERT INTO allium_mail_activations (id) VALUES (?)", mailId.toString());
        return true;
    }

    /** Withdraws an unpaid mail. A READY one is left for ordinary deletion. */
    public boolean cancelPending(UUID mailId) throws SQLException {
        return transaction(connection -> cancelPending(connection, mailId));
    }

    /** A withdrawn mail is not part of a send limit. */
    public boolean cancelPending(Connection connection, UUID mailId) throws SQLException {
        // Only a PENDING mail is removed, so an activated mail returns false. Deleting the send
        // log row under the same id stops the withdrawn send from counting toward the rate limit.
        int removed = update(connection, "DELETE FROM allium_mail WHERE id = ? AND state = 'PENDING'",
                mailId.toString());
        if (removed == 1) {
            update(connection, "DELETE FROM allium_mail_sends WHERE id = ?", mailId.toString());
        }
        return removed == 1;
    }

    /**
     * Returns the mail in any state, PENDING and expired included.
     */
    public Optional<MailRecord> find(UUID mailId) throws SQLException {
        return plain(connection -> query(connection, "SELECT * FROM allium_mail WHERE id = ?",
                mailId.toString())).stream().findFirst();
    }

    /**
     * Hides PENDING and expired mail and orders by mailbox number, with creation time and id as
     * tie-breakers.
     */
    public List<MailRecord> mailbox(UUID recipient, long now) throws SQLException {
        return plain(connection -> query(connection,
                "SELECT * FROM allium_mail WHERE recipient = ? AND state <> 'PENDING' " +
                    "AND (expires_at = 0 OR expires_at > ?) ORDER BY box_number, created_at, id",
                recipient.toString(), now));
    }

    /**
     * Uses the same visibility filter as mailbox, limited to unread rows.
     */
    public int unread(UUID recipient, long now) throws SQLException {
        return plain(connection -> (int) count(connection,
                "SELECT COUNT(*) FROM allium_mail WHERE recipient = ? AND state <> 'PENDING' " +
                    "AND unread = ? AND (expires_at = 0 OR expires_at > ?)", recipient.toString(), true, now));
    }

    /**
     * No expiry filter, so expired pending mail is listed too.
     */
    public List<MailRecord> pendingFrom(UUID sender, String origin) throws SQLException {
        return plain(connection -> query(connection,
                "SELECT * FROM allium_mail WHERE sender = ? AND state = 'PENDING' AND origin = ?",
                sender.toString(), origin));
    }

    /** The recipient's mail currently being claimed by the given origin. */
    public List<MailRecord> claimingFor(UUID recipient, String origin) throws SQLException {
        // Only mail whose claim_owner matches is returned, whether or not it has expired.
        return plain(connection -> query(connection,
                "SELECT * FROM allium_mail WHERE recipient = ? AND state = 'CLAIMING' AND claim_owner = ?",
                recipient.toString(), origin));
    }

    /** READY -> CLAIMING for a gift, holding the token until the claim is finished or released. */
    public boolean beginClaim(UUID mailId, UUID recipient, UUID token, String origin, long now)
            throws SQLException {
        // A single conditional update, so of two concurrent calls only one changes the row and the
        // other sees CLAIMING and gets false. Text mail, mail of another recipient and mail not
        // READY are all refused.
        return plain(connection -> update(connection, "UPDATE allium_mail SET state = 'CLAIMING'," +
                " claim_token = ?, claim_owner = ?, claim_started = ?, version = version + 1" +
                " WHERE id = ? AND recipient = ? AND kind = 'GIFT' AND state = 'READY'",
                token.toString(), origin, now, mailId.toString(), recipient.toString()) == 1);
    }

    /**
     * Resolves a claim with the token. {@code items} null deletes the mail; otherwise the
     * remaining items are stored and the mail is READY again. A receipt makes a repeated
     * call with the same token return true.
     */
    public boolean finishClaim(UUID mailId, UUID token, @Nullable String items, int itemCount)
            throws SQLException {
        // The receipt check comes first, and the receipt is written in the same transaction as the
        // change, so the delete or update and its receipt either both commit or neither does.
        return transaction(connection -> {
            if (count(connection,
                    "SELECT COUNT(*) FROM allium_mail_claim_receipts WHERE token = ? AND mail = ?",
                    token.toString(), mailId.toString()) > 0) {
                return true;
            }
            // The token must match the stored claim_token and the mail must still be CLAIMING; the
            // update also clears the claim columns.
            int changed = items == null
                    ? update(connection, "DELETE FROM allium_mail WHERE id = ?"
                            + " AND state = 'CLAIMING' AND claim_token = ?", mailId.toString(), token.toString())
                    : update(connection, "UPDATE allium_mail SET state = 'READY', items = ?," +
                    " item_count = ?, claim_token = NULL, claim_owner = NULL, claim_started = NULL," +
                    " version = version + 1 WHERE id = ? AND state = 'CLAIMING' AND claim_token = ?",
                    items, itemCount, mailId.toString(), token.toString());
            // A wrong token, a released claim or a missing mail returns false and writes no
            // receipt.
            if (changed != 1) {
                return false;
            }
            update(connection, "INSERT INTO allium_mail_claim_receipts (token, mail) VALUES (?, ?)",
                    token.toString(), mailId.toString());
            return true;
        });
    }

    /**
     * Reads only the receipt table, so it reports true just for claims finished through
     * finishClaim.
     */
    public boolean claimAcknowledged(UUID mailId, UUID token) throws SQLException {
        return plain(connection -> count(connection,
                "SELECT COUNT(*) FROM allium_mail_claim_receipts WHERE token = ? AND mail = ?",
                token.toString(), mailId.toString()) > 0);
    }

    /** CLAIMING -> READY. */
    public boolean releaseClaim(UUID mailId, UUID token) throws SQLException {
        // Keeps the stored items and writes no receipt, so a later finishClaim with the same token
        // finds no CLAIMING row and returns false.
        return plain(connection -> update(connection, "UPDATE allium_mail SET state = 'READY'," +
                " claim_token = NULL, claim_owner = NULL, claim_started = NULL, version = version + 1" +
                " WHERE id = ? AND state = 'CLAIMING' AND claim_token = ?",
                mailId.toString(), token.toString()) == 1);
    }

    /**
     * An empty collection returns 0 without opening a connection. Only ids owned by the recipient
     * and still unread count, so an id listed twice is counted once because the second update
     * finds it already read.
     */
    public int markRead(UUID recipient, Collection<UUID> ids) throws SQLException {
        if (ids.isEmpty()) {
            return 0;
        }
        return transaction(connection -> {
            int changed = 0;
            for (UUID id : ids) {
                changed += update(connection, "UPDATE allium_mail SET unread = ? WHERE id = ?" +
                        " AND recipient = ? AND unread = ?", false, id.toString(), recipient.toString(), true);
            }
            return changed;
        });
    }

    /** Deletes one text mail. Gifts are not deleted here. */
    public boolean deleteText(UUID recipient, UUID mailId) throws SQLException {
        // Removes a TEXT mail in any state; true only if exactly one row went.
        return plain(connection -> update(connection,
                "DELETE FROM allium_mail WHERE id = ? AND recipient = ? AND kind = 'TEXT'",
                mailId.toString(), recipient.toString()) == 1);
    }

    /**
     * Removes every read TEXT mail of the recipient, expired or not, and returns the number
     * removed.
     */
    public int clearRead(UUID recipient) throws SQLException {
        return plain(connection -> update(connection,
                "DELETE FROM allium_mail WHERE recipient = ? AND kind = 'TEXT' AND unread = ?",
                recipient.toString(), false));
    }

    /** Expired TEXT mail and old send records. Gifts are not purged. */
    public int purge(long now, long sendsBefore) throws SQLException {
        // Mail with expires_at 0 is kept, and mail expiring exactly at now is removed. The send
        // log cutoff is independent, and only the mail count is returned.
        return transaction(connection -> {
            int deleted = update(connection, "DELETE FROM allium_mail WHERE kind = 'TEXT' " +
                    "AND expires_at > 0 AND expires_at <= ?", now);
            update(connection, "DELETE FROM allium_mail_sends WHERE created_at < ?", sendsBefore);
            return deleted;
        });
    }

    /**
     * Maps each row to a MailRecord. Sender and claim_token may be null, and the kind and state
     * names must match the enums, since valueOf throws otherwise. A NULL box_number reads as 0
     * through getInt.
     */
    private static List<MailRecord> query(Connection connection, String sql, Object... parameters)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            try (ResultSet rows = statement.executeQuery()) {
                List<MailRecord> mails = new ArrayList<>();
                while (rows.next()) {
                    mails.add(new MailRecord(
                            UUID.fromString(rows.getString("id")),
                            UUID.fromString(rows.getString("recipient")),
                            uuid(rows.getString("sender")),
                            rows.getString("sender_name"),
                            MailKind.valueOf(rows.getString("kind")),
                            rows.getString("body"),
                            rows.getString("items"),
                            rows.getInt("item_count"),
                            MailState.valueOf(rows.getString("state")),
                            uuid(rows.getString("claim_token")),
                            rows.getString("claim_owner"),
                            rows.getString("origin"),
                            rows.getBoolean("unread"),
                            rows.getLong("created_at"),
                            rows.getLong("expires_at"),
                            rows.getString("source"),
                            rows.getString("source_ref"),
                            rows.getLong("version"),
                            rows.getInt("box_number")));
                }
                return mails;
            }
        }
    }

    /**
     * Returns the affected row count, which callers compare with 1 to learn whether their
     * condition matched.
     */
    private static int update(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            return statement.executeUpdate();
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so reading the first column without checking next is
     * enough here.
     */
    private static long count(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * Boolean, Long and Integer keep their SQL types. Anything else, UUIDs included, is bound as
     * its toString text, and null becomes a VARCHAR null.
     */
    private static void bind(PreparedStatement statement, Object... parameters) throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];
            if (parameter instanceof Boolean value) {
                statement.setBoolean(i + 1, value);
            } else if (parameter instanceof Long value) {
                statement.setLong(i + 1, value);
            } else if (parameter instanceof Integer value) {
                statement.setInt(i + 1, value);
            } else {
                setNullable(statement, i + 1, parameter == null ? null : parameter.toString());
            }
        }
    }

    /**
     * Binds a typed VARCHAR null instead of calling setString with null.
     */
    private static void setNullable(PreparedStatement statement, int index, @Nullable String value)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Lets nullable UUID columns pass through as null.
     */
    private static @Nullable UUID uuid(@Nullable String value) {
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * Lets lambdas throw SQLException, which the standard functional interfaces do not allow.
     */
    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }
}
