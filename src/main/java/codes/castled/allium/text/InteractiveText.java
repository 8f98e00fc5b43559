/*
 * Turns text with inline click/hover tags, or a JSON component string, into BungeeCord components
 * or into a FormattedText. For tag markup, scan replaces each recognised tag with a Plane-15
 * sentinel whose offset indexes the collected Tag list, and TextFormatter.parse then styles the
 * marked text. A walk over the glyphs swaps each sentinel back for its tag: components opens or
 * closes click/hover scopes on stacks and flushes buffered glyphs through SpigotComponents, while
 * formatted just drops the sentinels. escape is applied separately to raw input and parks
 * backslash-escaped characters in Plane 16 so neither scan nor the renderer reacts to them; the
 * restore helpers map them back after parsing.
 */
package codes.castled.allium.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Extracts inline <em>interactive</em> text (hover tooltips and click events) that
 * the flat {@link TextFormatter} renderer would otherwise display as literal text.
 *
 * <p>Recognized are the MiniMessage-style tags {@code <hover:show_text:'text'>},
 * {@code <click:run_command:'/cmd'>} (also {@code suggest_command}, {@code open_url}
 * and {@code copy_to_clipboard}) and their {@code </hover>}/{@code </click>} closers.
 * A string that looks like a JSON component is parsed as such instead.</p>
 *
 * <p>Everything else (colours, gradients, decorations) is left to the flat
 * renderer. The extracted tags are replaced with sentinel code points before
 * flattening, so the styled output has the markup stripped.</p>
 */
public final class InteractiveText {
    /**
     * Start of the Plane-15 PUA block (U+F0000) used as the tag-index marker.
     */
    private static final int MARKER_BASE = 0xF0000;
    /**
     * Maximum number of tags representable above {@link #MARKER_BASE}.
     */
    private static final int MAX_TAGS = 65_533;

    /**
     * Base of the Plane-16 PUA block (U+100000) used by {@link #escape(String)}
     * to park escaped characters so the flat renderer treats them as plain text;
     * the {@code restore} helpers shift them back.
     */
    private static final int ESCAPE_BASE = 0x100000;

    /**
     * Not instantiated; all members are static helpers.
     */
    private InteractiveText() {
    }

    /**
     * A parsed interactive tag: {@code open} toggles a scope, {@code click}
     * selects a click (rather than hover) event, and the events carry the payload.
     *
     * @param open whether this opens (rather than closes) a scope
     * @param click whether this is a click (rather than hover) event
     * @param clickEvent the click payload, or {@code null}
     * @param hoverEvent the hover payload, or {@code null}
     */
    private record Tag(boolean open, boolean click, ClickEvent clickEvent, HoverEvent hoverEvent) {
    }

    /**
     * The pre-processed text plus its collected tags.
     *
     * @param marked the text with each tag replaced by a {@link #MARKER_BASE} sentinel
     * @param tags the collected tags in order of appearance
     */
    private record Scan(String marked, List<Tag> tags) {
    }

