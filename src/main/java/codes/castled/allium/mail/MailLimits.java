/*
 * Holds the mail settings in a record whose compact constructor refuses any out-of-range value, so
 * every instance, DEFAULTS included, is within bounds; expiresAt turns the text expiry into a
 * per-row deadline.
 */
package codes.castled.allium.mail;

/**
 * The operator-tunable mail policy. Every value is checked against its bounds,
 * and an out-of-range value is rejected.
 */
public record MailLimits(int mailboxSize, int sendsPerWindow, long windowMillis, int bodyMaxLength,
                         long textExpiryMillis, int giftMaxItems) {

    /** Built-in defaults. */
    public static final MailLimits DEFAULTS =
            new MailLimits(50, 10, 60_000L, 256, 30L * 86_400_000L, 64);

    /** @throws IllegalArgumentException when any value is outside its bounds. */
    public MailLimits {
        if (mailboxSize < 1 || mailboxSize > 10_000) {
            throw new IllegalArgumentException("mail.mailbox-size must be from 1 to 10000 (got "
                    + mailboxSize + ")");
        }
        if (sendsPerWindow < 1 || sendsPerWindow > 10_000) {
            throw new IllegalArgumentException("mail.rate-limit.sends must be from 1 to 10000 (got "
                    + sendsPerWindow + ")");
        }
        // The window is in milliseconds, from one second (1,000) up to one day (86,400,000).
        if (windowMillis < 1_000L || windowMillis > 86_400_000L) {
            throw new IllegalArgumentException("mail.rate-limit.per-seconds must be from 1 to 86400");
        }
        if (bodyMaxLength < 1 || bodyMaxLength > 4096) {
            throw new IllegalArgumentException("mail.body-max-length must be from 1 to 4096 (got "
                    + bodyMaxLength + ")");
        }
        // Zero is allowed and means text mail never expires, as expiresAt shows.
        if (textExpiryMillis < 0L) {
            throw new IllegalArgumentException("mail.text-expiry-days must not be negative");
        }
        if (giftMaxItems < 1 || giftMaxItems > 2304) {
            throw new IllegalArgumentException("mail.gift.max-items must be from 1 to 2304 (got "
                    + giftMaxItems + ")");
        }
    }

    /** The expiry timestamp for a row created at {@code createdAt}, or 0 for none. */
    public long expiresAt(long createdAt) {
        // For example, createdAt 1,000 with a one-day expiry gives 86,401,000; with expiry 0 the
        // result is 0, which MailRecord.expired treats as never.
        return textExpiryMillis == 0L ? 0L : createdAt + textExpiryMillis;
    }
}
