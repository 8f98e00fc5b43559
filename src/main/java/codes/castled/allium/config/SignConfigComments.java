/*
 * Rewrites the saved text of config.yml rather than the parsed YAML, so the commented-out list
 * markers it writes end up in the file; YamlFiles applies it after saveToString.
 */
package codes.castled.allium.config;

import codes.castled.allium.sign.SignIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Rewrites the enabledSigns block so every known sign type is listed, with disabled ones commented out. */
public final class SignConfigComments {

    private SignConfigComments() {
    }

    public static String format(String original, List<String> enabledSigns) {
        // The -1 limit keeps trailing empty strings, so the final join restores a trailing
        // newline.
        List<String> lines = new ArrayList<>(Arrays.asList(original.split("\n", -1)));
        int start = -1;
        int end = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("enabledSigns:")) {
                start = i;
                end = i + 1;
                // The block ends at the next unindented key line. Indented items and column-0
                // comments before that line fall inside the range.
                while (end < lines.size() && !lines.get(end).matches("[A-Za-z0-9_-]+:.*")) {
                    end++;
                }
                break;
            }
        }
        if (start < 0) {
            // Without an enabledSigns key, the block goes just before sign-use-per-second and
            // takes over any blank lines and commented-out items directly above it. If neither key
            // exists, the text comes back unchanged.
            for (int i = 0; i < lines.size(); i++) {
                if (!lines.get(i).startsWith("sign-use-per-second:")) {
                    continue;
                }
                start = end = i;
                while (start > 0 && (lines.get(start - 1).isBlank()
                        || lines.get(start - 1).strip().matches("#\\s*-.*"))) {
                    start--;
                }
                break;
            }
            if (start < 0) {
                return original;
            }
        }

        List<String> extraLines = new ArrayList<>();
        for (int i = start; i < end; i++) {
            String line = lines.get(i).strip();
            // Lines that are not the header, a list item or a commented-out item, such as
            // explanatory comments, are kept and appended below the rebuilt list.
            if (!line.isEmpty() && !line.startsWith("enabledSigns:") && !line.startsWith("-")
                    && !line.matches("#\\s*-.*")) {
                extraLines.add(lines.get(i));
            }
        }

        Set<String> present = new LinkedHashSet<>();
        for (String entry : enabledSigns) {
            try {
                // Entries are reduced to their canonical key. Entries that do not parse are kept
                // verbatim and written after the known types.
                present.add(SignIdentity.Type.parse(entry).key());
            } catch (IllegalArgumentException ignored) {
                present.add(entry);
            }
        }
        List<String> block = new ArrayList<>();
        block.add("enabledSigns:");
        for (SignIdentity.Type type : SignIdentity.Type.values()) {
            // remove both tests membership and drops the key, so only unknown entries are left for
            // the next loop.
            block.add("  " + (present.remove(type.key()) ? "- " : "#- ") + type.key());
        }
        for (String entry : present) {
            // Single quotes are doubled to fit a YAML single-quoted scalar, so it's becomes
            // 'it''s'.
            String key = entry.replace("'", "''");
            block.add("  - '" + key + "'");
        }
        block.addAll(extraLines);
        block.add("");
        lines.subList(start, end).clear();
        lines.addAll(start, block);
        return String.join("\n", lines);
    }
}
