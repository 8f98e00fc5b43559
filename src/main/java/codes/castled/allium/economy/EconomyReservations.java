/*
 * Manages balance holds for gameplay workflows such as kits, mail and cheques, stored as one row
 * per kind and id in allium_economy_reservations. Every reserve, spend, capture and release is
 * built as an EconomyRequest with a canonical origin, key, actor and deterministic operation id,
 * then handed to the executor together with a workflow step. Capture and release first load the
 * stored hold and reuse its account, amount and intent hash, so they must follow a reserve for the
 * same kind and id. Operator resolution adds an audit row as the workflow step, and read helpers
 * list, find and probe holds.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Database-backed balance holds for gameplay workflows. */
public final class EconomyReservations {
    public enum Kind { KIT, MAIL, REPAIR, CHEQUE, SIGN, RTP, ADDON, COMMAND }
    public record Identity(Kind kind, UUID id) {}
    public record Reservation(Kind kind, UUID id, UUID account, Money amount,
                              String intentHash, String state, long version) {}
    /**
     * Runs a request together with the workflow step tied to it and returns the mutation result.
     */
    @FunctionalInterface public interface Executor { EconomyResult.Mutation execute(EconomyRequest request, EconomyEngine.WorkflowTransition transition); }
    private final EconomyEngine engine; private final ConnectionSource connections; private final Executor executor;
    EconomyReservations(EconomyEngine engine, ConnectionSource connections, Executor executor) {
        this.engine = engine; this.connections = connections; this.executor = executor;
    }

    /** Extract the canonical workflow identity from an economy reservation request. */
    static Identity identity(EconomyRequest request) {
        // Parsing first and then comparing against the re-rendered strings rejects any extra or
        // altered text; for example, origin RESERVATION:KIT with key <id>:RESERVE passes only if
        // the request id equals operation(KIT, id, RESERVE).
        Kind kind = Kind.valueOf(request.origin().substring("RESERVATION:".length()));
        UUID id = UUID.fromString(request.key().substring(0, 36));
        if (!request.origin().equals("RESERVATION:" + kind)
                || !request.key().equals(id + ":" + request.kind())
                || !request.id().equals(operation(kind, id, request.kind())))
            throw new IllegalArgumentException("noncanonical reservation intent");
        // The actor must be WORKFLOW: followed by 64 lowercase hex digits, the form that
        // fingerprint produces.
        if (!request.actor().matches("WORKFLOW:[0-9a-f]{64}"))
            throw new IllegalArgumentException("canonical workflow fingerprint required");
        return new Identity(kind, id);
    }

