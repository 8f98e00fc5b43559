/*
 * Renders a randomly chosen console banner from the bundled startups.txt and prints it line by
 * line; it also offers helpers that name the server platform and version. Callers build an
 * immutable StartupInfo, and display opens the resource and passes it to renderRandom. There
 * parseStartups groups the bracketed entries by locale prefix, selectEntries picks a group with
 * fallbacks, and one entry has its placeholders replaced before colour codes become the
 * section-sign form. The ${startup} placeholder expands into a block built from StartupInfo, whose
 * detail rows are padded to a fixed visible column width. display catches every Throwable, so a
 * broken resource or console only produces a warning.
 */
package codes.castled.allium;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Console startup header sourced from the bundled {@code startups.txt}.
 *
 * <p>The caller supplies a populated {@link StartupInfo} built with its builder.
 */
public final class StartupHeader {

    /**
     * Matches an entry opener such as "en_US1[" after trimming. The reluctant \w+? stops before
     * the trailing digits, so the group becomes "en_US", and "en12[" yields "en".
     */
    private static final Pattern ENTRY_KEY_PATTERN = Pattern.compile("^(\\w+?)\\d+\\[$");
    /**
     * A block closes only on a line that is exactly "]" after trimming; a "]" inside a longer line
     * stays part of the entry.
     */
    private static final Pattern CLOSING_BRACKET = Pattern.compile("^\\]$");

    private static final Pattern AMP_HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern HASH_HEX_PATTERN = Pattern.compile("#([0-9a-fA-F]{6})");
    /**
     * Accepts both '&' and '$' as the prefix, so "$a" and "&a" both become "§a". Letter case is
     * kept, so "&A" becomes "§A".
     */
    private static final Pattern LEGACY_CODE_PATTERN = Pattern.compile("[$&]([0-9a-fk-orxA-FK-ORX])");

    /**
     * Shared default generator; renderRandom uses it when the caller passes no Random.
     */
    private static final Random RANDOM = new Random();
    /**
     * Visible width, not counting colour codes, that the left column of every detail row is padded
     * to.
     */
    private static final int COL_WIDTH = 26;

    public static final class DetailRow {
        private final String leftLabel;
        private final String leftValue;
        private final String rightLabel;
        private final String rightValue;

        public DetailRow(String leftLabel, String leftValue, String rightLabel, String rightValue) {
            // Nulls become empty strings, so formatLine never prints "null". An empty right label
            // also means the right column is left out.
            this.leftLabel = leftLabel == null ? "" : leftLabel;
            this.leftValue = leftValue == null ? "" : leftValue;
            this.rightLabel = rightLabel == null ? "" : rightLabel;
            this.rightValue = rightValue == null ? "" : rightValue;
        }

        public DetailRow(String leftLabel, String leftValue) {
            this(leftLabel, leftValue, "", "");
        }
    }

    public static final class StartupInfo {
        private final String locale;
        private final String version;
        private final String authorTag;
        private final String pluginTag;
        private final String startupDetailsHeader;
        private final String bootFinished;
        private final List<DetailRow> detailRows;
        private final boolean hexColorSupported;

