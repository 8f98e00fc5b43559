/*
 * Helpers for clearing chat: they bound how many blank lines are sent and produce blank lines that
 * differ from each other.
 */
package codes.castled.allium.chat;

public final class ChatClear {
    private static final char[] SPACES = {' ', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006',
        '\u2007', '\u2008', '\u2009', '\u200a'};

    private ChatClear() {}

    public static int entries(final int requested) {
        // For example, 0 or less gives 0, 50 gives 100, and 5000 gives 4096.
        return requested <= 0 ? 0 : Math.max(100, Math.min(4096, requested));
    }

    /**
     * Writes `sequence` as five base-12 digits of space characters, least significant first, so
     * values below 12^5 = 248832 give distinct strings.
     */
    public static String blankLine(int sequence) {
        final var value = new char[5];
        for (var index = 0; index < value.length; index++) {
            value[index] = SPACES[sequence % SPACES.length];
            sequence /= SPACES.length;
        }
        return new String(value);
    }
}
