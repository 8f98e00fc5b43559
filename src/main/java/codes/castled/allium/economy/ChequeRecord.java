/*
 * One row of allium_economy_cheques as ChequeRepository writes and reads it. The state is the raw
 * stored string (PENDING, ISSUED, VOIDED or REDEEMED); the issuer, the operation ids, the redeemer
 * and the redemption time may be null.
 */
package codes.castled.allium.economy;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record ChequeRecord(UUID chequeId, Money amount, Money tax, @Nullable UUID issuerUuid,
        String issuerName, boolean adminIssued, String state, @Nullable UUID issueOperationId,
        @Nullable UUID redeemOperationId, @Nullable UUID redeemerUuid, long createdAt,
        @Nullable Long redeemedAt) {
}