        private StartupInfo(Builder builder) {
            // The builder setters accept null, so defaults are applied again here; an empty locale
            // also falls back to en_US.
            this.locale = builder.locale == null || builder.locale.isEmpty() ? "en_US" : builder.locale;
            this.version = builder.version == null ? "" : builder.version;
            this.authorTag = builder.authorTag == null ? "&7by quillwright" : builder.authorTag;
            this.pluginTag = builder.pluginTag == null ? "&dThe modern essentials suite for Minecraft servers" : builder.pluginTag;
            this.startupDetailsHeader = builder.startupDetailsHeader == null ? "&fStartup details: " : builder.startupDetailsHeader;
            this.bootFinished = builder.bootFinished == null ? "" : builder.bootFinished;
            // Copied into an unmodifiable list, so rows added to the builder after build() do not
            // change this instance.
            this.detailRows = Collections.unmodifiableList(new ArrayList<>(builder.detailRows));
            this.hexColorSupported = builder.hexColorSupported;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String locale = "en_US";
            private String version = "";
            private String authorTag = "&7by quillwright";
            private String pluginTag = "&dThe modern essentials suite for Minecraft servers";
            private String startupDetailsHeader = "&fStartup details: ";
            private String bootFinished = "";
            private final List<DetailRow> detailRows = new ArrayList<>();
            /**
             * Defaults to true; when it is false, translateColors removes hex codes instead of
             * converting them.
             */
            private boolean hexColorSupported = true;

            public Builder locale(String locale) {
                this.locale = locale;
                return this;
            }

            public Builder version(String version) {
                this.version = version;
                return this;
            }

            public Builder authorTag(String authorTag) {
                this.authorTag = authorTag;
                return this;
            }

            public Builder pluginTag(String pluginTag) {
                this.pluginTag = pluginTag;
                return this;
            }

            public Builder startupDetailsHeader(String header) {
                this.startupDetailsHeader = header;
                return this;
            }

            public Builder bootFinished(String bootFinished) {
                this.bootFinished = bootFinished;
                return this;
            }

            public Builder addRow(String leftLabel, String leftValue, String rightLabel, String rightValue) {
                this.detailRows.add(new DetailRow(leftLabel, leftValue, rightLabel, rightValue));
                return this;
            }

            public Builder addRow(String leftLabel, String leftValue) {
                this.detailRows.add(new DetailRow(leftLabel, leftValue));
                return this;
            }

            public Builder hexColorSupported(boolean hexColorSupported) {
                this.hexColorSupported = hexColorSupported;
                return this;
            }

            public StartupInfo build() {
                return new StartupInfo(this);
            }
        }
    }

    private StartupHeader() {
    }

    /**
     * Display the startup header to the console using the bundled {@code startups.txt}.
     * Never throws - any error is logged via {@code plugin.getLogger()}.
     */
    public static void display(Plugin plugin, StartupInfo info) {
        // Both arguments are required, and with either one null the method returns without
        // logging.
        if (plugin == null || info == null) {
            return;
        }
        try {
            InputStream stream = plugin.getResource("startups.txt");
            if (stream == null) {
                return;
            }
            // renderRandom reads the stream to the end and closes it through parseStartups'
            // try-with-resources, so no separate close is needed here.
            String rendered = renderRandom(stream, info, RANDOM);
            if (rendered == null) {
                return;
            }
            ConsoleCommandSender console = resolveConsole(plugin);
            if (console == null) {
                return;
            }
            // Sent one line per message, so each banner line reaches the console as its own entry.
            for (String line : splitLines(rendered)) {
                console.sendMessage(line);
            }
        } catch (Throwable t) {
            try {
                // Only the message text is logged, not the stack trace.
                plugin.getLogger().warning("Failed to display startup header: " + t.getMessage());
            } catch (Throwable ignored) {
                // Logger in a broken state; nothing else we can do without throwing.
            }
        }
    }

    /**
     * Pick a random entry from the supplied stream and return the rendered
     * string with placeholders, color codes, and the {@code ${startup}} block applied.
     * Returns {@code null} if the stream has no usable entries.
     */
    public static String renderRandom(InputStream startupsStream, StartupInfo info, Random random) {
        if (startupsStream == null || info == null) {
            return null;
        }
        Map<String, List<String>> groups = parseStartups(startupsStream);
        // Yields null when the resource has no complete entries at all.
        List<String> options = selectEntries(groups, info.locale);
        if (options == null || options.isEmpty()) {
            return null;
        }
        Random rng = random != null ? random : RANDOM;
        // Picks uniformly: nextInt(size) returns an index from 0 to size minus 1.
        String picked = options.get(rng.nextInt(options.size()));
        // Placeholders are filled before colours are translated, so colour codes inside the
        // version, tags or row values are converted as well.
        String withPlaceholders = applyReplacements(picked, info);
        return translateColors(withPlaceholders, info.hexColorSupported);
    }

