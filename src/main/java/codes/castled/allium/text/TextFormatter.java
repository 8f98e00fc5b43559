/*
 * Converts a string mixing legacy ampersand or section-sign codes, inline hex tokens and
 * angle-bracket tags into a list of styled glyphs. One left-to-right scan keeps a stack of span
 * frames. Each frame holds the current inline color, the decoration bits and an optional color
 * source. Glyphs that are not yet colored are collected by the frame on top. When that frame is
 * popped, by a closing tag, a reset or the end of the text, its color source colors them by their
 * position within that frame. The mutable glyphs are then copied into an immutable FormattedText.
 */
package codes.castled.allium.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Parses inline color codes and span formatting tags into {@link FormattedText}.
 *
 * <h2>Supported tags</h2>
 *
 * <h3>Inline single-sided — no close needed</h3>
 * <ul>
 *   <li>{@code #RRGGBB} — colors the following glyphs until another inline tag appears</li>
 *   <li>{@code &#RRGGBB} / {@code §#RRGGBB} — same as {@code #RRGGBB} but treated as a complete token</li>
 *   <li>{@code &x&R&R&G&G&B&B} / {@code §x§…} — BungeeCord inline hex</li>
 *   <li>{@code &0}–{@code &f} / {@code §0}–{@code §f} — legacy color codes</li>
 *   <li>{@code &k} (obfuscated), {@code &l} (bold), {@code &m} (strikethrough),
 *       {@code &n} (underline), {@code &o} (italic), {@code &r} (reset)</li>
 *   <li>{@code <reset>} / {@code <r>} / {@code </reset>} — clears all active formatting/color</li>
 * </ul>
 *
 * <h3>Span tags — {@code <tag: args>} … {@code </tag>}</h3>
 * <ul>
 *   <li>{@code <gradient: c1: c2: …>} — spans its content with a gradient across the stop colors.
 *     <ul>
 *       <li>Each stop can be a hex {@code #rrggbb} or a legacy Minecraft color name (e.g. red, blue, gold)</li>
 *       <li>An optional trailing number after the last color, {@code <gradient: c1: c2: n>},
 *           is accepted and ignored</li>
 *     </ul>
 *   </li>
 *   <li>{@code <rainbow>} — hue-cycles across the span content</li>
 *   <li>{@code <rainbow:!>} — enables reverse rainbow</li>
 *   <li>{@code <rainbow:-0.5>} — applies a hue phase shift. Values with a magnitude of at most 1.0 are used as fractions,
 *       larger values are treated as degrees on the 0-360 degree hue wheel (i.e., 180 shifts by 180 degrees)</li>
 *   <li>{@code <rainbow:!0.5>} — combines reverse and phase shifting</li>
 *   <li>{@code <c:red>} / {@code <color:red>} — sets color by name for this span</li>
 *   <li>{@code <c:#ff0000>} / {@code <color:#ff0000>} — sets color by hex for this span</li>
 *   <li>{@code </c>} / {@code </color>} — closes a {@code <c:>} or {@code <color:>} span (1:1)</li>
 *   <li>{@code <bold>} etc. — sets bold for this span</li>
 *   <li>{@code </bold>} etc. — removes bold for this span (1:1)</li>
 * </ul>
 *
 * <h3>Non-color tags {@code §<letter>} / {@code &<letter>}</h3>
 * Any legacy formatting code that does not correspond to a named color ({@code &k},{@code &l},{@code &m},{@code &n},{@code &o})
 * is parsed and added to the current span's toggle decoration set. These do <b>not</b> create span frames.
 *
 * <h3>Toggle tags — toggle decoration for subsequent glyphs in the current span</h3>
 * <ul>
 *   <li>{@code <b>} / {@code <bold>}                  — bold</li>
 *   <li>{@code <i>} / {@code <italic>} / {@code <em>} — italic</li>
 *   <li>{@code <u>} / {@code <underlined>}             — underline</li>
 *   <li>{@code <st>} / {@code <strikethrough>}         — strikethrough</li>
 *   <li>{@code <obf>} / {@code <obfuscated>}           — obfuscated</li>
 *   <li>{@code </tag>}, {@code <!tag>}, or {@code <tag:false>} — remove toggled decoration from the current span</li>
 *   <li>{@code <reset>}                                — clears inherited formatting</li>
 * </ul>
 *
 * <h3>Precedence (highest wins)</h3>
 * <ol>
 *   <li>Inline single-sided color tokens in the current span.</li>
 *   <li>Span-scoped color tags (c, gradient, rainbow, or hex).</li>
 *   <li>Base color source passed to {@link #parse(String, GlyphColorSource)}.</li>
 * </ol>
 *
 * <h3>Notes</h3>
 * <ul>
 *   <li>Unknown or unrecognized tags are left verbatim in the output text.</li>
 * </ul>
 */
public final class TextFormatter {

    /**
     * RGB values of the sixteen legacy colors, indexed by legacyColorIndex: '0'–'9' map to 0–9 and
     * 'a'–'f' to 10–15.
     */
    private static final int[] LEGACY_RGB = {
        0x0000_00, 0x0000_AA, 0x00AA_00, 0x00AA_AA,
        0xAA00_00, 0xAA00_AA, 0xFFAA_00, 0xAAAA_AA,
        0x5555_55, 0x5555_FF, 0x55FF_55, 0x55FF_FF,
        0xFF55_55, 0xFF55_FF, 0xFFFF_55, 0xFFFF_FF
    };

    /**
     * Static utility; never instantiated.
     */
    private TextFormatter() {
    }

    /**
     * With a null base source, root-level glyphs that get no color keep rgb -1 and legacy char 0.
     */
    public static FormattedText parse(String text) {
        return parse(text, null);
    }

    /**
     * Parses legacy / MiniMessage-style text and applies a base glyph color source.
     *
     * <p>The supplied base color source is applied only if no explicit color change (inline color token or
     * {@code <c:...>}, {@code <color:...>}) occurs before the glyph is appended. Decoration tags still add to the base style.
     *
     * <p>{@code <gradient>} and {@code <rainbow>} tags push color span frames onto a stack. These frames apply only to their enclosed text
     * and override the enclosing colors. Closing tags (like {@code </gradient>}, {@code </color>}) pop the matching frame.
     */
    public static FormattedText parse(String text, GlyphColorSource baseColorSource) {
        // Returns the shared empty result before any allocation, so null and "" give the same
        // output.
        if (text == null || text.isEmpty()) {
            return FormattedText.EMPTY;
        }

        // Sized to the text length, an upper bound, since every glyph consumes at least one char.
        List<MutableGlyph> glyphs = new ArrayList<>(text.length());
        Deque<SpanFrame> stack = new ArrayDeque<>();
        // The root frame carries the base color source and no inline color. popMatchingFrame never
        // pops the last frame, so only a reset or the end of input removes it.
        stack.push(new SpanFrame("root", baseColorSource, -1, (char) 0, (byte) 0));

        int index = 0;
        int length = text.length();
        while (index < length) {
            char current = text.charAt(index);

            if (current == '<') {
                int close = text.indexOf('>', index + 1);
                // Requires a non-empty body, so "<>" and a '<' with no later '>' fall through. An
                // unrecognized tag also falls through: its '<' becomes a glyph and the characters
                // after it are scanned normally, which is how unknown tags stay verbatim.
                if (close > index + 1) {
                    String tag = text.substring(index + 1, close);
                    if (tryApplyTag(tag, stack)) {
                        index = close + 1;
                        continue;
                    }
                }
            }

            // Codes with '&' or '§' need at least one following char. An unmatched code such as
            // "&z" falls through and the prefix is kept as a literal glyph.
            if ((current == '&' || current == '§') && index + 1 < length) {
                char code = text.charAt(index + 1);
                // "&#RRGGBB" is 8 chars: prefix, '#', and six hex digits. For example "&#ff8800"
                // sets the top frame's inline rgb to 0xFF8800.
                if (code == '#' && index + 8 <= length && isHexRun(text, index + 2, 6)) {
                    int rgb = Integer.parseInt(text.substring(index + 2, index + 8), 16);
                    stack.peek().setInlineHex(rgb);
                    index += 8;
                    continue;
                }
                // BungeeCord form is 'x' plus six prefix/digit pairs, 14 chars in total, which is
                // checked before tryParseBungeeHex reads them by index.
                if ((code == 'x' || code == 'X') && index + 14 <= length) {
                    int rgb = tryParseBungeeHex(text, index + 2);
                    if (rgb != -1) {
                        stack.peek().setInlineHex(rgb);
                        index += 14;
                        continue;
                    }
                }
                // Lower-casing makes "&C" and "&c" equivalent, since legacyColorIndex and
                // decorationFlag accept only lower case.
                char lower = Character.toLowerCase(code);
                int legacyIndex = legacyColorIndex(lower);
                if (legacyIndex != -1) {
                    // Color codes also clear the frame's decorations, so in "&lA&cB" A is bold and
                    // B is not.
                    stack.peek().setInlineLegacy(lower, LEGACY_RGB[legacyIndex]);
                    index += 2;
                    continue;
                }
                byte flag = decorationFlag(lower);
                if (flag != 0) {
                    // Decoration codes OR their bit into the current frame, so "&l&o" gives bold
                    // and italic (2 | 16 = 18).
                    stack.peek().decorations = (byte) (stack.peek().decorations | flag);
                    index += 2;
                    continue;
                }
                // Checked after the color and decoration lookups, which both reject 'r'.
                if (lower == 'r') {
                    resetAll(stack);
                    index += 2;
                    continue;
                }
            }

            // A bare "#RRGGBB" needs seven chars. It is tried after the prefix branch so that
            // "&#…" is always taken as one token.
            if (current == '#' && index + 7 <= length && isHexRun(text, index + 1, 6)) {
                int rgb = Integer.parseInt(text.substring(index + 1, index + 7), 16);
                stack.peek().setInlineHex(rgb);
                index += 7;
                continue;
            }

            // Reads a full code point, so a surrogate pair becomes one glyph and index advances by
            // two.
            int cp = Character.codePointAt(text, index);
            SpanFrame top = stack.peek();
            int rgb = top.inlineRgb;
            char legacyChar = top.inlineLegacyChar;
            byte decorations = top.decorations;

            MutableGlyph glyph = new MutableGlyph(cp, rgb, legacyChar, decorations);
            // A glyph is deferred only when the top frame has a color source and no inline color
            // has been set in it. Inline tokens inside a gradient therefore take precedence, and
            // those glyphs are left out of the gradient's count.
            if (top.inlineRgb == -1 && top.inlineLegacyChar == (char) 0 && top.tagColorSource != null) {
                // Span colors are sampled over the whole span, so the glyph's color is resolved when the span closes.
                top.ownedGlyphs.add(glyph);
            }
            glyphs.add(glyph);
            index += Character.charCount(cp);
        }

        // Colors the glyphs still owned by frames left open. Each glyph belongs to at most one
        // frame, so the pop order does not affect the colors.
        while (!stack.isEmpty()) {
            SpanFrame frame = stack.pop();
            frame.resolveOwnedGlyphs();
        }

        // Input made only of tags and codes produces no glyphs and maps to the shared empty
        // result.
        if (glyphs.isEmpty()) {
            return FormattedText.EMPTY;
        }

        List<FormattedText.StyledGlyph> finalGlyphs = new ArrayList<>(glyphs.size());
        for (MutableGlyph mg : glyphs) {
            finalGlyphs.add(new FormattedText.StyledGlyph(
                mg.codePoint,
                mg.rgb,
                mg.legacyColorChar,
                mg.decorations
            ));
        }
        return new FormattedText(finalGlyphs);
    }

    /**
     * Tags are resolved first, so a gradient is emitted as its per-glyph legacy output and not as
     * the tag text.
     */
    public static String toLegacy(String text) {
        return parse(text).toLegacy();
    }

    /**
     * Removes tags and codes that were recognized. Unrecognized tags survive as text.
     */
    public static String stripFormatting(String text) {
        return parse(text).toPlainText();
    }

    // ── Tag dispatch ──────────────────────────────────────────────────────────

    private static boolean tryApplyTag(String body, Deque<SpanFrame> stack) {
        // Matching ignores case and surrounding spaces, so "< Bold >" acts like "<bold>".
        String lower = body.toLowerCase(Locale.ROOT).trim();
        if (lower.isEmpty()) {
            return false;
        }

        // reset
        if (lower.equals("reset") || lower.equals("r") || lower.equals("/reset")) {
            // The reset forms are checked before the closing-tag branch, because "/reset" would
            // otherwise be treated as a close.
            resetAll(stack);
            return true;
        }

        // closing tag
        if (lower.startsWith("/")) {
            // A closing tag returns true even when no frame matches, so a stray close such as
            // "</c>" is removed from the output.
            String name = lower.substring(1);
            if (name.equals("c") || name.equals("color")) {
                // Only frames opened with the "c:" or "color:" prefix are named "color-tag".
                // "<c:red>" is therefore closed by "</c>" and not by "</red>".
                popMatchingFrame(stack, "color-tag");
                return true;
            }
            // Uses a prefix match, so "</gradient:red:blue>" also closes the nearest gradient.
            if (name.startsWith("gradient")) {
                popMatchingFrame(stack, "gradient");
                return true;
            }
            if (name.startsWith("rainbow")) {
                popMatchingFrame(stack, "rainbow");
                return true;
            }
            // Every hex frame has the same tagType, so any "</#xxxxxx>" closes the nearest hex
            // span whatever its digits.
            if (name.startsWith("#") && name.length() == 7 && isHexRun(name, 1, 6)) {
                popMatchingFrame(stack, "hex");
                return true;
            }

            char namedColorChar = namedColorLegacyChar(name);
            if (namedColorChar != (char) 0) {
                popMatchingFrame(stack, "color:" + namedColorChar);
                return true;
            }

            // A closed decoration clears its bit only in the current frame. Frames do not share
            // bits, so the parent's decorations come back when the span is popped.
            byte decoFlag = tagDecorationFlag(name);
            if (decoFlag != 0) {
                SpanFrame currentScope = stack.peek();
                currentScope.decorations = (byte) (currentScope.decorations & ~decoFlag);
                return true;
            }
            // Unknown closing names stay in the output as literal text.
            return false;
        }

        // exclamation point toggle removal
        if (lower.startsWith("!") || lower.endsWith(":false")) {
            // Both "!bold" and "bold:false" reduce to "bold". If the name is not a decoration,
            // matching continues with the other forms below.
            String name = lower.startsWith("!") ? lower.substring(1) : lower.substring(0, lower.length() - ":false".length());
            byte decoFlag = tagDecorationFlag(name);
            if (decoFlag != 0) {
                SpanFrame currentScope = stack.peek();
                currentScope.decorations = (byte) (currentScope.decorations & ~decoFlag);
                return true;
            }
        }

        // gradient span
        if (lower.startsWith("gradient:")) {
            String colorsPart = lower.substring("gradient:".length());
            // Splits on ':' and trims each stop later, so "gradient: red: #00ff00: 3" gives stops
            // " red" and " #00ff00" after the trailing number is dropped.
            List<String> stops = new ArrayList<>(Arrays.asList(colorsPart.split(":")));
            if (!stops.isEmpty()) {
                String last = stops.get(stops.size() - 1);
                if (isNumber(last)) {
                    stops.remove(stops.size() - 1);
                }
            }
            // At least two stops are required. "gradient:red" and "gradient:" (a single empty
            // stop) are rejected and stay as text.
            if (stops.size() < 2) {
                return false;
            }
            int[] colors = new int[stops.size()];
            for (int i = 0; i < stops.size(); i++) {
                int rgb = parseColorStop(stops.get(i));
                if (rgb == -1) {
                    return false;
                }
                colors[i] = rgb;
            }
            SpanFrame parentScope = stack.peek();
            // A new span starts from the parent's decorations, but not from its inline color, so
            // glyphs inside are owned by the gradient until an inline token appears.
            stack.push(new SpanFrame("gradient", GlyphColorSource.gradient(colors), -1, (char) 0, parentScope.decorations));
            return true;
        }

        // rainbow span
        if (lower.equals("rainbow") || lower.startsWith("rainbow:")) {
            double phase = 0.0;
            boolean reverse = false;
            if (lower.startsWith("rainbow:")) {
                // The argument after "rainbow:" may start with '!' for reverse; the rest is an
                // optional number.
                String power = lower.substring("rainbow:".length()).trim();
                if (power.startsWith("!")) {
                    reverse = true;
                    power = power.substring(1).trim();
                }
                if (!power.isEmpty()) {
                    try {
                        double val = Double.parseDouble(power);
                        // Magnitudes above 1 are read as degrees. "rainbow:180" gives phase 0.5,
                        // while "rainbow:-0.5" and "rainbow:1" are used as is.
                        if (Math.abs(val) > 1.0) {
                            phase = val / 360.0;
                        } else {
                            phase = val;
                        }
                    } catch (NumberFormatException ignored) {
                        // A non-numeric argument rejects the whole tag, so it stays as literal
                        // text.
                        return false;
                    }
                }
            }
            SpanFrame parentScope = stack.peek();
            stack.push(new SpanFrame("rainbow", GlyphColorSource.rainbow(phase, reverse), -1, (char) 0, parentScope.decorations));
            return true;
        }

        // hex span
        if (lower.startsWith("#") && lower.length() == 7 && isHexRun(lower, 1, 6)) {
            // "<#ff0000>" opens a solid-color span with a color source, so its glyphs are colored
            // when the span closes.
            int rgb = Integer.parseInt(lower.substring(1, 7), 16);
            SpanFrame parentScope = stack.peek();
            stack.push(new SpanFrame("hex", GlyphColorSource.solid(rgb), -1, (char) 0, parentScope.decorations));
            return true;
        }

        // color span
        String c = null;
        boolean prefixed = false;
        // For prefixed tags the first colon is the one right after "c" or "color", so the rest
        // becomes the color value.
        int colonIndex = lower.indexOf(':');
        if (lower.startsWith("c:") || lower.startsWith("color:")) {
            prefixed = true;
            c = lower.substring(colonIndex + 1).trim();
        } else {
            // An unprefixed body is tried as a bare color name, e.g. "<gold>".
            c = lower;
        }

        // hex span in <c:> or color tag
        if (prefixed && c.startsWith("#") && c.length() == 7 && isHexRun(c, 1, 6)) {
            // Only the prefixed form reaches here with a hex value, since the unprefixed
            // "<#rrggbb>" was handled above.
            int rgb = Integer.parseInt(c.substring(1), 16);
            SpanFrame parentScope = stack.peek();
            stack.push(new SpanFrame("color-tag", GlyphColorSource.solid(rgb), -1, (char) 0, parentScope.decorations));
            return true;
        }

        // A named color uses the inline fields and no color source, so its glyphs get the rgb and
        // the legacy char right away.
        char namedColorChar = namedColorLegacyChar(c);
        if (namedColorChar != (char) 0) {
            SpanFrame parentScope = stack.peek();
            int rgb = LEGACY_RGB[legacyColorIndex(namedColorChar)];
            // Unprefixed names get a per-color key, so "<red>" is closed by "</red>" but not by
            // "</blue>" or "</c>".
            String frameName = prefixed ? "color-tag" : ("color:" + namedColorChar);
            stack.push(new SpanFrame(frameName, null, rgb, namedColorChar, parentScope.decorations));
            return true;
        }


        // toggle marker
        byte decoFlag = tagDecorationFlag(lower);
        // Decoration toggles are checked last. They set a bit on the current frame and push no
        // frame.
        if (decoFlag != 0) {
            SpanFrame currentScope = stack.peek();
            currentScope.decorations = (byte) (currentScope.decorations | decoFlag);
            return true;
        }

        return false;
    }

    /**
     * Pops every frame above the nearest frame whose tagType matches, and that frame too, coloring
     * the owned glyphs of each popped frame.
     */
    private static void popMatchingFrame(Deque<SpanFrame> stack, String name) {
        // The root frame is never popped here, so with only the root open a close does nothing.
        if (stack.size() <= 1) {
            return;
        }
        boolean found = false;
        // Scans from the top down before popping anything, so a close with no matching frame
        // leaves the stack unchanged.
        for (SpanFrame f : stack) {
            if (f.tagType.equals(name)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        while (stack.size() > 1) {
            SpanFrame popped = stack.pop();
            popped.resolveOwnedGlyphs();
            if (popped.tagType.equals(name)) {
                break;
            }
        }
    }

    /**
     * Resolves and drops every frame, root included, then starts a fresh root. The new root has no
     * base color source and no decorations, so later glyphs do not get the base color.
     */
    private static void resetAll(Deque<SpanFrame> stack) {
        while (!stack.isEmpty()) {
            SpanFrame f = stack.pop();
            f.resolveOwnedGlyphs();
        }
        stack.push(new SpanFrame("root", null, -1, (char) 0, (byte) 0));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static int parseColorStop(String stop) {
        // A stop is tried as hex first, with or without '#', then as a legacy color name. It
        // returns -1 if neither matches.
        int hex = parseHexStop(stop);
        if (hex != -1) {
            return hex;
        }
        char legacyChar = namedColorLegacyChar(stop.trim());
        if (legacyChar != (char) 0) {
            return LEGACY_RGB[legacyColorIndex(legacyChar)];
        }
        return -1;
    }

    private static boolean isNumber(String str) {
        // Matches integers and decimals with an optional minus, such as "3" or "-0.5", but not
        // ".5" or "1e3".
        return str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static int parseHexStop(String value) {
        String v = value.trim();
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        // Returns the 24-bit value, so "#00ff00" and "00ff00" both give 0x00FF00.
        if (v.length() == 6 && isHexRun(v, 0, 6)) {
            return Integer.parseInt(v, 16);
        }
        return -1;
    }

    /** Decodes the 6-pair BungeeCord hex body starting at {@code start}. Returns {@code -1} on any parse failure. */
    private static int tryParseBungeeHex(String text, int start) {
        // The caller must guarantee 12 chars from start, since charAt is used without its own
        // bounds check.
        int rgb = 0;
        for (int i = 0; i < 6; i++) {
            char prefix = text.charAt(start + i * 2);
            char hex = text.charAt(start + i * 2 + 1);
            if (prefix != '&' && prefix != '§') {
                return -1;
            }
            int nibble = Character.digit(hex, 16);
            if (nibble == -1) {
                return -1;
            }
            // Each pair adds one nibble. "&f&f&0&0&0&0" builds 0xF, 0xFF and so on up to 0xFF0000.
            rgb = (rgb << 4) | nibble;
        }
        return rgb;
    }

    /**
     * Bounds are checked first, so a run that would pass the end of the text returns false and
     * does not throw.
     */
    private static boolean isHexRun(String text, int offset, int count) {
        if (offset + count > text.length()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (Character.digit(text.charAt(offset + i), 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only '0'–'9' and lower-case 'a'–'f'; any other char, upper case included, returns
     * -1.
     */
    public static int legacyColorIndex(char code) {
        if (code >= '0' && code <= '9') {
            return code - '0';
        }
        if (code >= 'a' && code <= 'f') {
            return 10 + (code - 'a');
        }
        return -1;
    }

    /**
     * Returns -1 for codes that are not colors, so callers must check it before using the value as
     * RGB.
     */
    public static int legacyColorRgb(char code) {
        int index = legacyColorIndex(code);
        return index != -1 ? LEGACY_RGB[index] : -1;
    }

    /**
     * Bits match tagDecorationFlag, so "&l" and "<bold>" set the same bit and "</b>" can clear a
     * bit set by "&l".
     */
    private static byte decorationFlag(char code) {
        return switch (code) {
            case 'k' -> FormattedText.DEC_OBFUSCATED;
            case 'l' -> FormattedText.DEC_BOLD;
            case 'm' -> FormattedText.DEC_STRIKETHROUGH;
            case 'n' -> FormattedText.DEC_UNDERLINED;
            case 'o' -> FormattedText.DEC_ITALIC;
            default  -> (byte) 0;
        };
    }

    /**
     * Names are expected in lower case, because tryApplyTag lower-cases the body first. Unknown
     * names return char 0.
     */
    private static char namedColorLegacyChar(String name) {
        return switch (name) {
            case "black"                    -> '0';
            case "dark_blue"                -> '1';
            case "dark_green"               -> '2';
            case "dark_aqua"                -> '3';
            case "dark_red"                 -> '4';
            case "dark_purple"              -> '5';
            case "gold"                     -> '6';
            case "gray", "grey"             -> '7';
            case "dark_gray", "dark_grey"   -> '8';
            case "blue"                     -> '9';
            case "green"                    -> 'a';
            case "aqua"                     -> 'b';
            case "red"                      -> 'c';
            case "light_purple"             -> 'd';
            case "yellow"                   -> 'e';
            case "white"                    -> 'f';
            default                         -> (char) 0;
        };
    }

    private static byte tagDecorationFlag(String tag) {
        return switch (tag) {
            case "obf", "obfuscated"              -> FormattedText.DEC_OBFUSCATED;
            case "b", "bold"                      -> FormattedText.DEC_BOLD;
            case "st", "strikethrough"            -> FormattedText.DEC_STRIKETHROUGH;
            case "u", "underlined"                -> FormattedText.DEC_UNDERLINED;
            case "i", "italic", "em"              -> FormattedText.DEC_ITALIC;
            default                               -> (byte) 0;
        };
    }

    /**
     * rgb and legacyColorChar stay mutable so a span's color source can set them after the span
     * closes.
     */
    private static final class MutableGlyph {

        final int codePoint;
        int rgb;
        char legacyColorChar;
        /**
         * Fixed when the glyph is appended, so a later toggle never changes glyphs that came
         * before it.
         */
        final byte decorations;

        MutableGlyph(int codePoint, int rgb, char legacyColorChar, byte decorations) {
            this.codePoint = codePoint;
            this.rgb = rgb;
            this.legacyColorChar = legacyColorChar;
            this.decorations = decorations;
        }
    }

    /**
     * One level of scope. It is closed by matching tagType, and its decorations and inline color
     * apply only to glyphs appended while it is on top.
     */
    private static final class SpanFrame {

        /**
         * Match key for closing tags: "root", "gradient", "rainbow", "hex", "color-tag" or
         * "color:" plus a legacy char.
         */
        final String tagType;
        final GlyphColorSource tagColorSource;
        /**
         * -1 means no inline color has been set. Together with a zero inlineLegacyChar, this marks
         * glyphs for deferred coloring.
         */
        int inlineRgb;
        char inlineLegacyChar;
        byte decorations;
        /**
         * Uncolored glyphs appended while this frame was on top, in order. Their positions are the
         * indexes passed to colorAt.
         */
        final List<MutableGlyph> ownedGlyphs = new ArrayList<>();

        SpanFrame(String tagType, GlyphColorSource tagColorSource, int inlineRgb, char inlineLegacyChar, byte decorations) {
            this.tagType = tagType;
            this.tagColorSource = tagColorSource;
            this.inlineRgb = inlineRgb;
            this.inlineLegacyChar = inlineLegacyChar;
            this.decorations = decorations;
        }

        void setInlineHex(int rgb) {
            this.inlineRgb = rgb & 0xFFFFFF;
            this.inlineLegacyChar = (char) 0;
            // Like a legacy color code, a hex token clears this frame's decorations.
            this.decorations = 0;
        }

        void setInlineLegacy(char code, int rgb) {
            this.inlineRgb = rgb & 0xFFFFFF;
            this.inlineLegacyChar = code;
            this.decorations = 0;
        }

        /**
         * Frames without a color source, such as named-color frames, have nothing to color.
         */
        void resolveOwnedGlyphs() {
            if (tagColorSource == null || ownedGlyphs.isEmpty()) {
                return;
            }
            int size = ownedGlyphs.size();
            for (int i = 0; i < size; i++) {
                MutableGlyph g = ownedGlyphs.get(i);
                // Colors by position within this frame only: with 4 owned glyphs, colorAt gets
                // indexes 0–3 and size 4.
                g.rgb = tagColorSource.colorAt(i, size) & 0xFFFFFF;
                g.legacyColorChar = (char) 0; // Clear old legacy representation
            }
            // Emptied after use, so the frame does not keep references to glyphs it has colored.
            ownedGlyphs.clear();
        }
    }
}
