/*
 * Settles economy holds left HELD for players who are offline, choosing capture or release from
 * receipt records read out of each player's PlayerData file. Held workflow identities are read in
 * one pass, and that connection is closed before any settlement starts. Each reservation is then
 * reloaded and handled by kind; kit, mail and cheque holds also update their own repositories
 * through the workflow step passed to capture or release. A failure on one reservation is reported
 * through the warning callback and leaves that hold as it is, and the sweep moves on to the next.
 */
package codes.castled.allium.economy;

import codes.castled.allium.kit.KitDeliveryRecord;
import codes.castled.allium.kit.KitReceipts;
import codes.castled.allium.kit.KitRepository;
import codes.castled.allium.mail.MailReceipts;
import codes.castled.allium.mail.MailRecord;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailState;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Settles held reservations of offline players using receipt proofs stored in their PlayerData files. */
public final class EconomyRecovery {
    private EconomyRecovery() {}

    /**
     * Uses the tax account from TaxSettings defaults.
     */
    public static void sweep(ConnectionSource source, EconomyReservations reservations, Path playerData,
                             Predicate<UUID> online, Consumer<String> warning) throws SQLException {
        sweep(source, reservations, playerData, online, TaxSettings.defaults().accountUuid(), warning);
    }
    /**
     * Assumes the SQLite dialect for the kit and mail repositories.
     */
    public static void sweep(ConnectionSource source, EconomyReservations reservations, Path playerData,
                             Predicate<UUID> online, UUID taxAccount, Consumer<String> warning) throws SQLException {
        sweep(source, SqlDialect.SQLITE, reservations, playerData, online, taxAccount, warning);
    }

