/*
 * Stores cheques in allium_economy_cheques and moves them between states with guarded updates:
 * PENDING to ISSUED, PENDING or ISSUED to VOIDED, and ISSUED to REDEEMED. Each update names the
 * state it expects in its WHERE clause and reports success only when exactly one row changed, so a
 * missing cheque, or one that has already moved on, returns false. Methods that take a Connection
 * run inside the caller's transaction and leave the connection open; the others borrow one from
 * the pool and close it. Player cheques start PENDING and are marked issued later, while
 * administrator cheques are inserted already ISSUED.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** JDBC persistence for cheque issue, cancellation and redemption lifecycles. */
public final class ChequeRepository {
    /**
     * Pool used only by the methods that are not given a connection.
     */
    private final ConnectionSource connections;

    /** @param connections the active pool */
    public ChequeRepository(ConnectionSource connections) {
        this.connections = Objects.requireNonNull(connections, "connections");
    }

    /** Records a pending player cheque inside the caller's transaction. */
    public boolean insertPending(Connection connection, ChequeRecord cheque) throws SQLException {
        // Neither commits nor closes the connection; the caller owns both.
        return insert(connection, cheque, "PENDING");
    }

    /** Records an already issued administrator cheque. */
    public boolean insertAdminIssued(ChequeRecord cheque) throws SQLException {
        // Opens and closes its own connection, so the insert is not part of any caller's
        // transaction.
        try (Connection connection = connections.connection()) {
            return insert(connection, cheque, "ISSUED");
        }
    }

    /**
     * Writes all twelve columns in table order with the state the caller chooses; the redemption
     * columns are always written empty because a new cheque has not been redeemed.
     */
    private static boolean insert(Connection connection, ChequeRecord cheque, String state) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO allium_economy_cheques (cheque_id,amount_minor,tax_minor,issuer_uuid,"
                        + "issuer_name,admin_issued,state,issue_operation_id,redeem_operation_id,"
                        + "redeemer_uuid,created_at,redeemed_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) {
            statement.setString(1, cheque.chequeId().toString());
            statement.setLong(2, cheque.amount().minor());
            statement.setLong(3, cheque.tax().minor());
            // Issuer and issue operation may be null on the record, and are written as SQL NULL
            // rather than as text.
            if (cheque.issuerUuid() == null) statement.setNull(4, Types.VARCHAR);
            else statement.setString(4, cheque.issuerUuid().toString());
            statement.setString(5, cheque.issuerName());
            // Stored as 1 or 0; find reads it back as true only for 1.
            statement.setInt(6, cheque.adminIssued() ? 1 : 0);
            statement.setString(7, state);
            if (cheque.issueOperationId() == null) statement.setNull(8, Types.VARCHAR);
            else statement.setString(8, cheque.issueOperationId().toString());
            statement.setNull(9, Types.VARCHAR);
            statement.setNull(10, Types.VARCHAR);
            // redeemed_at stays NULL until markRedeemed sets it.
            statement.setLong(11, cheque.createdAt());
            statement.setNull(12, Types.BIGINT);
            // Exactly one inserted row counts as success.
            return statement.executeUpdate() == 1;
        }
    }

    /** Marks a pending cheque as issued and records its issue operation. */
    public boolean markIssued(Connection connection, UUID chequeId, UUID issueOperationId) throws SQLException {
        // The state='PENDING' guard makes the step one-way: a second call, or a call on a voided
        // cheque, changes no row and returns false.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE allium_economy_cheques SET state='ISSUED', issue_operation_id=? "
                        + "WHERE cheque_id=? AND state='PENDING'")) {
            statement.setString(1, issueOperationId.toString());
            statement.setString(2, chequeId.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /** Voids a pending or issued cheque. Redeemed cheques are terminal and return false. */
    public boolean markVoided(Connection connection, UUID chequeId) throws SQLException {
        // REDEEMED and already VOIDED rows fail the state guard, so voiding never undoes a
        // redemption.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE allium_economy_cheques SET state='VOIDED' WHERE cheque_id=? "
                        + "AND state IN ('PENDING','ISSUED')")) {
            statement.setString(1, chequeId.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /** Voids a cheque using a connection of its own. */
    public boolean markVoided(UUID chequeId) throws SQLException {
        try (Connection connection = connections.connection()) {
            return markVoided(connection, chequeId);
        }
    }

    /** Conditionally redeems only an {@code ISSUED} cheque for the expected amount. */
    public boolean markRedeemed(Connection connection, UUID chequeId, Money expectedAmount,
                                UUID redeemOperationId, UUID redeemerUuid, long redeemedAt) throws SQLException {
        // State and amount are checked in one statement, so a cheque whose stored amount_minor
        // differs from expectedAmount in minor units is left untouched and the call returns false.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE allium_economy_cheques SET state='REDEEMED', redeem_operation_id=?, "
                        + "redeemer_uuid=?, redeemed_at=? WHERE cheque_id=? AND state='ISSUED' "
                        + "AND amount_minor=?")) {
            statement.setString(1, redeemOperationId.toString());
            statement.setString(2, redeemerUuid.toString());
            statement.setLong(3, redeemedAt);
            statement.setString(4, chequeId.toString());
            statement.setLong(5, expectedAmount.minor());
            return statement.executeUpdate() == 1;
        }
    }

    /** Looks up a cheque by identifier. */
    public Optional<ChequeRecord> find(UUID chequeId) throws SQLException {
        try (Connection connection = connections.connection()) {
            return find(connection, chequeId);
        }
    }

    /** Looks up a cheque inside the caller's transaction. */
    public static Optional<ChequeRecord> find(Connection connection, UUID chequeId) throws SQLException {
        // Static, so it can run on any connection without a repository instance.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT cheque_id,amount_minor,tax_minor,issuer_uuid,issuer_name,admin_issued,state,"
                        + "issue_operation_id,redeem_operation_id,redeemer_uuid,created_at,redeemed_at "
                        + "FROM allium_economy_cheques WHERE cheque_id=?")) {
            statement.setString(1, chequeId.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // No row means the cheque does not exist; only the first matching row is read.
                if (!rows.next()) return Optional.empty();
                String issuer = rows.getString(4);
                String issueOperation = rows.getString(8);
                String redeemOperation = rows.getString(9);
                String redeemer = rows.getString(10);
                // getLong returns 0 for NULL, so wasNull is what tells an unredeemed cheque (null)
                // apart from a stored zero.
                long redeemedAt = rows.getLong(12);
                Long redeemedAtValue = rows.wasNull() ? null : redeemedAt;
                // Nullable UUID columns map back to null, and the state comes back as the raw
                // stored string.
                return Optional.of(new ChequeRecord(
                        UUID.fromString(rows.getString(1)),
                        new Money(rows.getLong(2)),
                        new Money(rows.getLong(3)),
                        issuer == null ? null : UUID.fromString(issuer),
                        rows.getString(5),
                        rows.getInt(6) == 1,
                        rows.getString(7),
                        issueOperation == null ? null : UUID.fromString(issueOperation),
                        redeemOperation == null ? null : UUID.fromString(redeemOperation),
                        redeemer == null ? null : UUID.fromString(redeemer),
                        rows.getLong(11),
                        redeemedAtValue));
            }
        }
    }
}