    /**
     * Renders {@code s} to interactive {@link BaseComponent}s: inline click/hover
     * tags become real click/hover events scoped over the text they enclose, and the
     * rest of the text is styled by the flat renderer. A JSON component string is
     * parsed directly.
     *
     * @param s the source string (inline markup or a JSON component)
     * @return the resulting components; empty for a blank input
     */
    public static BaseComponent[] components(String s) {
        // JSON input skips tag scanning entirely and keeps its own events as parsed.
        BaseComponent[] direct = json(s);
        if (direct != null) return direct;
        Scan scan = scan(s);
        FormattedText marked = TextFormatter.parse(scan.marked());
        List<BaseComponent> out = new ArrayList<>();
        // The stacks let tags nest: the innermost open click and hover apply, and a closer brings
        // back the enclosing one.
        Deque<ClickEvent> clickStack = new ArrayDeque<>();
        Deque<HoverEvent> hoverStack = new ArrayDeque<>();
        List<FormattedText.StyledGlyph> buffer = new ArrayList<>();
        // Sentinels are recognised by code point alone, so they must reach the glyph list as
        // single glyphs; a code point in the marker range beyond the tag count is kept as ordinary
        // text.
        for (FormattedText.StyledGlyph g : marked.glyphs()) {
            int index = g.codePoint() - MARKER_BASE;
            if (index >= 0 && index < scan.tags().size()) {
                // Flushing before the stacks change gives the text before the tag the events that
                // were in force for it; the sentinel itself never becomes output.
                flush(out, buffer, clickStack.peek(), hoverStack.peek());
                Tag tag = scan.tags().get(index);
                // A closer whose stack is already empty is ignored rather than throwing.
                if (tag.click()) {
                    if (tag.open()) clickStack.push(tag.clickEvent());
                    else if (!clickStack.isEmpty()) clickStack.pop();
                } else {
                    if (tag.open()) hoverStack.push(tag.hoverEvent());
                    else if (!hoverStack.isEmpty()) hoverStack.pop();
                }
                continue;
            }
            buffer.add(restore(g));
        }
        // Text after the last tag, or all of it when there were no tags, goes out under whatever
        // scopes are still open, so an unclosed tag runs to the end.
        flush(out, buffer, clickStack.peek(), hoverStack.peek());
        return out.toArray(new BaseComponent[0]);
    }

    /**
     * Renders {@code s} as styled {@link FormattedText}: interactive tags are
     * stripped and colours, gradients and decorations are applied by the flat
     * renderer. A JSON component string is flattened to its legacy coloured text,
     * losing its click/hover events; use {@link #components(String)} to keep them.
     *
     * @param s the source string (inline markup or a JSON component)
     * @return the styled text, with interactive markup stripped
     */
    public static FormattedText formatted(String s) {
        BaseComponent[] direct = json(s);
        if (direct != null) {
            StringBuilder plain = new StringBuilder();
            for (BaseComponent c : direct) plain.append(c.toLegacyText());
            // Literal ampersands are parked in Plane 16 first, then section signs are turned back
            // into ampersands before parsing again, so the same flat renderer produces the glyphs
            // as for inline markup.
            String parkedAmp = new String(Character.toChars(ESCAPE_BASE + '&'));
            return restore(TextFormatter.parse(plain.toString().replace("&", parkedAmp).replace('§', '&')));
        }
        Scan scan = scan(s);
        List<FormattedText.StyledGlyph> out = new ArrayList<>();
        for (FormattedText.StyledGlyph g : TextFormatter.parse(scan.marked()).glyphs()) {
            int index = g.codePoint() - MARKER_BASE;
            // Tag sentinels are dropped outright, since this path keeps no events.
            if (index >= 0 && index < scan.tags().size()) continue;
            out.add(restore(g));
        }
        return new FormattedText(out);
    }

    /**
     * Emits the buffered glyphs as components and clears the buffer, applying
     * the active click and hover events to them. A no-op when the buffer is empty.
     *
     * @param out the output list to append to
     * @param buffer the pending glyphs (cleared on return)
     * @param click the active click event, or {@code null}
     * @param hover the active hover event, or {@code null}
     */
    private static void flush(List<BaseComponent> out, List<FormattedText.StyledGlyph> buffer,
                              ClickEvent click, HoverEvent hover) {
        if (buffer.isEmpty()) return;
        // Every style run from SpigotComponents gets the same click and hover, so a scope spanning
        // several colours still acts as one.
        BaseComponent[] piece = SpigotComponents.of(new FormattedText(buffer));
        for (BaseComponent c : piece) {
            if (click != null) c.setClickEvent(click);
            if (hover != null) c.setHoverEvent(hover);
            out.add(c);
        }
        buffer.clear();
    }

