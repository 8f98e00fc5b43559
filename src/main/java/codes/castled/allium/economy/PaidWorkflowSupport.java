/*
 * Gives paid workflows one readiness check for the economy module and typed access to its runtime
 * and reservations. It also turns mutation results into a boolean-or-exception and checks saved
 * receipt evidence. runtime and reservations both call ready first and throw SQLException when the
 * economy is unavailable, so callers can handle an absent economy the same way as a storage
 * failure.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.module.EconomyModule;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.UUID;

/** Shared economy lookups, commit checks and receipt proofs for paid workflows. */
public final class PaidWorkflowSupport {
    /** A reservation commit whose outcome is unknown; carries the operation to look up. */
    public static final class UnknownCommit extends SQLException {
        private final UUID operationId;

        public UnknownCommit(UUID operationId) {
            // The message carries the OUTCOME_UNKNOWN prefix followed by the operation id.
            super("OUTCOME_UNKNOWN:" + operationId);
            this.operationId = operationId;
        }

        public UUID operationId() { return operationId; }
    }

    private PaidWorkflowSupport() {}

    public static boolean ready(PluginStart plugin) {
        // Ready requires a module manager, an enabled EconomyModule registered as "economy", a
        // non-null runtime, and a runtime that reports itself ready.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("economy") instanceof EconomyModule module
                && module.isEnabled()
                && module.runtime() != null
                && module.runtime().ready();
    }

    public static EconomyReservations reservations(PluginStart plugin) throws SQLException {
        if (!ready(plugin)) throw new SQLException("paid workflow economy unavailable");
        // The cast relies on the instanceof check inside ready.
        return ((EconomyModule) plugin.getModuleManager().getModule("economy")).runtime().reservations();
    }

    public static EconomyRuntime runtime(PluginStart plugin) throws SQLException {
        if (!ready(plugin)) throw new SQLException("paid workflow economy unavailable");
        return ((EconomyModule) plugin.getModuleManager().getModule("economy")).runtime();
    }

    /** Return false only for an explicit workflow refusal; other non-commits throw. */
    public static boolean committed(EconomyResult.Mutation result) throws SQLException {
        // Committed returns true and a WORKFLOW_REFUSED rejection returns false. Any other
        // rejection throws SQLException, and Unknown throws UnknownCommit carrying its operation
        // id.
        if (result instanceof EconomyResult.Committed) return true;
        if (result instanceof EconomyResult.Rejected rejected
                && rejected.reason().equals("WORKFLOW_REFUSED")) return false;
        if (result instanceof EconomyResult.Rejected rejected)
            throw new SQLException("paid workflow refused: " + rejected.reason());
        if (result instanceof EconomyResult.Unknown unknown)
            throw new UnknownCommit(unknown.operationId());
        // Every other result type is treated as unavailable storage.
        throw new SQLException("paid workflow storage unavailable");
    }

    public static void prove(Path save, String groupKey, String operationId) throws SQLException {
        try {
            // A non-empty operation id must have a matching receipt. A null or empty id requires
            // that the group has no receipt. An IOException is rethrown as SQLException.
            if (operationId != null && !operationId.isEmpty()) PlayerDataReceiptProof.verify(save, groupKey, operationId);
            else PlayerDataReceiptProof.verifyAbsent(save, groupKey);
        } catch (IOException exception) {
            throw new SQLException("saved native receipt evidence is unavailable", exception);
        }
    }
}
