/*
 * Holds one mail row in a record whose constructor requires the non-nullable fields and enforces
 * the gift and text item rules. Factories build fresh text and pending gift rows, and helpers give
 * the label shown to players and the expiry test.
 */
package codes.castled.allium.mail;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One {@code mail} row. Plain state, no behaviour.
 *
 * <p>{@code sender} may be {@code null}; {@code senderName} is what is
 * displayed. {@code items} is the encoded item blob of a gift (see
 * {@link MailItemCodec}) and {@code null} for text mail; {@code itemCount} is
 * stored alongside it. {@code state} and {@code claimToken} track the gift
 * claim. {@code number}, when positive, is the identifier shown to players.
 */
public record MailRecord(UUID id, UUID recipient, @Nullable UUID sender, String senderName,
        MailKind kind, @Nullable String body, @Nullable String items, int itemCount, MailState state,
        @Nullable UUID claimToken, @Nullable String claimOwner, String origin, boolean unread,
        long createdAt, long expiresAt, String source, @Nullable String sourceRef, long version,
        int number) {

    /** The source of mail created by this plugin. */
    public static final String SOURCE_ALLIUM = "allium";

    public MailRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(recipient, "recipient");
        Objects.requireNonNull(senderName, "senderName");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(source, "source");
        // A gift needs an item blob and a count of at least 1; only the lower bound of the count
        // is checked here.
        if (kind == MailKind.GIFT) {
            if (items == null || itemCount < 1) {
                throw new IllegalArgumentException("a gift carries at least one item stack");
            }
        }
        // Text mail must have null items; its itemCount is not checked.
        if (kind == MailKind.TEXT && items != null) {
            throw new IllegalArgumentException("text mail carries no items");
        }
    }

    /** A fresh text message, ready to read. */
    public static MailRecord text(UUID id, UUID recipient, @Nullable UUID sender, String senderName,
                                  String body, String origin, long createdAt, long expiresAt) {
        // Text starts READY and unread, with version and number 0, so label shows the short id.
        return new MailRecord(id, recipient, sender, senderName, MailKind.TEXT, body, null, 0,
                MailState.READY, null, null, origin, true, createdAt, expiresAt, SOURCE_ALLIUM, null, 0L, 0);
    }

    /** A fresh gift in the pending state, with no expiry. */
    public static MailRecord pendingGift(UUID id, UUID recipient, UUID sender, String senderName,
                                         @Nullable String body, String items, int itemCount,
                                         String origin, long createdAt) {
        // A gift starts PENDING with no claim token or owner, and expiresAt 0, so expired always
        // returns false for it.
        return new MailRecord(id, recipient, sender, senderName, MailKind.GIFT, body, items, itemCount,
                MailState.PENDING, null, null, origin, true, createdAt, 0L, SOURCE_ALLIUM, null, 0L, 0);
    }

    /** The first 8 characters of the id. */
    public String shortId() {
        // A UUID string always begins with 8 hex digits before its first hyphen, so the substring
        // never runs short.
        return id.toString().substring(0, 8);
    }

    /** The identifier shown for this mail: its number when set, otherwise its short id. */
    public String label() {
        // A number of 0 or below selects the short id: number 12 shows 12, number 0 shows the
        // first 8 characters of the id.
        return number > 0 ? Integer.toString(number) : shortId();
    }

    /** Whether the mail has expired at {@code now} (never, for {@code expiresAt == 0}). */
    public boolean expired(long now) {
        // The deadline is inclusive: expiresAt 5,000 counts as expired at now 5,000 but not at
        // 4,999.
        return expiresAt > 0 && expiresAt <= now;
    }

    @Override
    public @Nullable UUID sender() {
        return sender;
    }

    @Override
    public @Nullable String body() {
        return body;
    }

    @Override
    public @Nullable String items() {
        return items;
    }

    @Override
    public @Nullable UUID claimToken() {
        return claimToken;
    }

    @Override
    public @Nullable String claimOwner() {
        return claimOwner;
    }

    @Override
    public @Nullable String sourceRef() {
        return sourceRef;
    }
}
