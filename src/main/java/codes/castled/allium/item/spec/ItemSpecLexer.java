/*
 * Low-level scanning shared by the item spec readers and the other places that read the same
 * syntax (selector options, clear filters, lore lines). Text inside double quotes is opaque: a
 * separator or bracket there means nothing, and a backslash escapes the next character. Outside
 * quotes, [ ] and { } nest, and only separators at depth zero split; parentheses are plain text,
 * so a ":(" in a lore line cannot swallow the rest of the spec. The scanners are lenient
 * about unbalanced input: an unterminated quote runs to the end, and a stray closing bracket never
 * takes the depth below zero, so every input yields a result and stricter checks stay with the
 * callers.
 */
package codes.castled.allium.item.spec;

import java.util.ArrayList;
import java.util.List;

/** Quote- and bracket-aware helpers for item spec text. */
public final class ItemSpecLexer {
    private static final char QUOTE = '"';
    private static final char ESCAPE = '\\';

    private ItemSpecLexer() {}

    /**
     * Index of the first '[' or '{' outside quotes, which opens an item's component or NBT group,
     * or -1 when there is none. "diamond_sword[damage=3]" gives 13.
     */
    public static int indexOfOpenGroup(String text) {
        if (text == null) return -1;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == ESCAPE) i++;
                else if (c == QUOTE) quoted = false;
            } else if (c == QUOTE) {
                quoted = true;
            } else if (c == '[' || c == '{') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits at every separator outside quotes and brackets, keeping the pieces exactly as
     * written: no trimming, quotes and escapes left in place, and empty pieces kept, so "a,,b"
     * gives [a, , b] and "" gives [""]. For example, "type=zombie,name=\"a,b\"" splits into
     * [type=zombie, name="a,b"], and "x[a,b],y" into [x[a,b], y].
     */
    public static List<String> splitTopLevel(String text, char separator) {
        List<String> pieces = new ArrayList<>();
        if (text == null) return pieces;
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == ESCAPE) i++;
                else if (c == QUOTE) quoted = false;
                continue;
            }
            if (c == QUOTE) {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && depth > 0) {
                depth--;
            } else if (c == separator && depth == 0) {
                pieces.add(text.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(text.substring(start));
        return pieces;
    }

    /**
     * True when the whole text, ignoring surrounding whitespace, is one double-quoted string whose
     * closing quote is not escaped: "\"a b\"" is quoted, while "\"a\" b" and "\"a\\\"" are not.
     */
    public static boolean isQuoted(String text) {
        if (text == null) return false;
        String trimmed = text.strip();
        if (trimmed.length() < 2 || trimmed.charAt(0) != QUOTE) return false;
        for (int i = 1; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == ESCAPE) {
                i++;
            } else if (c == QUOTE) {
                // The first unescaped quote must be the last character.
                return i == trimmed.length() - 1;
            }
        }
        return false;
    }

    /**
     * Removes the quotes from a quoted text and resolves its escapes, so "\"say \\\"hi\\\"\""
     * becomes say "hi". Text that is not quoted is returned unchanged.
     */
    public static String unquote(String text) {
        if (!isQuoted(text)) return text;
        String trimmed = text.strip();
        StringBuilder out = new StringBuilder(trimmed.length() - 2);
        for (int i = 1; i < trimmed.length() - 1; i++) {
            char c = trimmed.charAt(i);
            if (c == ESCAPE && i + 1 < trimmed.length() - 1) {
                out.append(trimmed.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