    /**
     * Parks every backslash-escaped construct in {@code s} as {@link #ESCAPE_BASE}
     * shifted code points so the renderer shows it literally:
     * <ul>
     *   <li>{@code \&} / {@code \§} with the following character, or a whole
     *       {@code \&#RRGGBB} / {@code \§#RRGGBB};</li>
     *   <li>{@code \#RRGGBB};</li>
     *   <li>{@code \<…>}, {@code \{…}} and {@code \%…%};</li>
     *   <li>{@code \\}.</li>
     * </ul>
     * The backslash itself is dropped. Strings without a backslash, {@code null}
     * and JSON component strings are returned unchanged.
     *
     * @param s the source string
     * @return the string with escaped constructs parked
     */
    public static String escape(String s) {
        // Null and backslash-free input skip all work, and JSON strings are returned as they are
        // so their backslashes keep their JSON meaning.
        if (s == null || s.indexOf('\\') < 0) return s;
        if (json(s) != null) return s;
        StringBuilder out = new StringBuilder(s.length());
        int pos = 0;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            // A trailing backslash has no following char and is copied literally.
            int end = c == '\\' && pos + 1 < s.length() ? escapedEnd(s, pos + 1) : pos + 1;
            // end > pos + 1 means a construct follows: each of its chars is shifted into Plane 16
            // one UTF-16 unit at a time, and the backslash is not copied. For backslash, &, c the
            // & and c become U+100026 and U+100063, which restore turns back into a literal &c.
            if (end > pos + 1) {
                for (int k = pos + 1; k < end; k++) {
                    out.appendCodePoint(ESCAPE_BASE + s.charAt(k));
                }
                pos = end;
            } else {
                // Ordinary chars, and a backslash before a char that starts no construct, are
                // copied unchanged.
                out.append(c);
                pos++;
            }
        }
        return out.toString();
    }

    /**
     * End (exclusive) of the escaped construct starting at {@code i}, the index
     * just after its backslash; {@code i} itself when it carries no construct.
     *
     * @param s the source string
     * @param i the index just after the backslash
     * @return the exclusive end of the construct, or {@code i} for none
     */
    private static int escapedEnd(String s, int i) {
        int len = s.length();
        char c = s.charAt(i);
        // The hex form needs eight chars (the sigil, # and six hex digits), and the length check
        // comes first so hexRun stays in range; otherwise the sigil plus at most one following
        // char is taken, so a sigil at the end of the string is parked alone.
        if (c == '&' || c == '§') {
            // Colour sigil, or the &# / §# hex form taken whole.
            return i + 8 <= len && s.charAt(i + 1) == '#' && hexRun(s, i + 2) ? i + 8 : Math.min(len, i + 2);
        }
        if (c == '#') {
            // Needs seven chars, # plus six hex digits; a lone # or a short run parks only the #.
            return i + 7 <= len && hexRun(s, i + 1) ? i + 7 : i + 1;
        }
        if (c == '<' || c == '{' || c == '%') {
            char closer = c == '<' ? '>' : c == '{' ? '}' : '%';
            // Everything up to and including the first closer is parked, so backslash followed by
            // <b> shows as a literal <b>; with no closer only the opening char is parked.
            int close = s.indexOf(closer, i + 1);
            return close < 0 ? i + 1 : close + 1;
        }
        // A doubled backslash parks the second one, which stops it from escaping the char after
        // it.
        if (c == '\\') return i + 1;
        // Returning i signals that no construct follows, so escape keeps the backslash.
        return i;
    }

    /**
     * Whether six hex chars start at {@code i}.
     *
     * @param s the source string
     * @param i the index where six chars are expected
     * @return whether all six chars are hex
     */
    private static boolean hexRun(String s, int i) {
        // Does no bounds check of its own; both callers confirm that the six chars exist first.
        for (int k = i; k < i + 6; k++) if (Character.digit(s.charAt(k), 16) < 0) return false;
        return true;
    }

    /**
     * Maps an {@link #escape(String)}-parked glyph back to its literal
     * code point, keeping its style; any other glyph is returned as-is.
     *
     * @param g the styled glyph
     * @return the restored glyph
     */
    private static FormattedText.StyledGlyph restore(FormattedText.StyledGlyph g) {
        int cp = g.codePoint() - ESCAPE_BASE;
        // Any code point from ESCAPE_BASE up maps back into 0..0xFFFF, and the style fields carry
        // over unchanged.
        return cp >= 0 && cp <= 0xFFFF
                ? new FormattedText.StyledGlyph(cp, g.rgb(), g.legacyColorChar(), g.decorations())
                : g;
    }

    /**
     * Restores every {@link #escape(String)}-parked glyph of a parsed text.
     *
     * @param text the parsed text
     * @return the text with parked code points restored
     */
    private static FormattedText restore(FormattedText text) {
        List<FormattedText.StyledGlyph> out = new ArrayList<>(text.length());
        for (FormattedText.StyledGlyph g : text.glyphs()) out.add(restore(g));
        return new FormattedText(out);
    }

    /**
     * Maps a string's parked Plane-16 code points back to their literal
     * characters; everything else is untouched.
     *
     * @param s the parked string
     * @return the string with parked code points restored
     */
    private static String restore(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Works on code points so a parked Plane-16 character, stored as a surrogate pair, is
        // shifted as one value.
        s.codePoints().forEach(cp ->
                sb.appendCodePoint(cp >= ESCAPE_BASE && cp <= 0x10FFFF ? cp - ESCAPE_BASE : cp));
        return sb.toString();
    }

    /**
     * Returns the string parsed as BungeeCord JSON components when it looks like
     * a JSON object or array, or {@code null} when it should take the flat path.
     * A string that fails to parse, or parses to nothing, also yields {@code null}.
     *
     * @param s the source string
     * @return the parsed components, or {@code null} to fall back to the flat path
     */
    private static BaseComponent[] json(String s) {
        // Null and blank input become empty and fail both shape tests, so they take the flat path.
        String t = s == null ? "" : s.trim();
        boolean object = t.startsWith("{") && t.endsWith("}");
        boolean array = false;
        if (!object && t.length() > 1 && t.startsWith("[") && t.endsWith("]")) {
            // Only treat it as a JSON array when it opens with an element ({, [,
            // or "); other bracketed text keeps the flat path.
            String head = t.substring(1).trim();
            // A leading {, [ or double quote after the bracket marks a JSON array, so bracketed
            // text such as [VIP] stays on the flat path.
            array = !head.isEmpty() && "{[\"".indexOf(head.charAt(0)) >= 0;
        }
        if (!object && !array) return null;
        try {
            // Any RuntimeException from the serializer, such as one raised for malformed JSON,
            // falls back to flat text instead of failing; braced text like {name} is tried here
            // first.
            BaseComponent[] parsed = ComponentSerializer.parse(t);
            return parsed == null || parsed.length == 0 ? null : parsed;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Pre-scans {@code s}, replacing each recognized tag with a {@link #MARKER_BASE}
     * sentinel and collecting the parsed tags. Unrecognized {@code <} is left intact
     * for the renderer.
     *
     * @param s the source string, or {@code null}
     * @return the marked text plus the collected tags
     */
    private static Scan scan(String s) {
        String input = s == null ? "" : s;
        StringBuilder marked = new StringBuilder(input.length());
        List<Tag> tags = new ArrayList<>();
        int pos = 0;
        int n = input.length();
        while (pos < n) {
            char c = input.charAt(pos);
            // Once MAX_TAGS tags have been collected, every further < is copied literally.
            if (c == '<' && tags.size() < MAX_TAGS) {
                int consumed = tag(input, pos, tags);
                if (consumed > 0) {
                    // tag adds to the list only when it returns a positive count, so size - 1 is
                    // the index of the tag just parsed; the first tag becomes U+F0000.
                    marked.appendCodePoint(MARKER_BASE + tags.size() - 1);
                    pos += consumed;
                    continue;
                }
            }
            // Copies single UTF-16 units, and surrogate pairs stay intact because both halves are
            // copied in order.
            marked.append(c);
            pos += 1;
        }
        return new Scan(marked.toString(), tags);
    }

    /**
     * Tries to parse a tag at {@code pos}, appending it to {@code tags} and returning
     * the number of characters it spans, or {@code 0} when the text is not a
     * recognized interactive tag.
     *
     * @param s the source string
     * @param pos the index of a {@code '<'} candidate
     * @param tags the collection to append a recognized tag to
     * @return the number of characters the tag spans, or {@code 0} when unrecognized
     */
    private static int tag(String s, int pos, List<Tag> tags) {
        String head = s.substring(pos);
        String lower = head.toLowerCase(Locale.ROOT);
        // Matching ignores case; both closers are eight chars long, hence the fixed return.
        if (lower.startsWith("</click>")) {
            tags.add(new Tag(false, true, null, null));
            return 8;
        }
        if (lower.startsWith("</hover>")) {
            tags.add(new Tag(false, false, null, null));
            return 8;
        }
        boolean click = lower.startsWith("<click:");
        boolean hover = lower.startsWith("<hover:");
        if (!click && !hover) return 0;

        // Both openers are seven chars, so the event name runs from index 7 to the next colon. For
        // <click:run_command:'/spawn'> the event is run_command, the value is /spawn and closeEnd
        // is 28, the length of the whole tag.
        int colon = head.indexOf(':', 7);
        if (colon < 0) return 0;
        String event = head.substring(7, colon).trim().toLowerCase(Locale.ROOT);

        // Value: a 'single'/"double"-quoted string (may contain '>'), else bare up to '>'.
        int vStart = colon + 1;
        String value;
        int closeEnd;
        if (vStart < head.length() && (head.charAt(vStart) == '\'' || head.charAt(vStart) == '"')) {
            int quoteEnd = head.indexOf(head.charAt(vStart), vStart + 1);
            // A quoted value must be followed directly by >; anything else returns 0, leaving the
            // < for the renderer as plain text.
            if (quoteEnd < 0 || quoteEnd + 1 >= head.length() || head.charAt(quoteEnd + 1) != '>') return 0;
            value = head.substring(vStart + 1, quoteEnd);
            closeEnd = quoteEnd + 2;
        } else {
            int gt = head.indexOf('>', vStart);
            if (gt < 0) return 0;
            value = head.substring(vStart, gt);
            closeEnd = gt + 1;
        }

        if (click) {
            ClickEvent.Action action = switch (event) {
                case "run_command" -> ClickEvent.Action.RUN_COMMAND;
                case "suggest_command" -> ClickEvent.Action.SUGGEST_COMMAND;
                case "open_url" -> ClickEvent.Action.OPEN_URL;
                case "copy_to_clipboard" -> ClickEvent.Action.COPY_TO_CLIPBOARD;
                default -> null;
            };
            // Unknown click actions are rejected, and open_url also requires an http or https URL
            // with no whitespace; the check runs on the value while it is still parked.
            if (action == null || (action == ClickEvent.Action.OPEN_URL && !value.matches("(?i)https?://\\S+"))) {
                return 0;
            }
            // The payload is restored from the escape plane so escaped characters reach the
            // command or URL literally.
            tags.add(new Tag(true, true, new ClickEvent(action, restore(value)), null));
            return closeEnd;
        }
        // Only show_text is accepted for hover; any other hover action leaves the tag as literal
        // text.
        if (!event.equals("show_text")) return 0;
        // Hover content is styled through the flat renderer; a literal `\n` in it becomes a line break.
        BaseComponent[] content = SpigotComponents.of(restore(TextFormatter.parse(value.replace("\\n", "\n"))));
        tags.add(new Tag(true, false, null, new HoverEvent(HoverEvent.Action.SHOW_TEXT, content)));
        return closeEnd;
    }

}
