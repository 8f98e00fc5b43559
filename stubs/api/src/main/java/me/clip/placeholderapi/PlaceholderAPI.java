// Stand-in for me.clip.placeholderapi.PlaceholderAPI (PlaceholderAPI), written from the plug-in's calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PERCENT = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Pattern BRACKET = Pattern.compile("\\{([^{}_]+)_([^{}]+)}");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) { return expand(PERCENT, player, text); }

    public static String setBracketPlaceholders(OfflinePlayer player, String text) { return expand(BRACKET, player, text); }

    // Adds an expansion under its lower-case identifier; false when the identifier is taken.
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    private static String expand(Pattern pattern, OfflinePlayer player, String text) {
        if (text == null || EXPANSIONS.isEmpty()) return text;
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
