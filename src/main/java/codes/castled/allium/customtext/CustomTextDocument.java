/*
 * Parses lines into a leading index and named sections. A line starting with # opens a section
 * named by its comma-separated names, !# does the same and also records a command, and ## lines
 * are dropped. Names are trimmed, spaces become underscores and case is lowered, and the first
 * heading to claim a name keeps it. All names on one heading share one list, which freeze() keeps
 * shared after trimming trailing blank lines. page() slices any list into pages of PAGE_SIZE
 * lines.
 */
package codes.castled.allium.customtext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Immutable parsed custom text document. */
public final class CustomTextDocument {
    public static final int PAGE_SIZE = 9;
    /**
     * Lines before the first heading, with trailing blank lines removed.
     */
    private final List<String> index;
    private final Map<String, List<String>> sections;
    /**
     * Maps each name, alias or primary, to the first name on the heading that claimed it.
     */
    private final Map<String, String> names;
    private final Map<String, List<String>> commands;

    private CustomTextDocument(List<String> index, Map<String, List<String>> sections,
                               Map<String, String> names, Map<String, List<String>> commands) {
        this.index = index; this.sections = sections; this.names = names; this.commands = commands;
    }

    /**
     * target is the list that body lines go to, and each heading switches it. For #Getting
     * Started, start both getting_started and start map to the same list and to the primary
     * getting_started. A heading with no non-empty names, or whose names were all claimed earlier,
     * sends its body to a list nobody keeps, so those lines are discarded.
     */
    public static CustomTextDocument parse(List<String> lines) {
        List<String> index = new ArrayList<>();
        Map<String, List<String>> pages = new LinkedHashMap<>();
        Map<String, String> canonical = new LinkedHashMap<>();
        Map<String, List<String>> command = new LinkedHashMap<>();
        List<String> target = index;
        for (String raw : lines) {
            String line = stripLineEnd(raw);
            if (line.startsWith("##")) continue;
            boolean isCommand = line.startsWith("!#"), isSection = isCommand || line.startsWith("#");
            if (!isSection) { target.add(line); continue; }
            List<String> current = new ArrayList<>(); String primary = null; List<String> aliases = new ArrayList<>();
            for (String part : line.substring(isCommand ? 2 : 1).split(",")) {
                String name = part.trim().replace(' ', '_').toLowerCase(Locale.ROOT);
                if (name.isEmpty()) continue;
                if (primary == null) primary = name;
                // Because of putIfAbsent, a name already claimed by an earlier heading keeps its
                // first section and primary; only this heading's new names point at current.
                pages.putIfAbsent(name, current); canonical.putIfAbsent(name, primary); if (!aliases.contains(name)) aliases.add(name);
            }
            // Only the first command heading per primary name is recorded. aliases lists every
            // distinct name on the heading, including names an earlier heading already claimed.
            if (isCommand && primary != null && !command.containsKey(primary)) command.put(primary, Collections.unmodifiableList(aliases));
            target = primary == null ? new ArrayList<>() : current;
        }
        return new CustomTextDocument(trimTrailingBlank(index), freeze(pages), Collections.unmodifiableMap(canonical), Collections.unmodifiableMap(command));
    }

    public List<String> index() { return index; }
    /** Primary name of each command heading -> every name declared on that heading. */
    public Map<String, List<String>> commands() { return commands; }
    /**
     * Lookups only lower-case the request, so callers must pass the underscore form of names that
     * contain spaces.
     */
    public Optional<List<String>> section(String requested) { return requested == null ? Optional.empty() : Optional.ofNullable(sections.get(requested.toLowerCase(Locale.ROOT))); }
    public Optional<String> primaryName(String requested) { return requested == null ? Optional.empty() : Optional.ofNullable(names.get(requested.toLowerCase(Locale.ROOT))); }
    public List<String> sectionNames() { return Collections.unmodifiableList(new ArrayList<>(sections.keySet())); }

    public static final class Page {
        private final List<String> lines; private final int page; private final int pages;
        public Page(List<String> lines, int page, int pages) { this.lines = lines; this.page = page; this.pages = pages; }
        public List<String> lines() { return lines; }
        public int page() { return page; }
        public int pages() { return pages; }
    }

    /** Pages are clamped to the existing content; an empty section still renders one safe page. */
    public static Page page(List<String> lines, int requested) {
        int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE); int page = Math.max(1, Math.min(requested, pages));
        int start = (page - 1) * PAGE_SIZE;
        return new Page(lines.subList(Math.min(start, lines.size()), Math.min(start + PAGE_SIZE, lines.size())), page, pages);
    }

    private static Map<String, List<String>> freeze(Map<String, List<String>> source) {
        LinkedHashMap<String, List<String>> frozen = new LinkedHashMap<>(); IdentityHashMap<List<String>, List<String>> cache = new IdentityHashMap<>();
        // The identity cache gives aliases that share one list a single shared trimmed copy,
        // instead of one copy per name.
        source.forEach((name, lines) -> frozen.put(name, cache.computeIfAbsent(lines, CustomTextDocument::trimTrailingBlank)));
        return Collections.unmodifiableMap(frozen);
    }

    /**
     * A line counts as blank when every code point is whitespace, which includes the empty string.
     */
    private static List<String> trimTrailingBlank(List<String> source) {
        int size = source.size();
        while (size > 0 && source.get(size - 1).codePoints().allMatch(Character::isWhitespace)) size--;
        return Collections.unmodifiableList(new ArrayList<>(source.subList(0, size)));
    }

    /**
     * Null becomes an empty line, and only trailing CR and LF characters are removed, so other
     * trailing whitespace is kept.
     */
    private static String stripLineEnd(String value) {
        if (value == null) return "";
        int end = value.length();
        while (end > 0 && (value.charAt(end - 1) == '\r' || value.charAt(end - 1) == '\n')) end--;
        return value.substring(0, end);
    }
}