    public static void sweep(ConnectionSource source, SqlDialect dialect, EconomyReservations reservations, Path playerData,
                             Predicate<UUID> online, UUID taxAccount, Consumer<String> warning) throws SQLException {
        // Identities are collected first so the listing connection is released before the
        // per-reservation work opens its own connections.
        List<EconomyReservations.Identity> identities = new ArrayList<>();
        try (Connection connection = source.connection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT workflow_kind,workflow_id FROM allium_economy_reservations WHERE state='HELD' ORDER BY workflow_kind,workflow_id")) {
            while (rows.next()) identities.add(new EconomyReservations.Identity(
                    EconomyReservations.Kind.valueOf(rows.getString(1)), UUID.fromString(rows.getString(2))));
        }
        KitRepository kits = new KitRepository(source, dialect, System::currentTimeMillis);
        MailRepository mail = new MailRepository(source, dialect, System::currentTimeMillis);
        ChequeRepository cheques = new ChequeRepository(source);
        for (EconomyReservations.Identity identity : identities) try {
            // Reloads the full row; if it vanished since the listing, orElseThrow fails and the
            // catch below moves on.
            EconomyReservations.Reservation reservation = reservations.find(identity.kind(), identity.id()).orElseThrow();
            // Holds of online players are left untouched by this sweep.
            if (online.test(reservation.account())) continue;
            // The proof file is named by the account UUID plus .dat inside the playerData
            // directory.
            Path file = playerData.resolve(reservation.account() + ".dat");
            if (identity.kind() == EconomyReservations.Kind.KIT) {
                List<?> receipts = KitReceipts.parse(PlayerDataReceiptProof.read(file, "allium:kit_receipts"));
                // Any unreadable kit receipt entry makes the outcome uncertain, so the hold is
                // kept rather than guessed.
                if (receipts.stream().anyMatch(entry -> entry instanceof KitReceipts.Unknown)) throw new SQLException("ambiguous kit receipt");
                KitDeliveryRecord delivery = kits.findDelivery(reservation.id()).orElseThrow(() -> new SQLException("missing kit intent"));
                Optional<KitReceipts.Claimed> receipt = receipts.stream().filter(entry -> entry instanceof KitReceipts.Claimed claimed && claimed.deliveryId().equals(reservation.id())).map(entry -> (KitReceipts.Claimed) entry).findFirst();
                if (receipt.isPresent()) {
                    // A receipt for this delivery must carry the same claim token and kit name as
                    // the stored intent; a mismatch keeps the hold.
                    if (!receipt.get().token().equals(delivery.claimToken()) || !receipt.get().kitName().equals(delivery.kitName())) throw new SQLException("conflicting kit receipt");
                    // A matching receipt captures the hold and finishes the kit claim; without one
                    // the hold is released and the claim freed.
                    require(reservations.capture(reservation.kind(), reservation.id(), c -> kits.finishClaim(c, reservation.id(), delivery.claimToken(), delivery.claimOwner(), System.currentTimeMillis())));
                }
                else require(reservations.release(reservation.kind(), reservation.id(), c -> kits.releaseClaim(c, reservation.id(), delivery.claimToken(), delivery.claimOwner())));
            } else if (identity.kind() == EconomyReservations.Kind.REPAIR) {
                // Repair holds are captured when the repair receipt list contains the reservation
                // id and released otherwise, with no extra workflow step.
                if (RepairReceipts.parse(PlayerDataReceiptProof.read(file, "allium:repair_receipts")).contains(reservation.id())) require(reservations.capture(reservation.kind(), reservation.id(), c -> true));
                else require(reservations.release(reservation.kind(), reservation.id(), c -> true));
            } else if (identity.kind() == EconomyReservations.Kind.ADDON) {
                // Addon receipts are parsed with the same RepairReceipts parser as repairs and
                // settled the same way.
                if (RepairReceipts.parse(PlayerDataReceiptProof.read(file, "allium:addon_receipts")).contains(reservation.id())) require(reservations.capture(reservation.kind(), reservation.id(), c -> true));
                else require(reservations.release(reservation.kind(), reservation.id(), c -> true));
            } else if (identity.kind() == EconomyReservations.Kind.CHEQUE) {
                String receipts = PlayerDataReceiptProof.read(file, "allium:cheque_receipts");
                ChequeRecord cheque = cheques.find(reservation.id()).orElseThrow(() -> new SQLException("missing cheque intent"));
                // Computes the same deterministic capture operation id that the capture request
                // will use, so the cheque is marked issued under that id.
                UUID operation = EconomyReservations.operation(EconomyReservations.Kind.CHEQUE, reservation.id(), EconomyRequest.Kind.CAPTURE);
                if (RepairReceipts.parse(receipts).contains(reservation.id())) {
                    // A positive cheque tax is captured with a tax leg to the tax account; a zero
                    // tax takes the capture without one.
                    if (cheque.tax().minor() > 0) require(reservations.capture(reservation.kind(), reservation.id(), taxAccount, cheque.tax(), c -> cheques.markIssued(c, reservation.id(), operation)));
                    else require(reservations.capture(reservation.kind(), reservation.id(), c -> cheques.markIssued(c, reservation.id(), operation)));
                }
                else require(reservations.release(reservation.kind(), reservation.id(), c -> cheques.markVoided(c, reservation.id())));
            } else if (identity.kind() == EconomyReservations.Kind.RTP || identity.kind() == EconomyReservations.Kind.SIGN || identity.kind() == EconomyReservations.Kind.COMMAND) {
                // These kinds leave no receipt proof, so a stale hold is released.
                require(reservations.release(reservation.kind(), reservation.id(), c -> true));
            } else if (identity.kind() == EconomyReservations.Kind.MAIL) {
                List<?> receipts = MailReceipts.parse(PlayerDataReceiptProof.read(file, "allium:mail_receipts"));
                // As with kits, an unknown mail receipt entry keeps the hold.
                if (receipts.stream().anyMatch(entry -> entry instanceof MailReceipts.Unknown)) throw new SQLException("ambiguous mail receipt");
                MailRecord message = mail.find(reservation.id()).orElseThrow(() -> new SQLException("missing mail intent"));
                // The mail must still be PENDING and sent by the reserved account before either
                // outcome is applied.
                if (!message.sender().equals(reservation.account()) || message.state() != MailState.PENDING) throw new SQLException("conflicting mail intent");
                // A Sent receipt for this mail id activates the message along with the capture;
                // otherwise the pending mail is cancelled along with the release.
                if (receipts.stream().anyMatch(entry -> entry instanceof MailReceipts.Sent sent && sent.mail().equals(reservation.id())))
                    require(reservations.capture(reservation.kind(), reservation.id(), c -> mail.activate(c, reservation.id())));
                else require(reservations.release(reservation.kind(), reservation.id(), c -> mail.cancelPending(c, reservation.id())));
            }
        } catch (Exception exception) {
            // The message names the kind and id so the retained hold can be found; the reservation
            // row is not changed.
            warning.accept("Offline reservation " + identity.kind() + "/" + identity.id() + " retained: " + exception.getMessage());
        }
    }

    /**
     * Rejected or any other non-Committed result becomes an SQLException, so the per-reservation
     * catch reports it.
     */
    private static void require(EconomyResult.Mutation result) throws SQLException {
        if (!(result instanceof EconomyResult.Committed)) throw new SQLException("recovery did not confirm commit: " + result.getClass().getSimpleName());
    }
}
