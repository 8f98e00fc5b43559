/*
 * Loads a tab-separated table of command usages from the plugin's bundled resources and renders a
 * help card when a command is given invalid arguments. Rows are grouped into a Family per command,
 * indexed by its name and aliases. The static invalid entry point uses whichever instance install
 * last stored, derives the command from the usage string, and prints a plain red "Usage:" line
 * whenever no card can be sent. send narrows the family's lines to the requested usage, hides
 * lines the sender lacks permission for, and sends each as clickable text that inserts the line's
 * fixed leading words.
 */
package codes.castled.allium.legacy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyUsageCards {
    static final String RESOURCE = "command-usages.tsv";

    /**
     * Volatile so an instance installed on one thread is seen by invalid on another; while null,
     * invalid always uses the plain fallback.
     */
    private static volatile LegacyUsageCards installed;

    static final class Line {
        final String syntax;
        final String description;
        final String permission;

        Line(String syntax, String description, String permission) {
            this.syntax = syntax;
            this.description = description;
            // An empty permission cell becomes null, which send treats as visible to everyone.
            this.permission = permission == null || permission.isEmpty() ? null : permission;
        }

        List<String> tokens() {
            return LegacyUsageCards.tokens(syntax);
        }

        /**
         * Collects the fixed leading words, lowercased, up to the first argument or alternative
         * group: "set <name>" gives [set], "<player> [amount]" gives an empty list.
         */
        List<String> literalPrefix() {
            List<String> out = new ArrayList<>();
            for (String token : tokens()) {
                if (isArgument(token) || token.contains("|")) {
                    break;
                }
                out.add(token.toLowerCase(Locale.ROOT));
            }
            return out;
        }
    }

    /**
     * lines keeps the table's row order, which is the order they are displayed in.
     */
    static final class Family {
        final String name;
        final String description;
        final List<Line> lines = new ArrayList<>();

        Family(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    private final Map<String, Family> byLabel;

    LegacyUsageCards(JavaPlugin plugin, LegacyMessageManager messages,
                     Map<String, Family> byLabel) {
        this.plugin = plugin;
        this.messages = messages;
        this.byLabel = byLabel;
    }

    /**
     * A missing resource or read error leaves an empty map, so every send returns false and
     * callers show the plain fallback.
     */
    static LegacyUsageCards load(JavaPlugin plugin, LegacyMessageManager messages) {
        Map<String, Family> byLabel = Collections.emptyMap();
        try (InputStream in = plugin.getResource(RESOURCE)) {
            if (in != null) {
                byLabel = parse(new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException unreadable) {
            plugin.getLogger().warning("Usage cards are unavailable: " + unreadable.getMessage());
        }
        return new LegacyUsageCards(plugin, messages, byLabel);
    }

    /**
     * C rows hold name, comma-separated aliases and description; U rows hold syntax without the
     * label, description and permission. The -1 limit keeps trailing empty cells, so a row ending
     * in an empty permission still has four cells; U rows before any C row and short rows are
     * dropped.
     */
    static Map<String, Family> parse(BufferedReader reader) throws IOException {
        Map<String, Family> byLabel = new HashMap<>();
        Family current = null;
        String row;
        while ((row = reader.readLine()) != null) {
            if (row.isEmpty() || row.startsWith("#")) {
                continue;
            }
            String[] cells = row.split("\t", -1);
            if ("C".equals(cells[0]) && cells.length >= 4) {
                current = new Family(cells[1], cells[3]);
                // The name uses put, so a later family with the same name replaces it, while
                // aliases use putIfAbsent and never displace an existing key.
                byLabel.put(cells[1], current);
                if (!cells[2].isEmpty()) {
                    for (String alias : cells[2].split(",")) {
                        byLabel.putIfAbsent(alias, current);
                    }
                }
            } else if ("U".equals(cells[0]) && cells.length >= 4 && current != null) {
                current.lines.add(new Line(cells[1], cells[2], cells[3]));
            }
        }
        return byLabel;
    }

    static void install(LegacyUsageCards cards) {
        installed = cards;
    }

    /**
     * For "/home set <name>", commandOf yields "home", which is passed as both command and label.
     */
    static void invalid(CommandSender sender, String requestedUsage) {
        LegacyUsageCards cards = installed;
        String command = commandOf(requestedUsage);
        if (cards == null || command == null
                || !cards.send(sender, command, command, requestedUsage)) {
            sender.sendMessage(ChatColor.RED + "Usage: " + requestedUsage);
        }
    }

    /**
     * Tries the command first and then the label; returns false when neither has a family or the
     * family has no lines, so the caller falls back.
     */
    boolean send(CommandSender sender, String command, String label, String requestedUsage) {
        Family family = family(command);
        if (family == null) {
            family = family(label);
        }
        if (family == null || family.lines.isEmpty()) {
            return false;
        }
        // The label the sender used is what gets shown and inserted, so a typed alias stays an
        // alias.
        String bare = bareLabel(label, family.name);
        List<Line> lines = select(family, requestedUsage);

        messages.send(sender, "help.command-header",
                "&6&lCommand Help &8\u2500 &e/{command}", "{command}", bare);
        String description = description(family);
        if (!description.isEmpty()) {
            messages.send(sender, "help.command-description",
                    "&6Description: &f{description}", "{description}", description);
        }

        List<Line> visible = new ArrayList<>();
        for (Line line : lines) {
            if (line.permission != null && !sender.hasPermission(line.permission)) {
                continue;
            }
            visible.add(line);
        }
        // If the permission filter hides every line, all lines are shown rather than an empty
        // card.
        if (visible.isEmpty()) {
            visible = lines;
        }

        // A single line is shown as "Usage:" without its description; several lines are listed
        // with descriptions where present.
        if (visible.size() == 1) {
            Line only = visible.get(0);
            String text = messages.resolveColored("help.command-usage", "&6Usage: &f{usage}",
                    "{usage}", colored(bare, only));
            LegacyCompat.sendInteractive(sender, text, suggestion(bare, only),
                    false, hover(bare, only));
        } else {
            messages.send(sender, "help.command-usages", "&6Usage(s):");
            for (Line line : visible) {
                String rendered = colored(bare, line);
                String text = line.description.isEmpty()
                        ? messages.resolveColored("help.usage-line-plain", "&f{usage}",
                                "{usage}", rendered)
                        : messages.resolveColored("help.usage-line",
                                "{usage} &7- &f{description}", "{usage}", rendered,
                                "{description}", line.description);
                LegacyCompat.sendInteractive(sender, text, suggestion(bare, line),
                        false, hover(bare, line));
            }
        }
        if (sender instanceof Player) {
            messages.playSound((Player) sender, "error.invalid-args");
        }
        return true;
    }

    private Family family(String label) {
        if (label == null) {
            return null;
        }
        // Strips a "plugin:" namespace and lowercases, so "Allium:Home" looks up "home".
        String bare = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return byLabel.get(bare);
    }

    private String description(Family family) {
        // A non-blank description from the plugin's command definition wins over the table's
        // description.
        PluginCommand command = plugin.getCommand(family.name);
        String fromYaml = command == null || command.getDescription() == null
                ? "" : command.getDescription().trim();
        return fromYaml.isEmpty() ? family.description : fromYaml;
    }

    private String colored(String label, Line line) {
        // The label and fixed words use the literal format and arguments the argument format, each
        // resolved through messages so the colors are configurable.
        StringBuilder out = new StringBuilder(messages.resolve("help.usage-literal",
                "&f{token}", "{token}", "/" + label));
        for (String token : line.tokens()) {
            out.append(' ').append(messages.resolve(
                    isArgument(token) ? "help.usage-argument" : "help.usage-literal",
                    isArgument(token) ? "&6{token}" : "&f{token}", "{token}", token));
        }
        return LegacyCompat.color(out.toString());
    }

    /**
     * For label "home" and line "set <name>" this gives "/home set ", with a trailing space so the
     * player can type the next argument; with no fixed words it gives "/home ".
     */
    static String suggestion(String label, Line line) {
        List<String> literals = line.literalPrefix();
        return "/" + label + " " + (literals.isEmpty() ? "" : String.join(" ", literals) + " ");
    }

    private static String hover(String label, Line line) {
        return LegacyCompat.color("&7Click to insert &e" + suggestion(label, line).trim());
    }

    /**
     * Works in three stages: exact syntax match against the first alternative with its label
     * removed, then a match on fixed leading words, then the whole list. For "/home set" with
     * lines "set <name>" and "delete <name>", no syntax equals "set", so the literals [set] keep
     * only "set <name>".
     */
    static List<Line> select(Family family, String requestedUsage) {
        List<Line> listed = family.lines;
        if (requestedUsage == null || requestedUsage.trim().isEmpty()) {
            return listed;
        }

        String wanted = afterLabel(firstAlternative(requestedUsage));
        List<Line> exact = new ArrayList<>();
        for (Line line : listed) {
            if (line.syntax.equalsIgnoreCase(wanted)) {
                exact.add(line);
            }
        }
        if (!exact.isEmpty()) {
            return exact;
        }

        List<String> literals = requestedLiterals(requestedUsage);
        if (literals.isEmpty()) {
            return listed;
        }
        List<Line> narrowed = new ArrayList<>();
        for (Line line : listed) {
            List<String> prefix = line.literalPrefix();
            // A line qualifies only if its fixed words begin with all requested words, so a line
            // with fewer fixed words is excluded.
            if (prefix.size() >= literals.size()
                    && prefix.subList(0, literals.size()).equals(literals)) {
                narrowed.add(line);
            }
        }
        return narrowed.isEmpty() ? listed : narrowed;
    }

    static List<String> requestedLiterals(String requestedUsage) {
        List<String> tokens = tokens(firstAlternative(requestedUsage));
        List<String> out = new ArrayList<>();
        // Starts at index 1 to skip the "/label" token.
        for (int i = 1; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (isArgument(token) || token.contains("|")) {
                break;
            }
            out.add(token.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    static String commandOf(String usage) {
        if (usage == null) {
            return null;
        }
        // Returns null for text not starting with "/" or a lone "/"; "/Allium:Home set" becomes
        // "allium:home" and then "home".
        String trimmed = usage.trim();
        if (!trimmed.startsWith("/") || trimmed.length() < 2) {
            return null;
        }
        int space = trimmed.indexOf(' ');
        String command = (space < 0 ? trimmed.substring(1) : trimmed.substring(1, space))
                .toLowerCase(Locale.ROOT);
        return command.substring(command.lastIndexOf(':') + 1);
    }

    static boolean isArgument(String token) {
        return !token.isEmpty() && (token.charAt(0) == '<' || token.charAt(0) == '[');
    }

    /**
     * Splits on spaces outside brackets, so "set <home name> [x]" gives [set, <home name>, [x]]; a
     * closing bracket at depth zero does not push the depth below zero.
     */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return out;
        }
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' || c == '[' || c == '(') {
                depth++;
            } else if ((c == '>' || c == ']' || c == ')') && depth > 0) {
                depth--;
            }
            if (c == ' ' && depth == 0) {
                if (current.length() > 0) {
                    out.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            out.add(current.toString());
        }
        return out;
    }

    private static String firstAlternative(String usage) {
        // Only " | " with spaces separates whole usage alternatives; a bare "|" stays inside a
        // token, where it stops the fixed-word scans.
        int bar = usage.indexOf(" | ");
        return bar < 0 ? usage : usage.substring(0, bar);
    }

    static String afterLabel(String usage) {
        String trimmed = usage == null ? "" : usage.trim();
        // Text without a leading "/" is returned whole, and "/home" alone gives an empty string.
        if (!trimmed.startsWith("/")) {
            return trimmed;
        }
        int space = trimmed.indexOf(' ');
        return space < 0 ? "" : trimmed.substring(space + 1).trim();
    }

    private static String bareLabel(String label, String canonical) {
        // Falls back to the family name when the label is blank or only a namespace such as
        // "allium:".
        if (label == null || label.trim().isEmpty()) {
            return canonical;
        }
        String bare = label.substring(label.lastIndexOf(':') + 1).trim();
        return bare.isEmpty() ? canonical : bare.toLowerCase(Locale.ROOT);
    }
}
