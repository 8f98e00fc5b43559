/*
 * Loads text files from the data directory and splits each into an unnamed index plus named,
 * alias-reachable sections. It also provides paging and line rendering. read prefers a per-viewer
 * file over the shared one, writes a built-in default the first time one of the five known files
 * is missing, and parses the result with Document.parse. Callers take the index or a section, cut
 * it with paginate and render each line with renderLine. BroadcastState keeps a rotating cursor
 * over section names, and no file contents are cached, so every read sees the current disk state.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Disk-backed text pages: rules.txt, motd.txt, info.txt, custom.txt and broadcasts.txt.
 *
 * <p>Files are UTF-8 and live in the data directory. {@code #name,alias} headers start a
 * section reachable under each listed name, and {@code ##} lines are comments. Missing
 * default files are written on first read.</p>
 */
public final class NativeTextPages {
    /** Lines shown per page. */
    public static final int PAGE_SIZE = 9;
    /**
     * Rich-text tags (click, hover, gradient, rainbow and hex colours) removed before a
     * line is shown; legacy colour codes are kept.
     */
    private static final Pattern FORMAT_TAG = Pattern.compile(
            "<(?:/?(?:click|hover|gradient|rainbow)(?::(?:\"[^\"]*\"|'[^']*'|[^\"'<>])*+)?|#[0-9a-fA-F]{6})>",
            Pattern.CASE_INSENSITIVE);

    /**
     * lines is a copy of one page's slice, page is the clamped 1-based page number, and pages is
     * the total, always at least 1.
     */
    public static final class Page {
        public final List<String> lines;
        public final int page, pages;

        public Page(List<String> lines, int page, int pages) {
            this.lines = lines;
            this.page = page;
            this.pages = pages;
        }
    }

    /** Parsed document retaining a visible index plus named, alias-addressable sections. */
    public static final class Document {
        /**
         * Holds the lines that come before the first single-hash header.
         */
        private final List<String> index;
        /**
         * Every name and alias of a header maps to the same list instance.
         */
        private final Map<String, List<String>> sections;
        /**
         * Maps each name or alias to the first name in its header.
         */
        private final Map<String, String> primaryNames;
        private Document(List<String> index, Map<String, List<String>> sections, Map<String, String> primaryNames) {
            this.index = index;
            this.sections = sections;
            this.primaryNames = primaryNames;
        }
        /**
         * Works in one pass, with current pointing at the list that receives body lines. Sections
         * are then trimmed of trailing blank lines and frozen, and the result is wrapped in
         * unmodifiable views.
         */
        public static Document parse(List<String> rawLines) {
            final List<String> index = new ArrayList<>();
            final Map<String, List<String>> sections = new LinkedHashMap<>();
            final Map<String, String> names = new LinkedHashMap<>();
            // Starts at the index, so lines before the first header land there.
            List<String> current = index;
            for (String raw : rawLines) {
                final String line = stripLineEnd(raw);
                // Two hashes mark a comment line and are skipped.
                if (line.startsWith("##")) continue;
                if (line.startsWith("#")) {
                    // A single hash starts a new section and lists its names,
                    // e.g. #fuel,refuel,fuelcost; the first name is the primary one.
                    final List<String> section = new ArrayList<>();
                    String primary = null;
                    for (String title : line.substring(1).split(",")) {
                        // Names are trimmed, spaces become underscores and text is lower-cased, so
                        // " Fuel Cost " becomes "fuel_cost".
                        final String key = title.trim().replace(' ', '_').toLowerCase(Locale.ROOT);
                        if (key.isEmpty()) continue;
                        if (primary == null) primary = key;
                        // The first header to use a name keeps it. For #a followed later by #b,a,
                        // "a" still reaches the first section, while the second section is
                        // reachable only as "b".
                        if (!sections.containsKey(key)) sections.put(key, section);
                        if (!names.containsKey(key)) names.put(key, primary);
                    }
                    // A header without any name collects its body in a throwaway list
                    // so it never joins the index.
                    current = primary == null ? new ArrayList<>() : section;
                } else current.add(line);
            }
            // Trim and freeze each section once; aliases share the same frozen list.
            final Map<String, List<String>> frozenSections = new LinkedHashMap<>();
            // Keyed by list identity, so each header's list is trimmed once and all its aliases
            // receive the same frozen copy. An equals-based map would hash lists by their contents
            // instead.
            final Map<List<String>, List<String>> cache = new IdentityHashMap<>();
            for (Map.Entry<String, List<String>> entry : sections.entrySet()) {
                List<String> trimmed = cache.get(entry.getValue());
                if (trimmed == null) {
                    trimmed = trimTrailingBlank(entry.getValue());
                    cache.put(entry.getValue(), trimmed);
                }
                frozenSections.put(entry.getKey(), trimmed);
            }
            // The index is trimmed as well. trimTrailingBlank already returns unmodifiable lists.
            return new Document(trimTrailingBlank(index),
                    Collections.unmodifiableMap(frozenSections),
                    Collections.unmodifiableMap(names));
        }
        public List<String> index() { return index; }
        /**
         * The argument is lower-cased but spaces are not converted, so "fuel cost" will not find
         * "fuel_cost".
         */
        public List<String> section(String name) {
            return name == null ? null : sections.get(name.toLowerCase(Locale.ROOT));
        }
        public String primaryName(String name) {
            return name == null ? null : primaryNames.get(name.toLowerCase(Locale.ROOT));
        }
        public List<String> sectionNames() {
            return Collections.unmodifiableList(new ArrayList<>(sections.keySet()));
        }
        public List<String> primarySectionNames() {
            final List<String> out = new ArrayList<>();
            // A name is primary when it maps to itself; aliases map to another name. Order follows
            // the headers, since the map is a LinkedHashMap.
            for (String name : sections.keySet()) if (name.equals(primaryNames.get(name))) out.add(name);
            return out;
        }
        /**
         * Skips sections that are empty after trimming, such as a header followed only by blank
         * lines.
         */
        public List<String> nonEmptyPrimarySections() {
            final List<String> out = new ArrayList<>();
            for (String name : primarySectionNames()) {
                final List<String> lines = sections.get(name);
                if (lines != null && !lines.isEmpty()) out.add(name);
            }
            return out;
        }
    }

