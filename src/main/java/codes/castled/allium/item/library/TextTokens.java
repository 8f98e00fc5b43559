/*
 * Static helpers that turn spec strings into an item's display name and lore. Each value has its
 * underscores turned into spaces, then passes through TextFormatter.toLegacy before it is set on
 * the ItemMeta.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Applies the text tokens {@code name:} and {@code lore:} to an item.
 *
 * <p>{@code name:} sets the display name and {@code lore:} sets the whole lore list.
 * Underscores in the value become spaces unless {@code keepUnderscores} is set; a
 * quoted lore line keeps its underscores as well.
 */
public final class TextTokens {
    /** Most lore lines a spec may set. */
    public static final int MAX_LORE_LINES = 32;

    private TextTokens() {}

    /**
     * Replaces the whole display name; no length limit is applied here.
     */
    public static void name(ItemMeta meta, String spec, boolean keepUnderscores) {
        meta.setDisplayName(TextFormatter.toLegacy(spaces(spec, keepUnderscores)));
    }

    public static void lore(ItemMeta meta, String spec, boolean keepUnderscores) {
        List<String> lines = new ArrayList<>();
        // Each top-level '|' segment is one lore line.
        for (String line : ItemSpecLexer.splitTopLevel(spec, '|')) {
            // a quoted line keeps its underscores
            boolean keep = keepUnderscores || ItemSpecLexer.isQuoted(line);
            // Quoting is tested before unquote and decides keep, so with keepUnderscores off a_b
            // becomes "a b" while a quoted a_b stays as is.
            lines.add(TextFormatter.toLegacy(spaces(ItemSpecLexer.unquote(line), keep)));
        }
        // The count is checked after every line is built, so 33 segments throw and the meta keeps
        // its previous lore.
        if (lines.size() > MAX_LORE_LINES) {
            throw new ItemBuildException("lore: at most " + MAX_LORE_LINES + " lines");
        }
        meta.setLore(lines);
    }

    private static String spaces(String text, boolean keepUnderscores) {
        return keepUnderscores ? text : text.replace('_', ' ');
    }
}