    public static String fingerprint(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] bytes = part == null ? null : part.getBytes(StandardCharsets.UTF_8);
                // Each part is prefixed with its 4-byte big-endian length, or -1 for null, so the
                // parts ("ab","c") and ("a","bc") hash differently and a null part differs from
                // any string.
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes == null ? -1 : bytes.length).array());
                if (bytes != null) digest.update(bytes);
            }
            // Lowercase hex of the SHA-256 digest, always 64 characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }

    public static UUID operation(Kind kind, UUID id, EconomyRequest.Kind transition) {
        // A name-based UUID built from the ASCII text, so the same kind, id and transition always
        // give the same operation id.
        return UUID.nameUUIDFromBytes(("Allium-Reservation:" + kind + ":" + id + ":" + transition).getBytes(StandardCharsets.US_ASCII));
    }

    private EconomyResult.Mutation execute(Kind kind, UUID id, UUID account, Money amount,
                                           String intentHash, EconomyRequest.Kind transition, UUID taxAccount,
                                           Money taxAmount, EconomyEngine.WorkflowTransition work) {
        // The request uses the canonical origin, key, actor and operation id that identity checks,
        // with the account as source and no recipient.
        return executor.execute(engine.request(operation(kind, id, transition), "RESERVATION:" + kind,
                id + ":" + transition, transition, "WORKFLOW:" + intentHash, account, null, amount, taxAccount, taxAmount), work);
    }

    public EconomyResult.Mutation reserve(Kind kind, UUID id, UUID account, Money amount, EconomyEngine.WorkflowTransition work) {
        // When no hash is given, the intent hash is the fingerprint of the kind, id, account and
        // amount in minor units.
        return reserve(kind, id, account, amount, fingerprint(kind.name(), id.toString(), account.toString(), Long.toString(amount.minor())), work);
    }

    public EconomyResult.Mutation reserve(Kind kind, UUID id, UUID account, Money amount, String intentHash, EconomyEngine.WorkflowTransition work) {
        return execute(kind, id, account, amount, intentHash, EconomyRequest.Kind.RESERVE, null, new Money(0), work);
    }

    public EconomyResult.Mutation spend(Kind kind, UUID id, UUID account, Money amount, String intentHash, EconomyEngine.WorkflowTransition work) {
        return execute(kind, id, account, amount, intentHash, EconomyRequest.Kind.SPEND, null, new Money(0), work);
    }

    public EconomyResult.Mutation capture(Kind kind, UUID id, EconomyEngine.WorkflowTransition work) throws SQLException {
        return terminal(kind, id, EconomyRequest.Kind.CAPTURE, null, new Money(0), work);
    }
    /**
     * The tax overload passes the tax leg on to the capture request, where EconomyRequest rejects
     * it unless a positive tax goes to a distinct account and stays below the gross amount.
     */
    public EconomyResult.Mutation capture(Kind kind, UUID id, UUID taxAccount, Money taxAmount,
                                          EconomyEngine.WorkflowTransition work) throws SQLException {
        return terminal(kind, id, EconomyRequest.Kind.CAPTURE, taxAccount, taxAmount, work);
    }

    public EconomyResult.Mutation release(Kind kind, UUID id, EconomyEngine.WorkflowTransition work) throws SQLException {
        return terminal(kind, id, EconomyRequest.Kind.RELEASE, null, new Money(0), work);
    }

    private EconomyResult.Mutation terminal(Kind kind, UUID id, EconomyRequest.Kind transition,
                                            UUID taxAccount, Money taxAmount,
                                            EconomyEngine.WorkflowTransition work) throws SQLException {
        Optional<Reservation> reservation = find(kind, id);
        // A missing hold is rejected here without calling the executor or running the workflow
        // step.
        if (reservation.isEmpty()) return new EconomyResult.Rejected(operation(kind, id, transition), "MISSING_RESERVATION");
        // Reusing the stored account, amount and intent hash makes the terminal request carry the
        // same actor as the reserve.
        return execute(kind, id, reservation.get().account(), reservation.get().amount(),
                reservation.get().intentHash(), transition, taxAccount, taxAmount, work);
    }

    /**
     * True once an operator resolution has written an audit row for this workflow.
     */
    public boolean operatorResolved(Kind kind, UUID id) throws SQLException {
        try (Connection c = connections.connection(); PreparedStatement s = c.prepareStatement(
                "SELECT 1 FROM allium_economy_reservation_audit WHERE workflow_kind=? AND workflow_id=?")) {
            s.setString(1, kind.name()); s.setString(2, id.toString());
            try (ResultSet row = s.executeQuery()) { return row.next(); }
        }
    }

    public List<Reservation> list(UUID account) throws SQLException {
        ArrayList<Reservation> result = new ArrayList<>();
        // Returns at most the 100 newest holds, or holds for all accounts when account is null,
        // loading each through find on the same connection; a row that disappears between the two
        // queries makes orElseThrow fail.
        try (Connection c = connections.connection();
             PreparedStatement s = c.prepareStatement("SELECT workflow_kind,workflow_id FROM allium_economy_reservations"
                     + (account == null ? "" : " WHERE account_uuid=?") + " ORDER BY created_at DESC,workflow_kind,workflow_id LIMIT 100")) {
            if (account != null) s.setString(1, account.toString());
            try (ResultSet row = s.executeQuery()) {
                while (row.next()) result.add(find(c, Kind.valueOf(row.getString(1)), UUID.fromString(row.getString(2))).orElseThrow());
            }
        }
        return List.copyOf(result);
    }

    public EconomyResult.Mutation resolve(Kind kind, UUID id, boolean capture, String actor, String reason) throws SQLException {
        if (actor == null || actor.isBlank() || reason == null || reason.isBlank() || reason.length() > 1000)
            throw new IllegalArgumentException("actor and reason required (max 1000 characters)");
        Optional<Reservation> current = find(kind, id);
        // Only a HELD reservation can be resolved; any other is rejected as NOT_HELD with the
        // operation id of the requested transition.
        if (current.isEmpty() || !current.get().state().equals("HELD"))
            return new EconomyResult.Rejected(operation(kind, id, capture ? EconomyRequest.Kind.CAPTURE : EconomyRequest.Kind.RELEASE), "NOT_HELD");
        // The audit insert is the workflow step of the capture or release, and it reports success
        // only when exactly one row is written.
        EconomyEngine.WorkflowTransition audit = connection -> {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO allium_economy_reservation_audit VALUES(?,?,?,?,?,?)")) {
                insert.setString(1, kind.name()); insert.setString(2, id.toString());
                insert.setString(3, actor); insert.setString(4, capture ? "CAPTURE" : "RELEASE");
                insert.setString(5, reason); insert.setLong(6, System.currentTimeMillis());
                return insert.executeUpdate() == 1;
            }
        };
        return capture ? capture(kind, id, audit) : release(kind, id, audit);
    }

    public Optional<Reservation> find(Kind kind, UUID id) throws SQLException {
        try (Connection c = connections.connection()) { return find(c, kind, id); }
    }
    /**
     * Static so that list and paid can reuse a connection they already hold.
     */
    static Optional<Reservation> find(Connection c, Kind kind, UUID id) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT account_uuid,amount_minor,intent_hash,state,version FROM allium_economy_reservations WHERE workflow_kind=? AND workflow_id=?")) {
            s.setString(1, kind.name()); s.setString(2, id.toString());
            try (ResultSet row = s.executeQuery()) {
                return row.next() ? Optional.of(new Reservation(kind, id, UUID.fromString(row.getString(1)),
                        new Money(row.getLong(2)), row.getString(3), row.getString(4), row.getLong(5))) : Optional.empty();
            }
        }
    }

    /** Whether a reservation row exists for the workflow; false when the reservations table is absent. */
    public static boolean paid(ConnectionSource db, SqlDialect dialect,
                               Kind kind, UUID id) throws SQLException {
        // MySQL is probed through information_schema in the current database, and every other
        // dialect through sqlite_master.
        String table = dialect == SqlDialect.MYSQL
                ? "SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?"
                : "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?";
        try (Connection c = db.connection(); PreparedStatement s = c.prepareStatement(table)) {
            s.setString(1, "allium_economy_reservations");
            // Without the table the reservations query is skipped and false is returned.
            try (ResultSet row = s.executeQuery()) { if (!row.next()) return false; }
            return find(c, kind, id).isPresent();
        }
    }
}