    /**
     * Split a multi-line string into lines. CRLF and lone CR are normalized to LF
     * first, and a single trailing line terminator doesn't produce a blank entry.
     */
    static String[] splitLines(String rendered) {
        String normalized = rendered.replace("\r\n", "\n").replace('\r', '\n');
        // Parsed entries always end with '\n', and dropping one terminator keeps that from turning
        // into a blank final console line.
        if (normalized.endsWith("\n")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // The -1 limit keeps empty lines, so "a\n\n" gives ["a", ""] after the one trailing
        // newline is removed.
        return normalized.split("\n", -1);
    }

    /**
     * Parse a {@code startups.txt} stream into groups keyed by locale prefix (for example
     * "en" from "en1[", "en_US" from "en_US1[").
     */
    public static Map<String, List<String>> parseStartups(InputStream stream) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        if (stream == null) {
            return groups;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            StringBuilder currentBlock = new StringBuilder();
            String currentLocale = null;
            boolean inBlock = false;
            // Text outside an opener/closer pair is ignored, and an entry still open at end of
            // input is dropped because only a closing line stores it.
            while ((line = reader.readLine()) != null) {
                if (!inBlock) {
                    Matcher km = ENTRY_KEY_PATTERN.matcher(line.trim());
                    if (km.matches()) {
                        currentLocale = km.group(1);
                        currentBlock.setLength(0);
                        inBlock = true;
                    }
                } else if (CLOSING_BRACKET.matcher(line.trim()).matches()) {
                    // Repeated keys with the same prefix, such as "en1[" and "en2[", gather into
                    // one list. The LinkedHashMap keeps groups in first-seen order, which
                    // selectEntries' last fallback relies on.
                    List<String> list = groups.get(currentLocale);
                    if (list == null) {
                        list = new ArrayList<>();
                        groups.put(currentLocale, list);
                    }
                    list.add(currentBlock.toString());
                    inBlock = false;
                    currentLocale = null;
                } else {
                    // Each body line keeps its original spacing and gains a '\n', so the stored
                    // entry ends with a newline.
                    currentBlock.append(line).append('\n');
                }
            }
        } catch (Exception ignored) {
            // Whatever was parsed before the error is returned.
        }
        return groups;
    }

    private static List<String> selectEntries(Map<String, List<String>> groups, String locale) {
        List<String> options = groups.get(locale);
        if (options == null || options.isEmpty()) {
            // Falls back from a region locale to its language, for example "en_US" to "en".
            // Because idx must be positive, a locale starting with '_' gets no language fallback.
            int idx = locale.indexOf('_');
            if (idx > 0) {
                options = groups.get(locale.substring(0, idx));
            }
        }
        if (options == null || options.isEmpty()) {
            // As a last resort it takes the first non-empty group in file order, whatever its
            // locale. An empty map leaves options null.
            for (List<String> values : groups.values()) {
                if (values != null && !values.isEmpty()) {
                    return values;
                }
            }
        }
        return options;
    }

    private static String applyReplacements(String template, StartupInfo info) {
        String result = template;
        // Both placeholder spellings receive the same version string.
        result = result.replace("${project.version}", info.version);
        result = result.replace("${version}", info.version);
        result = result.replace("${startup}", buildStartupBlock(info));
        return result;
    }

    private static String buildStartupBlock(StartupInfo info) {
        StringBuilder sb = new StringBuilder();
        // Each "\n&r\n" adds a line holding only a reset code, which after translation shows as a
        // blank line and stops one section's colour from carrying into the next.
        sb.append(info.authorTag).append("\n&r\n");
        sb.append(info.pluginTag).append("\n&r\n");
        sb.append(info.startupDetailsHeader).append("\n&r\n");
        sb.append(buildDetailsBody(info.detailRows)).append("\n&r\n");
        sb.append(info.bootFinished);
        return sb.toString();
    }

