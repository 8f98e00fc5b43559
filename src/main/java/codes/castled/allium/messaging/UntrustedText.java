/*
 * Turns raw player chat into styled glyphs while letting through only the markup the sender has
 * permission for. Input is cleaned, then neutralize swaps the '&', '#' or '<' of each forbidden
 * carrier for a private sentinel. The formatter parses the result once, and parse maps sentinel
 * glyphs back so they show as plain characters. An Allow, resolved once from a permission
 * predicate, is passed to every check. insert reuses a fourth sentinel to find the placeholder in
 * a template.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Defangs untrusted input before it is parsed. Only the style permissions a sender
 * holds survive as markup; everything else is carried through as literal text.
 *
 * <p>{@link #insert} substitutes an already parsed message into a template at the
 * {@code {message}} placeholder. The private sentinel code points are stripped from
 * input so a player can never forge one.
 */
public final class UntrustedText {

    /** Permission that preserves player legacy color/format codes ({@code &0-9a-fk-or}). */
    public static final String COLOR = "allium.msg.color";

    /** Permission that preserves player literal hex ({@code &#RRGGBB}, {@code #RRGGBB}, Bungee run). */
    public static final String HEX = "allium.msg.hex";

    /** Permission that preserves player MiniMessage gradient tags. */
    public static final String GRADIENT = "allium.msg.gradient";

    /**
     * Private-use sentinels that hide disallowed carriers during the formatter pass and
     * mark the message slot in templates. They cannot collide with player text because
     * they are stripped during cleaning.
     */
    private static final char AMP = '\uE000';
    private static final char HASH = '\uE001';
    private static final char LT = '\uE002';
    /**
     * clean drops the whole range from AMP to SLOT, so these four values must stay contiguous and
     * in this order.
     */
    private static final char SLOT = '\uE003';

    private UntrustedText() {
    }

    /** The literal markup the sender is allowed to keep, as resolved permissions. */
    public record Allow(boolean color, boolean hex, boolean gradient) {
        /**
         * Every carrier is neutralized, so all markup shows as literal text.
         */
        public static final Allow NONE = new Allow(false, false, false);

        /**
         * Each permission is tested exactly once, so later checks see a fixed snapshot.
         */
        public static Allow of(Predicate<String> granted) {
            return new Allow(granted.test(COLOR), granted.test(HEX), granted.test(GRADIENT));
        }
    }

