/*
 * Holds styled text as an immutable list of per-code-point glyphs and turns it back into strings.
 * toLegacy walks the glyphs once, tracking the colour and decorations its emitted codes have put
 * in effect. It appends section codes only when the next glyph's style differs, using appendColor,
 * appendHexColor and appendDecorations to build them. toPlainText keeps only the code points.
 * StyledGlyph is the value type each glyph is stored as, and hasSameStyle lets callers group runs
 * of equal style.
 */
package codes.castled.allium.text;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable styled text as an ordered list of <em>glyphs</em> – one per Unicode
 * code point, each carrying its own colour and decorations.
 *
 * <p>Each glyph's colour is one of:</p>
 *
 * <ul>
 *   <li>{@code rgb} != -1 – a literal 24-bit colour, emitted as a
 *       {@code §x§R§R§G§G§B§B} section sequence;</li>
 *   <li>{@code legacyColorChar} != '\0' – a classic section-colour binding,
 *       emitted as a single {@code §&lt;char&gt;} section;</li>
 *   <li>neither – no colour.</li>
 * </ul>
 *
 * <p>{@link #toLegacy()} re-emits the text in Bukkit section form (with explicit
 * resets so decorations and colours don't bleed), and {@link #toPlainText()}
 * drops the formatting, keeping the text.</p>
 */
public final class FormattedText {
    /**
     * Decoration bit flag for the obfuscated (magic scramble) style.
     */
    public static final byte DEC_OBFUSCATED = 0x01;
    /**
     * Decoration bit flag for the bold style.
     */
    public static final byte DEC_BOLD = 0x02;
    /**
     * Decoration bit flag for the strikethrough style.
     */
    public static final byte DEC_STRIKETHROUGH = 0x04;
    /**
     * Decoration bit flag for the underlined style.
     */
    public static final byte DEC_UNDERLINED = 0x08;
    /**
     * Decoration bit flag for the italic style.
     */
    public static final byte DEC_ITALIC = 0x10;

    /**
     * A shared empty {@code FormattedText}.
     */
    public static final FormattedText EMPTY = new FormattedText(Collections.emptyList());

    /**
     * Holds either the shared empty list or an unmodifiable copy, so nothing outside can change
     * the glyphs after construction.
     */
    private final List<StyledGlyph> glyphs;

    /**
     * Creates a formatted text from the given glyph list.
     *
     * @param glyphs the glyphs to copy
     */
    public FormattedText(List<StyledGlyph> glyphs) {
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen, and it
        // throws NullPointerException on a null element; a null list fails at isEmpty.
        this.glyphs = glyphs.isEmpty() ? Collections.emptyList() : List.copyOf(glyphs);
    }

    /**
     * @return the immutable list of styled glyphs
     */
    public List<StyledGlyph> glyphs() {
        return glyphs;
    }

    /**
     * @return {@code true} when this text has no glyphs
     */
    public boolean isEmpty() {
        return glyphs.isEmpty();
    }

    /**
     * @return the number of glyphs (code points)
     */
    public int length() {
        // Counts code points, not UTF-16 units, so a supplementary character is one glyph but two
        // chars.
        return glyphs.size();
    }

    /**
     * @return the text in section-code form, emitting colour, decoration and
     *         reset codes only where the style changes
     */
    public String toLegacy() {
        if (glyphs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(glyphs.size() * 4);

        // Tracks the style that the codes emitted so far have put in effect, starting uncoloured
        // with no decorations as a legacy string does.
        int activeRgb = -1;
        char activeChar = 0;
        byte activeDec = 0;
        for (StyledGlyph g : glyphs) {
            boolean hadEmpty = activeRgb == -1 && activeChar == 0;
            boolean nowEmpty = g.rgb == -1 && g.legacyColorChar == 0;
            // decoDropped is set when a decoration in effect is missing from this glyph; legacy
            // codes cannot switch off a single decoration, so this case forces either a reset or a
            // fresh colour code.
            boolean decoDropped = (activeDec & ~g.decorations) != 0;
            boolean colorChanged = activeRgb != g.rgb || activeChar != g.legacyColorChar;

            // A reset is used only when the glyph is uncoloured and a colour or decoration must be
            // cleared, since §r is the only way back to no colour. For example, red bold a, red b,
            // uncoloured c (legacy char c) gives §c§la§cb§rc: b drops bold while keeping a colour,
            // so §c is re-sent, and c loses the colour, so §r is sent.
            boolean needReset = (!hadEmpty && nowEmpty) || (decoDropped && nowEmpty);
            if (needReset) {
                sb.append('§').append('r');
                activeRgb = -1;
                activeChar = 0;
                activeDec = 0;
                // needReset implies nowEmpty here, so this always becomes false and no colour code
                // follows the §r.
                colorChanged = !nowEmpty;
            }

            // A colour code also clears decorations, so it doubles as a partial reset.
            if (colorChanged || (decoDropped && !nowEmpty)) {
                appendColor(sb, g.rgb, g.legacyColorChar);
                activeRgb = g.rgb;
                activeChar = g.legacyColorChar;
                activeDec = 0;
            }

            // Only decorations not yet in effect are emitted; after a colour code or reset
            // activeDec is zero, so all of the glyph's decorations are sent again.
            byte newDec = (byte) (g.decorations & ~activeDec);
            if (newDec != 0) {
                appendDecorations(sb, newDec);
                // Taking the full mask is correct because the branches above leave no active
                // decoration outside this glyph's mask.
                activeDec = g.decorations;
            }

            sb.appendCodePoint(g.codePoint);
        }
        return sb.toString();
    }

    /**
     * @return the text with all styling dropped, as a plain Unicode string
     */
    public String toPlainText() {
        if (glyphs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(glyphs.size());
        for (StyledGlyph g : glyphs) {
            sb.appendCodePoint(g.codePoint);
        }
        return sb.toString();
    }

    /**
     * Emits the full-RGB sequence for an RGB colour.
     *
     * @param sb the buffer to append to
     * @param rgb the 24-bit RGB colour
     */
    public static void appendHexColor(StringBuilder sb, int rgb) {
        sb.append('§').append('x');
        // Walks the six nibbles from the top of the 24-bit value down, each written as a lowercase
        // hex digit after its own section sign, and never reads bits above 23. For 0xFF8800 this
        // gives §x§f§f§8§8§0§0.
        for (int shift = 20; shift >= 0; shift -= 4) {
            sb.append('§').append(Character.forDigit((rgb >> shift) & 0xF, 16));
        }
    }

    /**
     * Emits the colour part of a glyph's style, preferring a legacy-char binding
     * over an RGB one.
     */
    private static void appendColor(StringBuilder sb, int rgb, char legacyColorChar) {
        // When both are set the legacy char wins and the RGB value is never written; with neither,
        // nothing is appended.
        if (legacyColorChar != 0) {
            sb.append('§').append(legacyColorChar);
        } else if (rgb != -1) {
            appendHexColor(sb, rgb);
        }
    }

    /**
     * Emits the section codes for the given decoration bitmask.
     */
    private static void appendDecorations(StringBuilder sb, byte decorations) {
        // Codes come out in the fixed order k, l, m, n, o, whatever order the bits were set in.
        if ((decorations & DEC_OBFUSCATED) != 0) sb.append('§').append('k');
        if ((decorations & DEC_BOLD) != 0) sb.append('§').append('l');
        if ((decorations & DEC_STRIKETHROUGH) != 0) sb.append('§').append('m');
        if ((decorations & DEC_UNDERLINED) != 0) sb.append('§').append('n');
        if ((decorations & DEC_ITALIC) != 0) sb.append('§').append('o');
    }

    /**
     * One styled code point. {@code rgb == -1} means the colour is not RGB (a
     * {@linkplain #legacyColorChar() legacy binding}, or nothing at all).
     *
     * <p>Immutable value object — one per code point — carrying its style as a
     * plain {@code (rgb, legacyColorChar, decorations)} triple.
     */
    public static final class StyledGlyph {
        private final int codePoint;
        private final int rgb;
        private final char legacyColorChar;
        private final byte decorations;

        /**
         * Creates a styled glyph.
         *
         * @param codePoint the Unicode code point
         * @param rgb the 24-bit RGB colour, or {@code -1} for none
         * @param legacyColorChar the section binding char, or {@code \0} for none
         * @param decorations the decoration bit mask
         */
        public StyledGlyph(int codePoint, int rgb, char legacyColorChar, byte decorations) {
            this.codePoint = codePoint;
            this.rgb = rgb;
            this.legacyColorChar = legacyColorChar;
            this.decorations = decorations;
        }

        /**
         * @return the Unicode code point
         */
        public int codePoint() {
            return codePoint;
        }

        /**
         * @return the 24-bit RGB colour, or {@code -1} for none
         */
        public int rgb() {
            return rgb;
        }

        /**
         * @return the section binding char, or {@code \0} for no binding
         */
        public char legacyColorChar() {
            return legacyColorChar;
        }

        /**
         * @return the decoration bit mask
         */
        public byte decorations() {
            return decorations;
        }

        /**
         * @param decoration a {@code DEC_*} flag
         * @return {@code true} when that decoration is set
         */
        public boolean hasDecoration(byte decoration) {
            return (decorations & decoration) != 0;
        }

        /**
         * @param other the glyph to compare
         * @return {@code true} when colour and decorations match (code point ignored)
         */
        public boolean hasSameStyle(StyledGlyph other) {
            // Leaves out the code point so SpigotComponents can merge consecutive glyphs into one
            // run; a null argument is simply unequal.
            return other != null
                    && rgb == other.rgb
                    && legacyColorChar == other.legacyColorChar
                    && decorations == other.decorations;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StyledGlyph that)) return false;
            // All four fields take part, unlike in hasSameStyle, and hashCode hashes the same four
            // so equal glyphs hash alike.
            return codePoint == that.codePoint
                    && rgb == that.rgb
                    && legacyColorChar == that.legacyColorChar
                    && decorations == that.decorations;
        }

        @Override
        public int hashCode() {
            return Objects.hash(codePoint, rgb, legacyColorChar, decorations);
        }
    }
}
