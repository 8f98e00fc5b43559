/*
 * Converts a FormattedText into BungeeCord TextComponents, one per maximal run of adjacent glyphs
 * whose colour and decorations match, so the component count follows style changes rather than
 * text length.
 */
package codes.castled.allium.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Converts a styled {@link FormattedText} into BungeeCord {@link TextComponent}
 * runs, grouping consecutive glyphs that share a style (colour + decorations)
 * into one component apiece.
 */
public final class SpigotComponents {
    /**
     * Not instantiable; use {@link #of}.
     */
    private SpigotComponents() {
    }

    /**
     * Groups consecutive glyphs that share a style into a single
     * {@link TextComponent} carrying the colour (white when none) plus
     * bold/italic/underline/strikethrough/obfuscated toggles.
     *
     * @param text the styled text to convert
     * @return one {@link TextComponent} per style run; empty for empty input
     */
    public static BaseComponent[] of(FormattedText text) {
        List<BaseComponent> pieces = new ArrayList<>();
        List<FormattedText.StyledGlyph> glyphs = text.glyphs();
        int i = 0;
        while (i < glyphs.size()) {
            FormattedText.StyledGlyph head = glyphs.get(i);
            StringBuilder run = new StringBuilder();
            // The head always matches itself, so each pass consumes at least one glyph and the
            // loop ends. Glyphs a and b in red bold followed by c in blue give two components,
            // "ab" and "c".
            while (i < glyphs.size() && glyphs.get(i).hasSameStyle(head)) {
                run.appendCodePoint(glyphs.get(i).codePoint());
                i += 1;
            }

            TextComponent piece = new TextComponent(run.toString());
            // The legacy char takes precedence over RGB, as in FormattedText.toLegacy, and
            // uncoloured runs are set to white explicitly.
            if (head.legacyColorChar() != 0) {
                piece.setColor(ChatColor.getByChar(head.legacyColorChar()));
            } else if (head.rgb() != -1) {
                piece.setColor(ChatColor.of(new Color(head.rgb())));
            } else {
                piece.setColor(ChatColor.WHITE);
            }
            // Every decoration is set, false included, so each component carries its complete
            // style.
            piece.setBold(head.hasDecoration(FormattedText.DEC_BOLD));
            piece.setItalic(head.hasDecoration(FormattedText.DEC_ITALIC));
            piece.setUnderlined(head.hasDecoration(FormattedText.DEC_UNDERLINED));
            piece.setStrikethrough(head.hasDecoration(FormattedText.DEC_STRIKETHROUGH));
            piece.setObfuscated(head.hasDecoration(FormattedText.DEC_OBFUSCATED));
            pieces.add(piece);
        }
        return pieces.toArray(new BaseComponent[0]);
    }
}