    /**
     * Strips section signs, ISO control characters (newline, CR, tab, backspace, and the
     * like) and the private sentinels.
     */
    public static String clean(String raw) {
        // Works per UTF-16 unit: surrogates are not ISO controls, so supplementary characters
        // survive. Empty input returns empty.
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Section signs are dropped whatever the Allow, because neutralize only gates the '&'
            // forms.
            if (c == '§'
                    || Character.isISOControl(c)
                    || c >= AMP && c <= SLOT) {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Cleans, neutralizes the syntax the caller may not use, then parses once. Each
     * carrier only reaches the formatter if its permission is held; everything else is
     * emitted inert and rides through as plain text.
     */
    public static FormattedText parse(String raw, Allow allow) {
        // Clean must come first so a typed sentinel cannot pass through neutralize and be turned
        // back into a real carrier below.
        FormattedText parsed = TextFormatter.parse(neutralize(clean(raw), allow));
        // Translate the neutralizing sentinels back to their real characters; every other
        // glyph passes through untouched.
        List<FormattedText.StyledGlyph> glyphs = new ArrayList<>(parsed.glyphs().size());
        for (FormattedText.StyledGlyph glyph : parsed.glyphs()) {
            // A restored character keeps whatever style the formatter gave its position.
            int cp = switch (glyph.codePoint()) {
                case AMP -> '&';
                case HASH -> '#';
                case LT -> '<';
                default -> glyph.codePoint();
            };
            // Unchanged glyphs are reused as the same instance and only the three sentinel kinds
            // are rebuilt.
            glyphs.add(cp == glyph.codePoint() ? glyph : new FormattedText.StyledGlyph(
                    cp,
                    glyph.rgb(),
                    glyph.legacyColorChar(),
                    glyph.decorations()));
        }
        return new FormattedText(glyphs);
    }

    /**
     * Rewrites the syntax the caller may not use into inert sentinels so the single
     * formatter pass carries it as literal instead of parsing style.
     */
    static String neutralize(String s, Allow allow) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // An '&' at the last index fails this test and is appended as a plain '&'.
            if (c == '&' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                // "&#ff8800" is 8 characters and is gated by hex.
                if (next == '#' && hexRun(s, i + 2, 6)) {
                    i = keepOrNeutralize(s, i, 8, allow.hex(), out);
                    continue;
                }
                // The Bungee run "&x&f&f&8&8&0&0" is 2 + 12 = 14 characters. It is also gated by
                // hex.
                if ((next == 'x' || next == 'X') && bungeeHex(s, i + 2)) {
                    i = keepOrNeutralize(s, i, 14, allow.hex(), out);
                    continue;
                }
                // Color and format codes share the color permission. Without it, "&c" becomes
                // sentinel + 'c', which parse restores to the text "&c".
                if (TextFormatter.legacyColorIndex(Character.toLowerCase(next)) != -1
                        || "klmnor".indexOf(Character.toLowerCase(next)) != -1) {
                    i = keepOrNeutralize(s, i, 2, allow.color(), out);
                    continue;
                }
            }
            // A bare "#RRGGBB" is 7 characters.
            if (c == '#' && hexRun(s, i + 1, 6)) {
                i = keepOrNeutralize(s, i, 7, allow.hex(), out);
                continue;
            }
            // The tag runs to the first '>' and is kept or neutralized as one unit, including any
            // '&', '#' or '<' inside it. "<>" and an unclosed '<' fall through unchanged.
            if (c == '<') {
                int end = s.indexOf('>', i + 1);
                if (end > i + 1) {
                    // Trimming and lowercasing make "< GRADIENT >" classify the same as
                    // "<gradient>".
                    String tag = s.substring(i + 1, end).trim().toLowerCase(Locale.ROOT);
                    // A further '<' before the closer means this one opens no tag: it is emitted
                    // inert and the later '<' is classified on its own.
                    if (tag.indexOf('<') >= 0) {
                        i = keepOrNeutralize(s, i, 1, false, out);
                        continue;
                    }
                    i = keepOrNeutralize(s, i, end + 1 - i, tagAllowed(tag, allow), out);
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Closing tags are classified like opening ones. Any tag starting with gradient or rainbow
     * needs the gradient permission, and a tag starting with "#" needs hex.
     */
    private static boolean tagAllowed(String tag, Allow allow) {
        String body = tag.startsWith("/") ? tag.substring(1) : tag;
        if (body.startsWith("gradient") || body.startsWith("rainbow")) {
            return allow.gradient();
        }
        if (body.startsWith("#")) {
            return allow.hex();
        }
        // Every other tag falls under the color permission, and any hex or legacy code in its
        // body must also be allowed.
        return allow.color() && neutralize(tag, allow).equals(tag);
    }

    private static int keepOrNeutralize(String s, int start, int length, boolean keep, StringBuilder out) {
        // The length is clamped so a run at the end of the string cannot overrun it.
        String run = s.substring(start, Math.min(s.length(), start + length));
        if (keep) {
            out.append(run);
        } else {
            // Swap the carrier characters for sentinels; every other character is emitted
            // unchanged and the formatter carries the run as literal text.
            out.append(run.replace('&', AMP).replace('#', HASH).replace('<', LT));
        }
        // The index always moves past the run, so the loop in neutralize always advances.
        return start + run.length();
    }

    private static boolean hexRun(String s, int start, int count) {
        // The bounds check runs first so charAt cannot throw. For example, hexRun("#12ab3", 1, 6)
        // fails because 7 > 6.
        if (start + count > s.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * start points just after "&x". Six pairs follow, each an '&' at an even offset and then a hex
     * digit.
     */
    private static boolean bungeeHex(String s, int start) {
        if (start + 12 > s.length()) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (s.charAt(start + i * 2) != '&' || Character.digit(s.charAt(start + i * 2 + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Substitutes {@code message} at the {@code {message}} placeholder of a template.
     * Inserted glyphs keep their own color and decorations where set and otherwise
     * inherit the template's style at the placeholder.
     */
    public static FormattedText insert(String template, FormattedText message) {
        // Every "{message}" becomes a slot, so the message repeats once per placeholder. A
        // template with no placeholder drops the message. The template itself is neither cleaned
        // nor neutralized.
        FormattedText parsed = TextFormatter.parse(template.replace("{message}", String.valueOf(SLOT)));
        List<FormattedText.StyledGlyph> out = new ArrayList<>(parsed.glyphs().size() + message.glyphs().size());
        for (FormattedText.StyledGlyph glyph : parsed.glyphs()) {
            if (glyph.codePoint() != SLOT) {
                out.add(glyph);
                continue;
            }
            for (FormattedText.StyledGlyph inserted : message.glyphs()) {
                // If either rgb or the legacy char is set, both come from the message glyph. If
                // neither is set, a glyph inside a gold template slot becomes gold. A non-zero
                // decorations value replaces the template's entirely, so a bold glyph does not
                // also pick up template italic.
                boolean own = inserted.rgb() != -1 || inserted.legacyColorChar() != '\0';
                out.add(new FormattedText.StyledGlyph(
                        inserted.codePoint(),
                        own ? inserted.rgb() : glyph.rgb(),
                        own ? inserted.legacyColorChar() : glyph.legacyColorChar(),
                        inserted.decorations() != 0 ? inserted.decorations() : glyph.decorations()));
            }
        }
        return new FormattedText(out);
    }
}
