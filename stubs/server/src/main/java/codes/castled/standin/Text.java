// Stand-in for the Paper server: flattens chat text (section-sign codes, Adventure and BungeeCord components) to plain text.
package codes.castled.standin;

import java.util.regex.Pattern;

final class Text {
    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");
    private Text() {}

    static String plain(String s) { return s == null ? "" : CODES.matcher(s).replaceAll(""); }

    /** Adventure ComponentLike or BungeeCord BaseComponent(s) to plain text. */
    static String plain(Object component) {
        if (component == null) return "";
        if (component instanceof String s) return plain(s);
        if (component instanceof net.kyori.adventure.text.ComponentLike c)
            return plain(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(c.asComponent()));
        if (component instanceof net.md_5.bungee.api.chat.BaseComponent b) return plain(b.toPlainText());
        if (component instanceof net.md_5.bungee.api.chat.BaseComponent[] bs) return plain(net.md_5.bungee.api.chat.BaseComponent.toPlainText(bs));
        return plain(String.valueOf(component));
    }
}
