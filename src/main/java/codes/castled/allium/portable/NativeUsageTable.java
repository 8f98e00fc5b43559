/*
 * Parses a tab-separated table of command families and their usage lines into a lookup by command
 * label or alias. Syntax strings are normalised so that differently written forms of the same
 * usage match. bundled() loads the jar resource once and keeps it in a volatile field. parse
 * builds families row by row, attaching each U row to the most recent C row. Callers find a family
 * with family(label), which drops any namespace prefix, and Family.describe normalises the syntax
 * before its lookup.
 */
package codes.castled.allium.portable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Usage strings stored in {@code command-usages.tsv} as tab-separated rows.
 *
 * <p>{@code C} rows ({@code C, command, aliases-csv, description}) start a command family;
 * the {@code U} rows that follow ({@code U, syntax, line}) add usage lines to it. Empty
 * rows and rows starting with {@code #} are skipped.
 *
 * <p>Family names and aliases are kept lower-case.
 */
public final class NativeUsageTable {
    /** One command family from the bundled table. */
    public static final class Family {
        public final String name;
        public final String description;
        /**
         * Keyed by normalised syntax, and filled only while parse runs.
         */
        private final Map<String, String> lines = new HashMap<>();

        Family(String name, String description) {
            this.name = name;
            this.description = description == null ? "" : description;
        }
        /** The line stored for a syntax, or the empty string. */
        public String describe(String syntax) {
            final String found = lines.get(normalize(syntax));
            return found == null ? "" : found;
        }
    }

    /** The TSV resource shipped inside the jar. */
    public static final String RESOURCE = "command-usages.tsv";

    /**
     * A shared empty table, used when the resource is missing or unreadable.
     */
    private static final NativeUsageTable EMPTY = new NativeUsageTable(Collections.<String, Family>emptyMap());
    /**
     * Volatile so that a table stored by one thread is visible to others. Two threads calling for
     * the first time at once may each parse the resource; the last write is kept.
     */
    private static volatile NativeUsageTable bundled;

    private final Map<String, Family> byLabel;

    private NativeUsageTable(Map<String, Family> byLabel) {
        this.byLabel = byLabel;
    }

    /** The table shipped inside the jar; an empty table if the resource is unreadable. */
    public static NativeUsageTable bundled() {
        NativeUsageTable table = bundled;
        if (table != null) return table;
        table = EMPTY;
        // A missing resource returns null. EMPTY is then cached, so loading is never tried again.
        final InputStream in = NativeUsageTable.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                table = parse(reader);
            } catch (IOException unreadable) {
                table = EMPTY;
            }
        }
        bundled = table;
        return table;
    }

    /** Parses the table; later rows with the same normalised syntax are ignored. */
    public static NativeUsageTable parse(BufferedReader reader) throws IOException {
        final Map<String, Family> byLabel = new HashMap<>();
        String row;
        Family current = null;
        while ((row = reader.readLine()) != null) {
            if (row.isEmpty() || row.startsWith("#")) continue;
            // The -1 limit keeps trailing empty cells, so "C\tname\t\t" still has 4 cells, with
            // empty aliases and an empty description.
            final String[] cells = row.split("\t", -1);
            // A C row with too few cells is skipped and current stays unchanged, so the U rows
            // after it attach to the previous family.
            if ("C".equals(cells[0]) && cells.length >= 4) {
                current = new Family(cells[1].toLowerCase(Locale.ROOT), cells[3]);
                // A later C row with the same name replaces the earlier family under that name. It
                // also takes over a name that an earlier row registered as an alias.
                byLabel.put(current.name, current);
                if (!cells[2].isEmpty()) {
                    for (String alias : cells[2].split(",")) {
                        final String key = alias.trim().toLowerCase(Locale.ROOT);
                        // An alias never overwrites a label that is already registered, whether
                        // that label is a name or an alias.
                        if (!key.isEmpty() && !byLabel.containsKey(key)) {
                            byLabel.put(key, current);
                        }
                    }
                }
            } else if ("U".equals(cells[0]) && cells.length >= 3 && current != null) {
                final String key = normalize(cells[1]);
                if (!current.lines.containsKey(key)) current.lines.put(key, cells[2]);
            }
        }
        return new NativeUsageTable(Collections.unmodifiableMap(byLabel));
    }

    /** The family registered under this label or alias, ignoring a {@code namespace:} prefix. */
    public Family family(String label) {
        if (label == null) return null;
        // "minecraft:tp" becomes "tp". Without a colon, lastIndexOf returns -1 and the whole label
        // is kept.
        final String bare = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return byLabel.get(bare);
    }

    /** First label or alias, in order, that has a family. */
    public Family family(List<String> labels) {
        for (String label : labels) {
            final Family found = family(label);
            if (found != null) return found;
        }
        return null;
    }

    public int size() {
        // Counts labels and aliases, so one family with two aliases adds 3.
        return byLabel.size();
    }

    /**
     * Normal form of a syntax: whitespace collapsed and lower-cased, {@code ( )} turned
     * into {@code < >}, and the choices of each {@code <a|b>} token without a nested
     * {@code <} sorted.
     */
    static String normalize(String syntax) {
        // Both the stored keys and describe's argument go through this. "home  (Name|bed)" becomes
        // "home <bed|name>".
        if (syntax == null) return "";
        final String text = syntax.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT)
                .replace('(', '<').replace(')', '>');
        final StringBuilder out = new StringBuilder();
        for (String token : tokens(text)) {
            if (out.length() > 0) out.append(' ');
            // Only a flat choice token is sorted. "<a|<b>>" is left as written, because it
            // contains another '<' after the first character.
            if (token.length() > 2 && token.startsWith("<") && token.endsWith(">")
                    && token.contains("|") && token.indexOf('<', 1) < 0) {
                final List<String> choices = new ArrayList<>(Arrays.asList(
                        token.substring(1, token.length() - 1).split("\\|")));
                Collections.sort(choices);
                out.append('<').append(String.join("|", choices)).append('>');
            } else {
                out.append(token);
            }
        }
        return out.toString();
    }

    /** Splits on spaces outside {@code <>}, {@code []} and {@code ()}. */
    public static List<String> tokens(String text) {
        final List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return out;
        final StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // All three bracket kinds share one depth counter, so "<a]" also closes a group. A
            // closing bracket at depth 0 is kept as ordinary text.
            if (c == '<' || c == '[' || c == '(') depth++;
            else if ((c == '>' || c == ']' || c == ')') && depth > 0) depth--;
            // Runs of spaces produce no empty tokens, because a token is emitted only when it is
            // non-empty.
            if (c == ' ' && depth == 0) {
                if (current.length() > 0) {
                    out.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) out.add(current.toString());
        return out;
    }

    /** True for an argument placeholder: {@code <...>} or {@code [...]}. */
    public static boolean isArgument(String token) {
        // "(" does not count as an argument; normalize turns parentheses into angle brackets
        // before any lookup.
        return !token.isEmpty() && (token.charAt(0) == '<' || token.charAt(0) == '[');
    }
}