    private static String buildDetailsBody(List<DetailRow> rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            DetailRow row = rows.get(i);
            // Rows are joined with newlines but no trailing one, because buildStartupBlock adds
            // the separator.
            if (i > 0) sb.append('\n');
            sb.append(formatLine(row.leftLabel, row.leftValue, row.rightLabel, row.rightValue));
        }
        return sb.toString();
    }

    public static String formatLine(String leftLabel, String leftValue, String rightLabel, String rightValue) {
        // For example "Java" and "21" give "Java 21", 7 visible characters, which pad extends with
        // 19 spaces to 26.
        String leftColumn = leftLabel + " " + leftValue;
        String paddedLeft = pad(leftColumn, COL_WIDTH);
        StringBuilder sb = new StringBuilder();
        sb.append("&7").append(paddedLeft);
        // The right column is added only when a right label is present, so two-argument rows print
        // just the padded left side.
        if (rightLabel != null && !rightLabel.isEmpty()) {
            sb.append(" &7").append(rightLabel).append(" ").append(rightValue);
        }
        return sb.toString();
    }

    public static String pad(String input, int width) {
        // Colour codes are removed before measuring, so "&aJava 21" counts as 7 visible
        // characters. The pattern also covers '§' codes, which is what translateColors produces.
        int visible = input.replaceAll("[&§$][0-9a-fk-orxA-FK-ORX]", "")
                .replaceAll("&#[0-9a-fA-F]{6}", "")
                .replaceAll("#[0-9a-fA-F]{6}", "")
                .length();
        int deficit = width - visible;
        // A value that is already wide enough is returned unchanged and never cut, which pushes
        // that row's right column further along.
        if (deficit <= 0) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0; i < deficit; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Translates {@code &} and {@code $} color / hex codes to the
     * {@code §}-prefixed form the vanilla console understands. When
     * {@code hexSupport} is {@code false} every hex form is stripped and only
     * the named color codes survive.
     */
    public static String translateColors(String input, boolean hexSupport) {
        if (input == null || input.isEmpty()) return input;
        String result;
        if (hexSupport) {
            // The "&#" form is replaced first. Otherwise the plain "#" pattern would match inside
            // it and leave a stray '&' in front of the converted code.
            result = replaceHexPattern(AMP_HEX_PATTERN, input);
            result = replaceHexPattern(HASH_HEX_PATTERN, result);
        } else {
            result = AMP_HEX_PATTERN.matcher(input).replaceAll("");
            // Any '#' followed by six hex digits counts as a colour, even inside ordinary text.
            result = HASH_HEX_PATTERN.matcher(result).replaceAll("");
        }
        // Runs last, after hex codes have become "§x§r§r§g§g§b§b" sequences that no longer contain
        // '&' or '$'.
        return LEGACY_CODE_PATTERN.matcher(result).replaceAll("§$1");
    }

    private static String replaceHexPattern(Pattern pattern, String input) {
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // For example "&#FF00AA" becomes "§x§f§f§0§0§a§a": one "§x" followed by each
            // lower-cased digit with its own '§'.
            String hex = matcher.group(1).toLowerCase();
            String replacement = "§x"
                    + "§" + hex.charAt(0) + "§" + hex.charAt(1)
                    + "§" + hex.charAt(2) + "§" + hex.charAt(3)
                    + "§" + hex.charAt(4) + "§" + hex.charAt(5);
            // Quoting makes appendReplacement treat the text literally instead of reading '$' or
            // '\' as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the live platform name + version (for example "Paper 1.21.4").
     * Falls back to "&lt;platform&gt; &lt;rawBukkitVersion&gt;" when the version can't be parsed.
     */
    public static String detectPlatformVersion(Server server) {
        String platform = detectPlatformName(server);
        String raw = server != null ? server.getBukkitVersion() : null;
        ServerVersion parsed = ServerVersion.parse(raw);
        // A major of zero or less counts as unparsed. A parsed zero patch is left out, so the
        // result reads "Paper 1.21" rather than "Paper 1.21.0".
        if (parsed.major > 0) {
            String serverVersion = parsed.patch > 0
                    ? parsed.major + "." + parsed.minor + "." + parsed.patch
                    : parsed.major + "." + parsed.minor;
            return platform + " " + serverVersion;
        }
        // Without a parsed or raw version, only the platform name is returned.
        if (raw == null || raw.isEmpty()) {
            return platform;
        }
        return platform + " " + raw;
    }

    /**
     * {@code true} when the hex form of the color codes (used by the startup header)
     * may be emitted on this server, i.e. on 1.16 or newer.
     * Unparseable versions default to {@code true}.
     */
    public static boolean supportsHexColors(Server server) {
        if (server == null) return true;
        ServerVersion parsed = ServerVersion.parse(server.getBukkitVersion());
        // A null server or an unparsed version is treated as supporting hex.
        if (parsed.major <= 0) return true;
        return parsed.isAtLeast(1, 16, 0);
    }

    private static String detectPlatformName(Server server) {
        try {
            // The name check goes first and sits in its own try, so an exception from getName only
            // skips this step.
            if (server != null && "Canvas".equalsIgnoreCase(server.getName())) {
                return "Canvas";
            }
        } catch (Throwable ignored) {
        }
        // Probes for known classes before the name and version text, so a server whose text reads
        // differently is still reported by the classes it ships.
        if (classExists("io.papermc.paper.threadedregions.RegionizedServer")
                || classExists("io.papermc.folia.FoliaConfig")
                || classExists("io.folia.Folia")) {
            return "Folia";
        }
        if (classExists("org.purpurmc.purpur.PurpurConfig")
                || classExists("net.pl3x.purpur.PurpurConfig")) {
            return "Purpur";
        }
        String derived = platformName(server);
        // A name that only says "CraftBukkit" becomes Spigot when SpigotConfig is on the
        // classpath.
        if ("CraftBukkit".equals(derived) && classExists("org.spigotmc.SpigotConfig")) {
            return "Spigot";
        }
        return derived;
    }

    private static boolean classExists(String fqn) {
        try {
            // The one-argument forName loads and initialises the class with this class's loader.
            // Catching Throwable also turns linkage Errors into false.
            Class.forName(fqn);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ConsoleCommandSender resolveConsole(Plugin plugin) {
        try {
            Server server = plugin.getServer();
            // Falls back to the static Bukkit accessor when the plugin's server is null, has no
            // console sender, or throws.
            if (server != null && server.getConsoleSender() != null) {
                return server.getConsoleSender();
            }
        } catch (Throwable ignored) {
        }
        try {
            return Bukkit.getConsoleSender();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Derives the platform from the combined {@code getName()} and {@code getVersion()}
     * text. Returns one of Folia, Purpur, Paper, Spigot, CraftBukkit, or the raw
     * {@code server.getName()} value (or "Bukkit" when empty) as a fallback.
     */
    public static String platformName(Server server) {
        String name = server == null ? "" : server.getName();
        String ver = server == null ? "" : server.getVersion();
        // Lower-cased with Locale.ROOT, so the substring checks do not depend on the default
        // locale.
        String combined = (name + " " + ver).toLowerCase(Locale.ROOT);
        // Checks run in this order, so text containing both "purpur" and "paper" reports Purpur.
        if (combined.contains("folia")) return "Folia";
        if (combined.contains("purpur")) return "Purpur";
        if (combined.contains("paper")) return "Paper";
        if (combined.contains("spigot")) return "Spigot";
        if (combined.contains("craftbukkit")) return "CraftBukkit";
        // The name check covers a server whose getName returns null, which would otherwise print
        // as "null".
        return name != null && !name.isEmpty() ? name : "Bukkit";
    }
}
