/*
 * Sends a FormattedText as an Adventure Component when the receiver is an Adventure Audience.
 * Each maximal run of glyphs with the same colour and decorations becomes one text child, as in
 * SpigotComponents. Both methods return false when the receiver is not an Audience, so TextSender
 * falls back to its legacy path; TextSender only calls here once Adventure has been detected.
 */
package codes.castled.allium.text;

import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class AdventureTextBridge {

    private AdventureTextBridge() {
    }

    /**
     * Returns false without sending anything when the sender is not an Adventure Audience, so the
     * caller can use its own legacy path.
     */
    static boolean trySend(CommandSender sender, FormattedText text) {
        if (!(sender instanceof Audience audience)) return false;
        audience.sendMessage(toComponent(text));
        return true;
    }

    /**
     * Works like trySend but shows the text above the hotbar, and likewise returns false for a
     * player that is not an Audience.
     */
    static boolean trySendActionBar(Player player, FormattedText text) {
        if (!(player instanceof Audience audience)) return false;
        audience.sendActionBar(toComponent(text));
        return true;
    }

    /**
     * Builds a root with no text or style of its own and appends one child per run of neighbouring
     * glyphs that share the style of the run's first glyph. For example, red "ab" followed by bold
     * red "c" gives two children. Empty text returns Component.empty() rather than an empty root.
     */
    static Component toComponent(FormattedText text) {
        List<FormattedText.StyledGlyph> glyphs = text.glyphs();
        if (glyphs.isEmpty()) return Component.empty();
        TextComponent.Builder root = Component.text();
        int i = 0;
        while (i < glyphs.size()) {
            FormattedText.StyledGlyph head = glyphs.get(i);
            StringBuilder run = new StringBuilder();
            while (i < glyphs.size() && glyphs.get(i).hasSameStyle(head)) {
                run.appendCodePoint(glyphs.get(i).codePoint());
                i += 1;
            }
            // The legacy char takes precedence over RGB, as in FormattedText.toLegacy.
            TextColor color = NamedTextColor.WHITE;
            if (head.legacyColorChar() != 0) {
                TextColor named = legacyColor(head.legacyColorChar());
                if (named != null) color = named;
            } else if (head.rgb() != -1) {
                color = TextColor.color(head.rgb());
            }
            // Each decoration is set explicitly to true or false, so a run is not made bold or
            // italic by a parent's or receiver's default style.
            root.append(Component.text(run.toString(), color)
                    .decoration(TextDecoration.BOLD, head.hasDecoration(FormattedText.DEC_BOLD))
                    .decoration(TextDecoration.ITALIC, head.hasDecoration(FormattedText.DEC_ITALIC))
                    .decoration(TextDecoration.UNDERLINED, head.hasDecoration(FormattedText.DEC_UNDERLINED))
                    .decoration(TextDecoration.STRIKETHROUGH, head.hasDecoration(FormattedText.DEC_STRIKETHROUGH))
                    .decoration(TextDecoration.OBFUSCATED, head.hasDecoration(FormattedText.DEC_OBFUSCATED)));
        }
        return root.build();
    }

    /**
     * Maps a legacy colour code to its named colour, ignoring case, so 'C' and 'c' both give RED.
     * Any other char gives null, which toComponent treats as white.
     */
    private static TextColor legacyColor(char code) {
        return switch (Character.toLowerCase(code)) {
            case '0' -> NamedTextColor.BLACK;
            case '1' -> NamedTextColor.DARK_BLUE;
            case '2' -> NamedTextColor.DARK_GREEN;
            case '3' -> NamedTextColor.DARK_AQUA;
            case '4' -> NamedTextColor.DARK_RED;
            case '5' -> NamedTextColor.DARK_PURPLE;
            case '6' -> NamedTextColor.GOLD;
            case '7' -> NamedTextColor.GRAY;
            case '8' -> NamedTextColor.DARK_GRAY;
            case '9' -> NamedTextColor.BLUE;
            case 'a' -> NamedTextColor.GREEN;
            case 'b' -> NamedTextColor.AQUA;
            case 'c' -> NamedTextColor.RED;
            case 'd' -> NamedTextColor.LIGHT_PURPLE;
            case 'e' -> NamedTextColor.YELLOW;
            case 'f' -> NamedTextColor.WHITE;
            default -> null;
        };
    }
}
