/*
 * Stores and queries tax history rows over JDBC, and lists accounts whose available balance is
 * positive. The two write methods use a Connection passed in by the caller and never close it, so
 * they can run inside the caller's transaction. The read methods open their own connection from
 * the ConnectionSource and close it when done. Every tax select uses the shared COLUMNS list, and
 * read maps those columns to a TaxHistoryRecord by position.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class TaxHistoryRepository {

    /**
     * available is computed in SQL as balance_minor minus reserved_minor, not the raw balance.
     */
    public record AccountBalance(UUID accountUuid, Money available) {}

    private final ConnectionSource connections;
    /**
     * The order of these columns is the order read depends on: tax_id is position 1 and
     * refunded_at is position 15, so any reordering here must be matched there.
     */
    private static final String COLUMNS =
        "tax_id,operation_id,player_uuid,player_name,amount_minor,percentage_bps,balance_before_minor,imposer,created_at,"
        + "refunded,refund_amount_minor,refund_percentage_bps,refunder,refund_operation_id,refunded_at";

    public TaxHistoryRepository(ConnectionSource connections) {
        this.connections = Objects.requireNonNull(connections, "connections");
    }

    /**
     * tax_id and the refund columns are not given, so they take whatever values the table
     * supplies. Returns true only when exactly one row was inserted.
     */
    public boolean insertImpose(Connection connection, UUID operationId, UUID playerUuid, String playerName,
            Money amount, int percentageBps, Money balanceBefore, String imposer, long createdAt) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO allium_economy_tax_history (operation_id,player_uuid,player_name,amount_minor,percentage_bps,"
                + "balance_before_minor,imposer,created_at) VALUES(?,?,?,?,?,?,?,?)")) {
            statement.setString(1, operationId.toString());
            statement.setString(2, playerUuid.toString());
            statement.setString(3, playerName);
            statement.setLong(4, amount.minor());
            statement.setInt(5, percentageBps);
            statement.setLong(6, balanceBefore.minor());
            statement.setString(7, imposer);
            statement.setLong(8, createdAt);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * The refunded=0 condition makes this a one-time switch. If the id does not exist or another
     * call already marked the row, zero rows change and this returns false, which lets the caller
     * avoid refunding the same tax twice.
     */
    public boolean markRefunded(Connection connection, long taxId, Money refundAmount, int refundPercentageBps,
            String refunder, UUID refundOperationId, long refundedAt) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE allium_economy_tax_history SET refunded=1, refund_amount_minor=?, refund_percentage_bps=?, "
                + "refunder=?, refund_operation_id=?, refunded_at=? WHERE tax_id=? AND refunded=0")) {
            statement.setLong(1, refundAmount.minor());
            statement.setInt(2, refundPercentageBps);
            statement.setString(3, refunder);
            statement.setString(4, refundOperationId.toString());
            statement.setLong(5, refundedAt);
            statement.setLong(6, taxId);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Returns empty when no row has this id.
     */
    public Optional<TaxHistoryRecord> findById(long taxId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history WHERE tax_id=?";
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, taxId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(read(resultSet)) : Optional.empty();
            }
        }
    }

    /**
     * If several rows share the operation id, only the first one the database returns is used.
     */
    public Optional<TaxHistoryRecord> findByOperation(UUID operationId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history WHERE operation_id=?";
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, operationId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(read(resultSet)) : Optional.empty();
            }
        }
    }

    /**
     * Picks the unrefunded row with the largest tax_id for this player, or empty if every row is
     * refunded or none exist.
     */
    public Optional<TaxHistoryRecord> findLatestUnrefunded(UUID playerUuid) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history "
                + "WHERE player_uuid=? AND refunded=0 ORDER BY tax_id DESC LIMIT 1";
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(read(resultSet)) : Optional.empty();
            }
        }
    }

    /**
     * A null playerUuid lists every player. Rows come newest id first. For example, limit 10 and
     * offset 20 returns the 21st to 30th rows in that order.
     */
    public List<TaxHistoryRecord> list(UUID playerUuid, int limit, int offset) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM allium_economy_tax_history"
                + (playerUuid == null ? "" : " WHERE player_uuid=?")
                + " ORDER BY tax_id DESC LIMIT ? OFFSET ?";
        ArrayList<TaxHistoryRecord> records = new ArrayList<>();
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The index counts placeholders because the player filter is optional. With a player,
            // limit is bound at 2 and offset at 3; without one, they are bound at 1 and 2.
            int index = 1;
            if (playerUuid != null) {
                statement.setString(index++, playerUuid.toString());
            }
            statement.setInt(index++, limit);
            statement.setInt(index, offset);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    records.add(read(resultSet));
                }
            }
        }
        // The caller gets an unmodifiable copy, never the working list.
        return List.copyOf(records);
    }

    /**
     * Uses the same optional player filter as list, so the total matches what list pages through.
     */
    public int count(UUID playerUuid) throws SQLException {
        String sql = "SELECT COUNT(*) FROM allium_economy_tax_history"
                + (playerUuid == null ? "" : " WHERE player_uuid=?");
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (playerUuid != null) {
                statement.setString(1, playerUuid.toString());
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always yields one row, so the 0 fallback only covers an unexpected
                // empty result.
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }

    /**
     * excludedUuid must not be null, because its toString is bound directly. Rows are ordered by
     * account_uuid so repeated calls return accounts in the same order.
     */
    public List<AccountBalance> listPositiveAccounts(UUID excludedUuid) throws SQLException {
        String sql = "SELECT account_uuid, balance_minor - reserved_minor FROM allium_economy_accounts "
                + "WHERE account_uuid<>? AND (balance_minor - reserved_minor) > 0 ORDER BY account_uuid";
        ArrayList<AccountBalance> accounts = new ArrayList<>();
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, excludedUuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    accounts.add(new AccountBalance(
                            UUID.fromString(resultSet.getString(1)),
                            new Money(resultSet.getLong(2))));
                }
            }
        }
        return List.copyOf(accounts);
    }

    /**
     * Expects the result set to be in COLUMNS order.
     */
    private static TaxHistoryRecord read(ResultSet resultSet) throws SQLException {
        // Columns 14 and 15 are read first so that wasNull can be checked right after getLong(15),
        // before any other getter changes what wasNull reports.
        String refundOperation = resultSet.getString(14);
        long refundedAt = resultSet.getLong(15);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing refund time apart
        // from a stored 0.
        Long refunded = resultSet.wasNull() ? null : refundedAt;
        // Only a stored 1 counts as refunded. Refund amount and percentage are read with getLong
        // and getInt, which give 0 for NULL, so unrefunded rows come back with zero Money and 0
        // bps.
        return new TaxHistoryRecord(
            resultSet.getLong(1),
            UUID.fromString(resultSet.getString(2)),
            UUID.fromString(resultSet.getString(3)),
            resultSet.getString(4),
            new Money(resultSet.getLong(5)),
            resultSet.getInt(6),
            new Money(resultSet.getLong(7)),
            resultSet.getString(8),
            resultSet.getLong(9),
            resultSet.getInt(10) == 1,
            new Money(resultSet.getLong(11)),
            resultSet.getInt(12),
            resultSet.getString(13),
            refundOperation == null ? null : UUID.fromString(refundOperation),
            refunded);
    }
}
