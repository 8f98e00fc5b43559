/*
 * One usage line of a command: the syntax after the label, a description for the help card, and
 * the permission that unlocks it (null when everyone may use it). The static helpers read usage
 * syntax: tokens splits on spaces outside <...>, [...] and (...), so "[apply <run>]" stays one
 * token, and isArgument tells placeholders (<...> or [...]) from literal words. literalPrefix is
 * the run of lower-cased literal words before the first placeholder or "a|b" choice, which help
 * narrowing and click-to-insert suggestions use.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** A single command usage line as shown on help and usage cards. */
public record CommandUsage(String syntax, String description, @Nullable String permission) {

    /** Null syntax or description become empty; a null or blank permission becomes null. */
    public CommandUsage {
        syntax = syntax == null ? "" : syntax.trim();
        description = description == null ? "" : description;
        permission = permission == null || permission.isBlank() ? null : permission;
    }

    public static CommandUsage of(String syntax, String description) {
        return new CommandUsage(syntax, description, null);
    }

    public static CommandUsage of(String syntax, String description, @Nullable String permission) {
        return new CommandUsage(syntax, description, permission);
    }

    /** The syntax's tokens; see {@link #tokens(String)}. */
    public List<String> tokens() {
        return tokens(syntax);
    }

    /**
     * The lower-cased literal words the syntax starts with, stopping at the first placeholder or
     * word offering a choice: "hide group <name>" gives [hide, group], "<player>" gives [], and
     * "adopt-window on|off" gives [adopt-window].
     */
    public List<String> literalPrefix() {
        List<String> literals = new ArrayList<>();
        for (String token : tokens()) {
            if (isArgument(token) || token.contains("|")) break;
            literals.add(token.toLowerCase(Locale.ROOT));
        }
        return List.copyOf(literals);
    }

    /**
     * Splits on spaces outside brackets, so "set <home name> [x]" gives [set, <home name>, [x]].
     * Runs of spaces give no empty tokens, a stray closing bracket never takes the depth below
     * zero, and null or blank text gives an empty list.
     */
    public static List<String> tokens(@Nullable String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isBlank()) return tokens;
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' || c == '[' || c == '(') {
                depth++;
            } else if ((c == '>' || c == ']' || c == ')') && depth > 0) {
                depth--;
            }
            if (Character.isWhitespace(c) && depth == 0) {
                if (!current.isEmpty()) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (!current.isEmpty()) tokens.add(current.toString());
        return tokens;
    }

    /** True for a placeholder token, one starting with '<' or '['. */
    public static boolean isArgument(@Nullable String token) {
        return token != null && !token.isEmpty() && (token.charAt(0) == '<' || token.charAt(0) == '[');
    }
}
