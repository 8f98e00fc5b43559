/*
 * One row of allium_economy_tax_history in the column order of TaxHistoryRepository: the tax
 * itself (operation, player, amount, rate in basis points, balance before, imposer, time) and its
 * refund, whose amount and rate are zero and whose operation and time are null while unrefunded.
 */
package codes.castled.allium.economy;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record TaxHistoryRecord(long id, UUID operationId, UUID playerUuid, String playerName,
        Money amount, int percentageBps, Money balanceBefore, String imposer, long createdAt,
        boolean refunded, Money refundAmount, int refundPercentageBps, @Nullable String refunder,
        @Nullable UUID refundOperationId, @Nullable Long refundedAt) {
}
