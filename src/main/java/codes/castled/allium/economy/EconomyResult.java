/*
 * Outcome types for reading a balance and for applying a change. Callers switch over the sealed
 * Balance and Mutation interfaces, and their permits lists fix every case such a switch must
 * handle.
 */
package codes.castled.allium.economy;

import java.util.UUID;

public final class EconomyResult {
    private EconomyResult() {}

    public sealed interface Balance permits Found, Missing, Unavailable {}

    public record Found(Money book, Money reserved, long version) implements Balance {
        public Money available() { return book.minus(reserved); }
    }

    public record Missing() implements Balance {}

    /**
     * Implements both interfaces, so one value can answer either a balance read or a mutation.
     */
    public record Unavailable(String diagnostic) implements Balance, Mutation {}

    public sealed interface Mutation permits Committed, Rejected, Unknown, Unavailable {}

    public record Committed(UUID operationId, Found source, Found recipient,
                            boolean replay) implements Mutation {}

    public record Rejected(UUID operationId, String reason, Found source,
                           Found recipient) implements Mutation {
        /**
         * Leaves both account snapshots null.
         */
        public Rejected(UUID operationId, String reason) {
            this(operationId, reason, null, null);
        }
    }

    public record Unknown(UUID operationId, String diagnostic) implements Mutation {}
}
