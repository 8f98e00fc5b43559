/*
 * Turns the chat.filter section of a Bukkit configuration into one immutable value tree: a
 * top-level switch and mode, three flags, and nested phrase, repeat and rate-limit policies. read
 * is the single entry point. Each nested section falls back to its own defaults() when it is
 * absent. The record constructors reject out-of-range numbers, so a bad config fails with
 * IllegalArgumentException instead of producing partial settings. Lists are trimmed, stripped of
 * blanks and copied into unmodifiable lists.
 */
package codes.castled.allium.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Immutable chat-filter policy read from the server configuration.
 */
public record ChatFilterSettings(boolean enabled, Mode mode, boolean exemptStaffChannel,
                                 boolean notifyStaff, boolean auditToModeration, PhraseSettings phrases,
                                 RepeatSettings repeat, RateLimitSettings rateLimit) {
    public enum Mode {
        BLOCK,
        ALERT_ONLY;

        /**
         * Missing or blank input means BLOCK. Other values are trimmed and lowercased with
         * Locale.ROOT, so " Alert-Only " becomes "alert-only" and maps to ALERT_ONLY, while an
         * unknown word such as "warn" throws.
         */
        static Mode parse(String value) {
            if (value == null || value.isBlank()) return BLOCK;
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "block" -> BLOCK;
                case "alert-only", "alert_only", "shadow" -> ALERT_ONLY;
                default -> throw new IllegalArgumentException("invalid chat.filter.mode: " + value
                        + " (use block or alert-only)");
            };
        }
    }

    public record PhraseSettings(boolean enabled, boolean normalizeSubstitutions, boolean joinSplitLetters,
                                 List<String> tokens, List<String> phrases, List<String> substrings,
                                 List<String> exceptions) {
        /**
         * Copying each list in the compact constructor keeps the record unmodifiable even when it
         * is built outside read. List.copyOf also throws on a null list or a null element.
         */
        public PhraseSettings {
            tokens = List.copyOf(tokens);
            phrases = List.copyOf(phrases);
            substrings = List.copyOf(substrings);
            exceptions = List.copyOf(exceptions);
        }

        public static PhraseSettings defaults() {
            return new PhraseSettings(true, true, true, List.of(), List.of(), List.of(), List.of());
        }
    }

    public record RepeatSettings(boolean enabled, int windowSeconds, int maxSimilar,
                                 double similarityThreshold, boolean stripFloodSuffix,
                                 List<String> whitelist) {
        /**
         * Bounds are checked here, so every RepeatSettings is valid, including ones read from
         * config. Both ends of each range are inclusive, so maxSimilar may be 0 and windowSeconds
         * may be 3600.
         */
        public RepeatSettings {
            if (windowSeconds < 1 || windowSeconds > 3600) {
                throw new IllegalArgumentException("invalid chat.filter.repeat.window-seconds (must be 1..3600)");
            }
            if (maxSimilar < 0 || maxSimilar > 50) {
                throw new IllegalArgumentException("invalid chat.filter.repeat.max-similar (must be 0..50)");
            }
            // isFinite is checked first because NaN fails both comparisons and would otherwise
            // pass.
            if (!Double.isFinite(similarityThreshold) || similarityThreshold < 0.0 || similarityThreshold > 1.0) {
                throw new IllegalArgumentException("invalid chat.filter.repeat.similarity-threshold (must be 0.0..1.0)");
            }
            whitelist = List.copyOf(whitelist);
        }

        public static RepeatSettings defaults() {
            return new RepeatSettings(true, 15, 2, 0.85, true, List.of("gg", "wb", "ty", "welcome"));
        }
    }

    public record RateLimitSettings(boolean enabled, long minIntervalMillis, int burstMax, int burstWindowSeconds) {
        /**
         * Validation follows the same pattern as RepeatSettings: a zero interval or a zero burst
         * passes, but the burst window must be at least one second.
         */
        public RateLimitSettings {
            if (minIntervalMillis < 0 || minIntervalMillis > 60000) {
                throw new IllegalArgumentException("invalid chat.filter.rate-limit.min-interval-millis (must be 0..60000)");
            }
            if (burstMax < 0 || burstMax > 100) {
                throw new IllegalArgumentException("invalid chat.filter.rate-limit.burst-max (must be 0..100)");
            }
            if (burstWindowSeconds < 1 || burstWindowSeconds > 300) {
                throw new IllegalArgumentException("invalid chat.filter.rate-limit.burst-window-seconds (must be 1..300)");
            }
        }

        public static RateLimitSettings defaults() {
            return new RateLimitSettings(true, 1000L, 5, 10);
        }
    }

    /**
     * Used when the config or its chat.filter section is missing. Only enabled is false; the
     * nested policies keep their defaults.
     */
    public static ChatFilterSettings disabled() {
        return new ChatFilterSettings(false, Mode.BLOCK, true, true, true,
                PhraseSettings.defaults(), RepeatSettings.defaults(), RateLimitSettings.defaults());
    }

    /**
     * Every fallback value matches the defaults() factories. A section holding only enabled: true
     * therefore yields default values for everything else.
     */
    public static ChatFilterSettings read(ConfigurationSection root) {
        if (root == null) return disabled();
        ConfigurationSection config = root.getConfigurationSection("chat.filter");
        if (config == null) return disabled();

        boolean enabled = config.getBoolean("enabled", false);
        // An invalid mode string propagates IllegalArgumentException out of read, as do the range
        // checks in the nested constructors.
        Mode mode = Mode.parse(config.getString("mode", "block"));
        boolean exemptStaff = config.getBoolean("exempt-staff-channel", true);
        boolean notifyStaff = config.getBoolean("notify-staff", true);
        boolean audit = config.getBoolean("audit-to-moderation", true);

        ConfigurationSection phraseConfig = config.getConfigurationSection("phrases");
        PhraseSettings phrases = phraseConfig == null ? PhraseSettings.defaults()
                : new PhraseSettings(
                phraseConfig.getBoolean("enabled", true),
                phraseConfig.getBoolean("normalize-substitutions", true),
                phraseConfig.getBoolean("join-split-letters", true),
                cleanList(phraseConfig.getStringList("tokens")),
                cleanList(phraseConfig.getStringList("phrases")),
                cleanList(phraseConfig.getStringList("substrings")),
                cleanList(phraseConfig.getStringList("exceptions")));

        ConfigurationSection repeatConfig = config.getConfigurationSection("repeat");
        // Unlike the phrase lists, the whitelist treats an absent key differently from an empty
        // one. When isList is false the list stays gg, wb, ty, welcome, while an explicit empty
        // list clears it.
        RepeatSettings repeat = repeatConfig == null ? RepeatSettings.defaults()
                : new RepeatSettings(
                repeatConfig.getBoolean("enabled", true),
                repeatConfig.getInt("window-seconds", 15),
                repeatConfig.getInt("max-similar", 2),
                repeatConfig.getDouble("similarity-threshold", 0.85),
                repeatConfig.getBoolean("strip-flood-suffix", true),
                repeatConfig.isList("whitelist")
                        ? cleanList(repeatConfig.getStringList("whitelist"))
                        : List.of("gg", "wb", "ty", "welcome"));

        ConfigurationSection rateConfig = config.getConfigurationSection("rate-limit");
        RateLimitSettings rateLimit = rateConfig == null ? RateLimitSettings.defaults()
                : new RateLimitSettings(
                rateConfig.getBoolean("enabled", true),
                rateConfig.getLong("min-interval-millis", 1000L),
                rateConfig.getInt("burst-max", 5),
                rateConfig.getInt("burst-window-seconds", 10));

        return new ChatFilterSettings(enabled, mode, exemptStaff, notifyStaff, audit,
                phrases, repeat, rateLimit);
    }

    /**
     * Drops null and blank entries and trims the rest, so [" gg ", "", null, "wb"] becomes ["gg",
     * "wb"]. A null or empty input returns an empty list.
     */
    private static List<String> cleanList(List<String> values) {
        if (values == null || values.isEmpty()) return List.of();
        List<String> cleaned = new ArrayList<>(values.size());
        for (String value : values) {
            if (value != null && !value.isBlank()) cleaned.add(value.trim());
        }
        return List.copyOf(cleaned);
    }
}
