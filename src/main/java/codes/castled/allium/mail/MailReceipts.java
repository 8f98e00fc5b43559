/*
 * Converts a stored receipt string to a list of typed entries and back: parse splits on semicolons
 * and hands each trimmed piece to parseOne, and format joins each entry's encode output with
 * semicolons. Anything parseOne cannot read becomes Unknown holding the trimmed text, so a parse
 * followed by format keeps it.
 */
package codes.castled.allium.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Parses and formats a stored list of mail receipts: {@code ;}-separated
 * entries, each either {@code S/<mail>} or {@code C/<mail>/<token>/<amounts>}.
 * Entries this reader does not understand are kept verbatim.
 */
public final class MailReceipts {

    /** One parsed receipt. */
    public sealed interface Entry permits Sent, Claimed, Unknown {
        String encode();
    }

    /** A receipt recording that a mail was sent. */
    public record Sent(UUID mail) implements Entry {
        public Sent {
            Objects.requireNonNull(mail, "mail");
        }
        @Override
        public String encode() {
            return "S/" + mail;
        }
    }

    /** A receipt recording a claim of a mail, with its token and the delivered amounts. */
    public record Claimed(UUID mail, UUID token, List<Integer> delivered) implements Entry {

        /**
         * The explicit canonical constructor stores an immutable copy, so later changes to the
         * caller's list do not show in the record.
         */
        public Claimed(UUID mail, UUID token, List<Integer> delivered) {
            Objects.requireNonNull(mail, "mail");
            Objects.requireNonNull(token, "token");
            List<Integer> copy = List.copyOf(delivered);
            for (Integer amount : copy) {
                if (amount < 0) {
                    throw new IllegalArgumentException("a delivered amount is never negative");
                }
            }
            this.mail = mail;
            this.token = token;
            this.delivered = copy;
        }

        @Override
        public String encode() {
            StringBuilder out = new StringBuilder("C/").append(mail).append('/').append(token).append('/');
            for (int i = 0; i < delivered.size(); i++) {
                // Amounts are comma-joined with nothing before the first; an empty list yields
                // C/mail/token/ with nothing after the last slash, which parseOne reads back as an
                // empty list.
                out.append(i == 0 ? "" : ",").append(delivered.get(i));
            }
            return out.toString();
        }
    }

    /** Kept verbatim by a reader that does not understand it. */
    public record Unknown(String raw) implements Entry {
        @Override
        public String encode() {
            return raw;
        }
    }

    private MailReceipts() {
    }

    /** Every entry is kept, malformed ones as {@link Unknown}. */
    public static List<Entry> parse(String stored) {
        List<Entry> entries = new ArrayList<>();
        // Null, empty or whitespace-only input gives an empty, modifiable list.
        if (stored == null || stored.isBlank()) {
            return entries;
        }
        // Blank pieces, such as from ;; or a trailing semicolon, are dropped, so format will not
        // reproduce them.
        for (String raw : stored.split(";")) {
            if (!raw.isBlank()) {
                entries.add(parseOne(raw.trim()));
            }
        }
        return entries;
    }

    private static Entry parseOne(String raw) {
        // The -1 limit keeps trailing empty parts, so C/a/b/ still splits into four parts.
        String[] parts = raw.split("/", -1);
        // UUID.fromString, Integer.parseInt (through NumberFormatException) and Claimed's
        // negative-amount check all throw IllegalArgumentException, so any of them sends the piece
        // to Unknown; a wrong tag or part count does too.
        try {
            if (parts[0].equals("S") && parts.length == 2) {
                return new Sent(UUID.fromString(parts[1]));
            }
            if (parts[0].equals("C") && parts.length == 4) {
                java.util.List<Integer> delivered = new java.util.ArrayList<>();
                if (!parts[3].isEmpty()) {
                    for (String value : parts[3].split(",")) {
                        delivered.add(Integer.parseInt(value));
                    }
                }
                return new Claimed(UUID.fromString(parts[1]), UUID.fromString(parts[2]), delivered);
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed by this reader's rules; preserved below.
        }
        return new Unknown(raw);
    }

    public static String format(List<Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            if (!out.isEmpty()) {
                out.append(';');
            }
            out.append(entry.encode());
        }
        return out.toString();
    }
}
