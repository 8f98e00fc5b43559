/*
 * Creates the MySQL economy tables as one versioned migration, then checks on every call that the
 * server commits durably and that each table uses InnoDB. migrate hands the statements to
 * SchemaMigrator as migration 1 of "economy". It then opens a fresh connection to check the server
 * settings and the engine of each table. The table-name constants are shared between the
 * statements, the engine check and the writer helpers, so those three stay in agreement.
 * lockWriter and bindRecoveryOwner both work on the single row of the writer table, which the
 * migration seeds.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** MySQL schema whose journal entries retain per-operation, pre/post account state. */
final class MysqlEconomySchema {
  private static final String ACCOUNT = "allium_economy_accounts";
  private static final String OPERATION = "allium_economy_operations";
  /**
   * Table constrained to exactly one row (id=1), used both as a lock target and to record which
   * recovery owner the schema belongs to.
   */
  private static final String WRITER = "allium_economy_writer";
  private static final String AUDIT = "allium_economy_reservation_audit";
  /**
   * Appended to each CREATE so the engine and charset are explicit; utf8mb4_bin compares text
   * byte-wise, so UUID and key lookups are case-sensitive.
   */
  private static final String INNODB = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";

  private MysqlEconomySchema() {}

  static void migrate(ConnectionSource source) throws SQLException {
    // Shared limit for the CHECK constraints, e.g. a balance must lie between -1000000000000000
    // and 1000000000000000 minor units, and reservation, cheque, tax and tax-history amounts may
    // not exceed it.
    String bound = Long.toString(1000000000000000L);
    // Order matters: accounts and operations are created before the entries and reservations that
    // reference them by foreign key. The unique (origin, request_key) key allows one operation per
    // request key, and (account_uuid, account_version_after) stops two entries from claiming the
    // same post-version of an account. A reservation stays HELD exactly while final_operation_id
    // and finished_at are null. The final INSERT ... ON DUPLICATE KEY UPDATE makes seeding the
    // writer row repeatable without a duplicate-key failure.
    List<String> statements = List.of(
        "CREATE TABLE IF NOT EXISTS " + ACCOUNT + " (account_uuid CHAR(36) PRIMARY KEY,"
            + " balance_minor BIGINT NOT NULL CHECK(balance_minor BETWEEN -" + bound + " AND " + bound + "),"
            + " reserved_minor BIGINT NOT NULL DEFAULT 0 CHECK(reserved_minor>=0),"
            + " version BIGINT NOT NULL CHECK(version>=0),"
            + " created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL)" + INNODB,
        "CREATE TABLE IF NOT EXISTS " + OPERATION + " (operation_id CHAR(36) PRIMARY KEY,"
            + " origin VARBINARY(512) NOT NULL, request_key VARBINARY(1024) NOT NULL,"
            + " kind VARCHAR(32) NOT NULL, actor VARCHAR(128) NOT NULL,"
            + " source_uuid CHAR(36) NOT NULL, recipient_uuid CHAR(36), amount_minor BIGINT NOT NULL,"
            + " payload BLOB NOT NULL, payload_hash BINARY(32) NOT NULL,"
            + " state VARCHAR(16) NOT NULL CHECK(state IN ('COMMITTED','REJECTED')),"
            + " result_code VARCHAR(64) NOT NULL, source_balance BIGINT, source_reserved BIGINT,"
            + " source_version BIGINT, recipient_balance BIGINT, recipient_reserved BIGINT,"
            + " recipient_version BIGINT, created_at BIGINT NOT NULL, finished_at BIGINT NOT NULL,"
            + " UNIQUE KEY economy_request_key (origin,request_key))" + INNODB,
        "CREATE TABLE IF NOT EXISTS allium_economy_entries (operation_id CHAR(36) NOT NULL,"
            + " account_uuid CHAR(36) NOT NULL, book_delta BIGINT NOT NULL, held_delta BIGINT NOT NULL,"
            + " balance_before BIGINT NOT NULL, balance_after BIGINT NOT NULL,"
            + " reserved_before BIGINT NOT NULL, reserved_after BIGINT NOT NULL,"
            + " account_version_after BIGINT NOT NULL, PRIMARY KEY(operation_id,account_uuid),"
            + " UNIQUE KEY economy_account_version (account_uuid,account_version_after),"
            + " FOREIGN KEY(operation_id) REFERENCES " + OPERATION + "(operation_id) ON DELETE RESTRICT,"
            + " FOREIGN KEY(account_uuid) REFERENCES " + ACCOUNT + "(account_uuid) ON DELETE RESTRICT)" + INNODB,
        "CREATE TABLE IF NOT EXISTS allium_economy_reservations (workflow_kind VARCHAR(32) NOT NULL,"
            + " workflow_id CHAR(36) NOT NULL, account_uuid CHAR(36) NOT NULL,"
            + " amount_minor BIGINT NOT NULL CHECK(amount_minor>0 AND amount_minor<=" + bound + "),"
            + " intent_hash CHAR(64) NOT NULL, state VARCHAR(16) NOT NULL"
            + " CHECK(state IN ('HELD','CAPTURED','RELEASED')), version BIGINT NOT NULL CHECK(version>=0),"
            + " reserve_operation_id CHAR(36) NOT NULL, final_operation_id CHAR(36),"
            + " created_at BIGINT NOT NULL, finished_at BIGINT, PRIMARY KEY(workflow_kind,workflow_id),"
            + " KEY allium_economy_reservations_by_account (account_uuid,state),"
            + " CHECK((state='HELD' AND final_operation_id IS NULL AND finished_at IS NULL)"
            + " OR (state<>'HELD' AND final_operation_id IS NOT NULL AND finished_at IS NOT NULL)),"
            + " FOREIGN KEY(account_uuid) REFERENCES " + ACCOUNT + "(account_uuid) ON DELETE RESTRICT,"
            + " FOREIGN KEY(reserve_operation_id) REFERENCES " + OPERATION + "(operation_id) ON DELETE RESTRICT,"
            + " FOREIGN KEY(final_operation_id) REFERENCES " + OPERATION + "(operation_id) ON DELETE RESTRICT)" + INNODB,
        "CREATE TABLE IF NOT EXISTS " + AUDIT + " (workflow_kind VARCHAR(32) NOT NULL,"
            + " workflow_id CHAR(36) NOT NULL, actor TEXT NOT NULL, action VARCHAR(16) NOT NULL,"
            + " reason TEXT NOT NULL, created_at BIGINT NOT NULL, PRIMARY KEY(workflow_kind,workflow_id))" + INNODB,
        "CREATE TABLE IF NOT EXISTS allium_economy_cheques (cheque_id CHAR(36) PRIMARY KEY,"
            + " amount_minor BIGINT NOT NULL CHECK(amount_minor>0 AND amount_minor<=" + bound + "),"
            + " tax_minor BIGINT NOT NULL DEFAULT 0 CHECK(tax_minor>=0 AND tax_minor<=" + bound + "),"
            + " issuer_uuid CHAR(36), issuer_name TEXT NOT NULL, admin_issued TINYINT NOT NULL CHECK(admin_issued IN (0,1)),"
            + " state VARCHAR(16) NOT NULL CHECK(state IN ('PENDING','ISSUED','REDEEMED','VOIDED')),"
            + " issue_operation_id CHAR(36), redeem_operation_id CHAR(36), redeemer_uuid CHAR(36),"
            + " created_at BIGINT NOT NULL, redeemed_at BIGINT,"
            + " KEY allium_economy_cheques_by_state (state,created_at))" + INNODB,
        "CREATE TABLE IF NOT EXISTS allium_economy_tax_history (tax_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
            + " operation_id CHAR(36) NOT NULL UNIQUE, player_uuid CHAR(36) NOT NULL, player_name TEXT NOT NULL,"
            + " amount_minor BIGINT NOT NULL CHECK(amount_minor>0 AND amount_minor<=" + bound + "),"
            + " percentage_bps INT NOT NULL CHECK(percentage_bps BETWEEN 1 AND 10000),"
            + " balance_before_minor BIGINT NOT NULL, imposer TEXT NOT NULL, created_at BIGINT NOT NULL,"
            + " refunded TINYINT NOT NULL DEFAULT 0 CHECK(refunded IN (0,1)),"
            + " refund_amount_minor BIGINT NOT NULL DEFAULT 0 CHECK(refund_amount_minor>=0),"
            + " refund_percentage_bps INT NOT NULL DEFAULT 0 CHECK(refund_percentage_bps BETWEEN 0 AND 10000),"
            + " refunder TEXT, refund_operation_id CHAR(36), refunded_at BIGINT,"
            + " KEY allium_economy_tax_history_by_player (player_uuid,created_at))" + INNODB,
        "CREATE TABLE IF NOT EXISTS " + WRITER + " (id INT PRIMARY KEY CHECK(id=1),"
            + " recovery_owner VARCHAR(64)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin",
        "INSERT INTO " + WRITER + " (id) VALUES (1) ON DUPLICATE KEY UPDATE id=1");
    // All eight statements form migration version 1, so the full schema is created by one
    // versioned step; the clock supplier is passed to the migrator.
    new SchemaMigrator(source, SqlDialect.MYSQL, System::currentTimeMillis).migrate(
        "economy", List.of(Migration.of(1, "InnoDB economy, reservations, cheques and tax history", List.of(), statements)));
    // These checks run after the migration call on every invocation, so a server whose settings or
    // table engines have changed is still rejected.
    try (Connection connection = source.connection()) {
      requireDurableCommits(connection);
      // Must name every table created above; a table added to the statements but not here would
      // skip the engine check.
      for (String table : List.of(ACCOUNT, OPERATION, "allium_economy_entries",
          "allium_economy_reservations", AUDIT, "allium_economy_cheques",
          "allium_economy_tax_history", WRITER)) {
        // DATABASE() limits the lookup to the connection's current schema, so same-named tables in
        // other schemas are ignored.
        try (PreparedStatement engine = connection.prepareStatement(
            "SELECT ENGINE FROM information_schema.TABLES "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?")) {
          engine.setString(1, table);
          try (ResultSet row = engine.executeQuery()) {
            // A missing row (table absent) or any engine other than InnoDB, compared
            // case-insensitively, aborts with the table's name.
            if (!row.next() || !"InnoDB".equalsIgnoreCase(row.getString(1)))
              throw new SQLException("Economy table must use InnoDB: " + table);
          }
        }
      }
    }
  }

  /** Rejects servers whose commits are not durable or whose foreign key checks are disabled. */
  static void requireDurableCommits(Connection connection) throws SQLException {
    // Reads the global durability settings and this session's foreign key flag in a single row.
    try (Statement statement = connection.createStatement()) {
      try (ResultSet row = statement.executeQuery(
          "SELECT @@GLOBAL.innodb_flush_log_at_trx_commit, @@GLOBAL.log_bin,"
              + " @@GLOBAL.sync_binlog, @@SESSION.foreign_key_checks")) {
        // Passes only if the log is flushed at every commit, sync_binlog is 1 whenever binary
        // logging is on, and foreign key checks are on. For example, log_bin=0 with sync_binlog=0
        // passes, while log_bin=1 with sync_binlog=100 fails. Only this connection's session
        // setting is checked.
        if (!row.next() || row.getInt(1) != 1
            || (row.getBoolean(2) && row.getInt(3) != 1) || !row.getBoolean(4))
          throw new SQLException("Economy requires durable InnoDB commits and enabled foreign key checks"
              + " (innodb_flush_log_at_trx_commit=1, sync_binlog=1 when binary logging is enabled)");
      }
    }
  }

  /**
   * Takes an exclusive row lock on the writer row that lasts until the caller's transaction ends.
   * It serializes writers only when autocommit is off; under autocommit the lock ends with the
   * statement.
   */
  static void lockWriter(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement();
        ResultSet row = statement.executeQuery("SELECT id FROM " + WRITER + " WHERE id=1 FOR UPDATE")) {
      // A missing row means the seed insert never ran, so there is no lock target.
      if (!row.next()) throw new SQLException("Economy writer row is missing");
    }
  }

  /** Claims the schema for this owner if unclaimed; fails if another owner already holds it. */
  static void bindRecoveryOwner(Connection connection, String owner) throws SQLException {
    // The IS NULL guard means an existing owner is never overwritten, even by repeated or
    // concurrent claims. The update count is ignored, and the re-read below decides the result.
    try (PreparedStatement claim = connection.prepareStatement(
        "UPDATE " + WRITER + " SET recovery_owner=? WHERE id=1 AND recovery_owner IS NULL")) {
      claim.setString(1, owner);
      claim.executeUpdate();
    }
    try (Statement statement = connection.createStatement();
        ResultSet row = statement.executeQuery("SELECT recovery_owner FROM " + WRITER + " WHERE id=1")) {
      // Succeeds whether this owner just claimed the row or claimed it earlier; fails if the row
      // is absent or holds a different owner. owner must not be null, since equals is called on
      // it.
      if (!row.next() || !owner.equals(row.getString(1))) throw new SQLException(
          "This economy schema belongs to another Allium server's player data");
    }
  }
}
