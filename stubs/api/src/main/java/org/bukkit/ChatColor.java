// Stand-in for org.bukkit.ChatColor (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true),
    ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;
    private final boolean format;
    private final String text;

    ChatColor(char code) { this(code, false); }
    ChatColor(char code, boolean format) { this.code = code; this.format = format; this.text = new String(new char[] {COLOR_CHAR, code}); }

    private static ChatColor byChar(char code) {
        for (ChatColor c : values()) if (c.code == Character.toLowerCase(code)) return c;
        return null;
    }

    public static String stripColor(String input) { return input == null ? null : STRIP.matcher(input).replaceAll(""); }

    /**
     * Null text fails here with a NullPointerException from toCharArray, unlike Bukkit, which
     * checks for it first and throws an IllegalArgumentException.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    // Colour and format codes in effect at the end of the input; a colour or reset ends the scan.
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        for (int index = input.length() - 1; index > 0; index--) {
            if (input.charAt(index - 1) != COLOR_CHAR) continue;
            ChatColor color = byChar(input.charAt(index));
            if (color == null) continue;
            result.insert(0, color.text);
            if (!color.format) break;
        }
        return result.toString();
    }

    @Override public String toString() { return text; }
}