    public static final class BroadcastState {
        /**
         * An AtomicInteger gives concurrent next calls distinct counter values.
         */
        private final AtomicInteger cursor = new AtomicInteger(0);
        public String next(List<String> names) {
            if (names == null || names.isEmpty()) return null;
            // floorMod keeps the index non-negative after the counter wraps past
            // Integer.MAX_VALUE. With 3 names, counter values 0, 1, 2, 3 give indexes 0, 1, 2, 0.
            // The counter is not tied to any list, so a list of a different size continues from
            // the same count.
            final int idx = Math.floorMod(cursor.getAndIncrement(), names.size());
            return names.get(idx);
        }
    }

    private final Path dataDirectory;

    public NativeTextPages(Path dataDirectory) { this.dataDirectory = dataDirectory; }

    public static Page paginate(List<String> lines, int requested) {
        // Uses ceiling division: 20 lines give (20 + 8) / 9 = 3 pages. An empty list still has 1
        // page.
        final int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the request into range: with 3 pages, a request of 0 or less shows page 1 and a
        // request of 7 shows page 3.
        final int page = Math.max(1, Math.min(requested, pages));
        final int from = (page - 1) * PAGE_SIZE, to = Math.min(from + PAGE_SIZE, lines.size());
        // min(from, size) keeps an empty list at subList(0, 0). The copy detaches the page from
        // the source list.
        return new Page(new ArrayList<>(lines.subList(Math.min(from, lines.size()), to)), page, pages);
    }

    /** Strips rich-text tags, fills placeholders and translates colour codes. */
    public static String renderLine(String line, String playerName, String displayName,
                                    int online, int maxPlayers, String serverName) {
        if (line == null) return "";
        // Tags are stripped before placeholders are filled, so text that comes from substituted
        // names or numbers is never stripped.
        final String stripped = FORMAT_TAG.matcher(line).replaceAll("");
        final String safePlayer = playerName == null ? "Console" : playerName;
        final String safeDisplay = displayName == null || displayName.isEmpty() ? safePlayer : displayName;
        final String safeServer = serverName == null || serverName.isEmpty() ? "Minecraft" : serverName;
        final String filled = stripped
                .replace("{server}", safeServer)
                .replace("{online}", Integer.toString(online))
                .replace("{max}", Integer.toString(maxPlayers))
                .replace("{displayname}", safeDisplay)
                .replace("{player}", safePlayer);
        // Colour codes are translated last, so they are also translated inside substituted names.
        return NativePlayerInfo.translateColorCodes(filled);
    }

