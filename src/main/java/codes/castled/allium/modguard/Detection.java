/*
 * Holds the shared vocabulary for matching client data against rules: severities, reported mods,
 * findings, and rules whose wildcard patterns test brands, channels and mod ids. It also offers
 * helpers that turn a wildcard into a regex and strip unsafe characters from text.
 */
package codes.castled.allium.modguard;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

public final class Detection {
    private Detection() {}

    public static Pattern glob(String rule) {
        StringJoiner joiner = new StringJoiner(".*", "^", "$");
        // Each * becomes .* and everything between is quoted literally; the -1 limit keeps
        // trailing empties, so "opti*" compiles to a full-string, case-insensitive match of "opti"
        // followed by anything.
        for (String part : rule.split("\\*", -1)) joiner.add(Pattern.quote(part));
        return Pattern.compile(joiner.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public static String clean(String value, int limit) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        // Control and format characters are dropped before the limit applies, so the limit counts
        // kept code points only.
        value.codePoints().filter(c -> !Character.isISOControl(c) && c != 127 && Character.getType(c) != Character.FORMAT)
                .limit(limit).forEach(out::appendCodePoint);
        // Replacing the section sign stops the text from carrying Minecraft formatting codes.
        return out.toString().replace('\u00a7', '?');
    }

    public static boolean positiveProbe(String candidate, String previous, String immutable, boolean activeRelayEnabled) {
        // True only when relaying is on and the fixed value is non-blank and equals neither value:
        // fixed "x" with "y" and "z" gives true, but if either is "x" it gives false.
        return activeRelayEnabled && immutable != null && !immutable.isBlank() && !immutable.equals(candidate)
                && !immutable.equals(previous);
    }

    public enum Kind { BRAND, CHANNEL, MOD }
    public enum Severity {
        INFO, WARNING, CRITICAL;

        public static Severity parse(String value) {
            // Blank or unknown severities become INFO instead of failing, which under the default
            // policy means allowed.
            if (value == null || value.isBlank()) return INFO;
            try { return Severity.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return INFO; }
        }
    }

    public record Mod(String id, String name, String version, String type) {}
    public record Finding(String rule, String name, Severity severity, String source, String evidence, String confidence,
                          Instant at) {}

    public record Rule(String id, String name, Severity severity, List<Pattern> brands,
                       List<Pattern> channels, List<Pattern> mods) {
        public Rule {
            Objects.requireNonNull(id, "id"); Objects.requireNonNull(name, "name"); Objects.requireNonNull(severity, "severity");
            // Null lists become empty and the copies keep the record immutable.
            brands = brands == null ? List.of() : List.copyOf(brands);
            channels = channels == null ? List.of() : List.copyOf(channels);
            mods = mods == null ? List.of() : List.copyOf(mods);
        }

        public boolean matches(Kind kind, String value) {
            // A null or empty value never matches, not even a bare "*" pattern.
            if (value == null || value.isEmpty()) return false;
            List<Pattern> patterns = switch (kind) {
                case BRAND -> brands;
                case CHANNEL -> channels;
                case MOD -> mods;
            };
            return patterns.stream().anyMatch(pattern -> pattern.matcher(value).matches());
        }
    }
}