    /** Reads a named data file, writing its default first if missing; absent/unreadable is null. */
    public Document read(String filename, String viewerName) {
        // If neither the personal nor the shared file exists, the default is written at the shared
        // path. Resolving again then picks up the newly written file.
        Path file = resolveFile(filename, viewerName);
        if (!Files.isRegularFile(file)) {
            ensureDefaultFile(filename, dataDirectory.resolve(filename));
            file = resolveFile(filename, viewerName);
        }
        // Still absent for names that have no default content, or when writing the default failed.
        if (!Files.isRegularFile(file)) return null;
        // A read error returns null, the same result as a missing file.
        try { return Document.parse(Files.readAllLines(file, StandardCharsets.UTF_8)); }
        catch (IOException failure) { return null; }
    }

    /** Resolves {@code <name>_<viewer>.txt} first, retaining shared {@code <name>.txt} as fallback. */
    private Path resolveFile(String filename, String viewerName) {
        Path file = dataDirectory.resolve(filename);
        // The legacy customtext.txt is used only while custom.txt is absent. When it exists, read
        // finds it and writes no default custom.txt.
        if ("custom.txt".equals(filename) && !Files.isRegularFile(file)) {
            final Path legacy = dataDirectory.resolve("customtext.txt");
            if (Files.isRegularFile(legacy)) file = legacy;
        }
        if (viewerName == null) return file;
        final String lower = viewerName.toLowerCase(Locale.ROOT);
        // Only names of 1 to 32 characters from a-z, digits, underscore, dot and hyphen get a
        // personal file; "Steve" looks for rules_steve.txt. Any other name, such as one containing
        // a slash or a space, uses the shared file.
        if (!lower.matches("[a-z0-9_.-]{1,32}")) return file;
        final Path personal = dataDirectory.resolve(filename.replace(".txt", "_" + lower + ".txt"));
        return Files.isRegularFile(personal) ? personal : file;
    }

    private void ensureDefaultFile(String filename, Path target) {
        final String content = defaultContent(filename);
        // Checks exists rather than isRegularFile, so an existing directory or other entry at the
        // path is never replaced.
        if (content == null || Files.exists(target)) return;
        try {
            Files.createDirectories(target.getParent());
            // The temp file is created beside the target so the move can be atomic, and the file
            // name serves as its prefix.
            final Path tmp = Files.createTempFile(target.getParent(), filename, ".tmp");
            try {
                Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tmp);
            }
        } catch (IOException ignored) {
            // The file stays missing and the caller reads nothing.
        }
    }

    /** Default contents for the known text files; null for any other name. */
    private static String defaultContent(String filename) {
        if ("rules.txt".equals(filename)) return "## Edit rules.txt to customize /rules. Use #section to add chapters.\n"
                + "&6Server Rules:\n&71. &fBe respectful to other players.\n&72. &fNo griefing, cheating, or exploiting.\n&73. &fHave fun!\n";
        if ("motd.txt".equals(filename)) return "## Edit motd.txt to customize /motd.\n"
                + "&6Welcome, &f{displayname}&6!\n&7Players online: &f{online}&7/&f{max}\n&7Type &f/rules &7or &f/info &7to get started.\n";
        if ("info.txt".equals(filename)) return "## Edit info.txt to customize /info. Add #section,alias headers for chapters.\n"
                + "&6Server Information\n&7Use &f/rules &7for server rules or &f/allium help &7for commands.\n";
        if ("custom.txt".equals(filename)) return "## Edit custom.txt to add custom text chapters for /customtext <section>.\n"
                + "&6Custom Text\n&7Add &f#section &7headers in custom.txt to create pages.\n";
        if ("broadcasts.txt".equals(filename)) return "## Add #name sections in broadcasts.txt for /broadcasts send <name> and /broadcasts next.\n"
                + "#welcome\n&6[Tip] &fUse &e/sethome &fand &e/home &fto save your base!\n";
        return null;
    }

    /**
     * Removes only trailing blank lines: ["a", "", "  "] becomes ["a"], while leading and inner
     * blank lines are kept.
     */
    private static List<String> trimTrailingBlank(List<String> lines) {
        int end = lines.size();
        while (end > 0 && isBlank(lines.get(end - 1))) end--;
        return Collections.unmodifiableList(new ArrayList<>(lines.subList(0, end)));
    }

    /**
     * A null string counts as blank, and so does a string made only of characters that
     * Character.isWhitespace accepts.
     */
    private static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i))) return false;
        return true;
    }

    /**
     * Removes only trailing carriage returns and line feeds; other trailing whitespace stays part
     * of the line.
     */
    private static String stripLineEnd(String raw) {
        if (raw == null) return "";
        int end = raw.length();
        while (end > 0 && (raw.charAt(end - 1) == '\r' || raw.charAt(end - 1) == '\n')) end--;
        return raw.substring(0, end);
    }
}
