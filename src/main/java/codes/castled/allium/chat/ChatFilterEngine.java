/*
 * Screens each chat message from a player against three checks in a fixed order: a per-player rate
 * window, configured word and phrase lists, and similarity to that player's recent messages. The
 * first check that matches decides the result. In BLOCK mode the message is rejected and nothing
 * is recorded. Otherwise an accepted or alert-only message has its timestamp and normalised text
 * recorded for later calls. Per-player history lives in a concurrent map of windows, each locked
 * while it is read and updated. Compiled phrase lists are cached against the identity of the
 * PhraseConfig they were built from.
 */
package codes.castled.allium.chat;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory abuse-prevention filter for player chat messages.
 *
 * <p>It evaluates three rule families, in order:
 *
 * <ol>
 *   <li><b>Sliding rate limits</b> (minimum interval, burst max within a window)</li>
 *   <li><b>Curated phrase detection</b> (token, exact-phrase and substring rules)</li>
 *   <li><b>Repeated-message detection</b> (per player, normalised edit-distance similarity)</li>
 * </ol>
 *
 * <p>Per-player state is kept only in memory; {@link #forget(UUID)} / {@link #clear()} drop it.
 * Configuration is passed in as the plain value classes nested below.</p>
 *
 * <p><b>Thread safety:</b> {@link #evaluate} may be called concurrently for arbitrary players. The
 * per-player sliding windows are guarded independently, so distinct senders never contend.</p>
 */
public final class ChatFilterEngine {

    // ---------------------------------------------------------------------------------------------
    // Public value types
    // ---------------------------------------------------------------------------------------------

    /** How a message that matched a rule is handled. */
    public enum Mode {
        /** Reject the message. */
        BLOCK,
        /** Let the message through, but report the match as an alert. */
        ALERT_ONLY;

        /**
         * Parses a config value. Accepted: {@code block}, {@code alert-only}, {@code alert_only} or
         * {@code shadow} (case-insensitive). A blank value yields {@link #BLOCK}.
         *
         * @throws IllegalArgumentException for any other value
         */
        public static Mode parse(String value) {
            // A null, empty or whitespace-only value counts as blank, so a missing config key
            // falls back to BLOCK instead of throwing.
            if (isBlank(value)) {
                return BLOCK;
            }
            // Trimming and ROOT-locale lower-casing make " Alert-Only " and "SHADOW" parse the
            // same on every system locale.
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("block".equals(normalized)) {
                return BLOCK;
            }
            if ("alert-only".equals(normalized) || "alert_only".equals(normalized)
                    || "shadow".equals(normalized)) {
                return ALERT_ONLY;
            }
            // The message quotes the raw value, not the normalised one, so the config entry can be
            // found as written.
            throw new IllegalArgumentException(
                    "invalid chat.filter.mode: " + value + " (use block or alert-only)");
        }
    }

    /** Which rule family produced a match. */
    public enum Kind {
        /** Curated phrase / token / substring match. */
        PHRASE,
        /** Normalised similarity to recent sent messages. */
        REPEAT,
        /** Sliding rate window exceeded. */
        RATE_LIMIT
    }

    /**
     * Result of evaluating one chat message.
     *
     * <p>When {@link #blocked()} is {@code false} but {@link #alerted()} is {@code true} (only in
     * {@link Mode#ALERT_ONLY}), a rule matched but the message is not blocked.</p>
     */
    public static final class Decision {

        /**
         * Shared by every allowed result; kind is null and ruleDetail is the empty string, which
         * callers can test for instead of null.
         */
        private static final Decision ALLOW = new Decision(false, false, null, "", 0L);

        private final boolean blocked;
        private final boolean alerted;
        private final Kind kind;
        private final String ruleDetail;
        private final long retryAfterMillis;

        public Decision(boolean blocked, boolean alerted, Kind kind, String ruleDetail, long retryAfterMillis) {
            this.blocked = blocked;
            this.alerted = alerted;
            this.kind = kind;
            // Null details become "" so ruleDetail() never returns null, even for decisions built
            // directly with this constructor.
            this.ruleDetail = ruleDetail == null ? "" : ruleDetail;
            // Negative retry values are clamped to 0, so a caller never has to handle a negative
            // wait.
            this.retryAfterMillis = Math.max(0L, retryAfterMillis);
        }

        /** The shared allow decision. Safe to reuse: decisions carry no per-message state. */
        public static Decision allow() {
            return ALLOW;
        }

        /** A blocked decision. */
        public static Decision block(Kind kind, String ruleDetail, long retryAfterMillis) {
            // Blocked decisions also set alerted to true, so alerted() is true for every match,
            // whether or not it blocked.
            return new Decision(true, true, Objects.requireNonNull(kind, "kind"), ruleDetail, retryAfterMillis);
        }

        /** An alert-only decision; the message is not blocked. */
        public static Decision alertOnly(Kind kind, String ruleDetail) {
            // The retry time is always 0 here, because an alert-only message was let through and
            // there is nothing to wait for.
            return new Decision(false, true, Objects.requireNonNull(kind, "kind"), ruleDetail, 0L);
        }

        public boolean blocked() {
            return blocked;
        }

        public boolean alerted() {
            return alerted;
        }

        /** Which rule family matched, or {@code null} when nothing matched. */
        public Kind kind() {
            return kind;
        }

        /**
         * A short label of the specific rule that matched (for example {@code min-interval} or
         * {@code similar=2/2}). Never the message text itself.
         */
        public String ruleDetail() {
            return ruleDetail;
        }

        /** Milliseconds until the offending rule would allow the next message (0 when not applicable). */
        public long retryAfterMillis() {
            return retryAfterMillis;
        }
    }

    /** Curated phrase / token / substring rules. Lists are matched case-insensitively. */
    public static final class PhraseConfig {

        /**
         * Enabled, but with all four lists empty, so checkPhrases returns before tokenising any
         * message.
         */
        private static final PhraseConfig DEFAULTS = new PhraseConfig(
                true, true, true,
                Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList());

        private final boolean enabled;
        private final boolean normalizeSubstitutions;
        private final boolean joinSplitLetters;
        private final List<String> tokens;
        private final List<String> phrases;
        private final List<String> substrings;
        private final List<String> exceptions;

        public PhraseConfig(boolean enabled, boolean normalizeSubstitutions, boolean joinSplitLetters,
                            List<String> tokens, List<String> phrases, List<String> substrings,
                            List<String> exceptions) {
            this.enabled = enabled;
            this.normalizeSubstitutions = normalizeSubstitutions;
            this.joinSplitLetters = joinSplitLetters;
            // Each list is copied with blank entries removed and the rest trimmed, so later
            // changes to the caller's lists do not reach this config.
            this.tokens = copyNonBlank(tokens);
            this.phrases = copyNonBlank(phrases);
            this.substrings = copyNonBlank(substrings);
            this.exceptions = copyNonBlank(exceptions);
        }

        public static PhraseConfig defaults() {
            return DEFAULTS;
        }

        public boolean enabled() {
            return enabled;
        }

        public boolean normalizeSubstitutions() {
            return normalizeSubstitutions;
        }

        public boolean joinSplitLetters() {
            return joinSplitLetters;
        }

        public List<String> tokens() {
            return tokens;
        }

        public List<String> phrases() {
            return phrases;
        }

        public List<String> substrings() {
            return substrings;
        }

        public List<String> exceptions() {
            return exceptions;
        }
    }

    /** Repeated-message detection tunables. */
    public static final class RepeatConfig {

        /**
         * These entries go through normalizeForSimilarity on every check, so "GG" or "gg!" in the
         * config would behave the same as "gg".
         */
        private static final List<String> DEFAULT_WHITELIST =
                Collections.unmodifiableList(Arrays.asList("gg", "wb", "ty", "welcome"));
        /**
         * Defaults: a 15-second window, blocking once two earlier messages in that window are at
         * least 85% similar, with flood-suffix stripping on.
         */
        private static final RepeatConfig DEFAULTS =
                new RepeatConfig(true, 15, 2, 0.85D, true, DEFAULT_WHITELIST);

        private final boolean enabled;
        private final int windowSeconds;
        private final int maxSimilar;
        private final double similarityThreshold;
        private final boolean stripFloodSuffix;
        private final List<String> whitelist;

        public RepeatConfig(boolean enabled, int windowSeconds, int maxSimilar,
                            double similarityThreshold, boolean stripFloodSuffix, List<String> whitelist) {
            // The upper bound of 3600 seconds keeps windowSeconds * 1000 far from long overflow
            // and limits how far back comparisons reach.
            if (windowSeconds < 1 || windowSeconds > 3600) {
                throw new IllegalArgumentException("invalid chat.filter.repeat.window-seconds (must be 1..3600)");
            }
            if (maxSimilar < 0 || maxSimilar > 50) {
                throw new IllegalArgumentException("invalid chat.filter.repeat.max-similar (must be 0..50)");
            }
            // The finiteness test comes first because NaN fails both range comparisons and would
            // otherwise slip through.
            if (!Double.isFinite(similarityThreshold) || similarityThreshold < 0.0D || similarityThreshold > 1.0D) {
                throw new IllegalArgumentException(
                        "invalid chat.filter.repeat.similarity-threshold (must be 0.0..1.0)");
            }
            this.enabled = enabled;
            this.windowSeconds = windowSeconds;
            this.maxSimilar = maxSimilar;
            this.similarityThreshold = similarityThreshold;
            this.stripFloodSuffix = stripFloodSuffix;
            this.whitelist = copyNonBlank(whitelist);
        }

        public static RepeatConfig defaults() {
            return DEFAULTS;
        }

        /** The bundled short social words that never repeat-block. */
        public static List<String> defaultWhitelist() {
            return DEFAULT_WHITELIST;
        }

        public boolean enabled() {
            return enabled;
        }

        public int windowSeconds() {
            return windowSeconds;
        }

        public int maxSimilar() {
            return maxSimilar;
        }

        public double similarityThreshold() {
            return similarityThreshold;
        }

        public boolean stripFloodSuffix() {
            return stripFloodSuffix;
        }

        public List<String> whitelist() {
            return whitelist;
        }
    }

    /** Minimum interval, burst and window rate limits. */
    public static final class RateLimitConfig {

        /**
         * Defaults: at most one message per second and at most 5 messages in any 10-second window.
         */
        private static final RateLimitConfig DEFAULTS = new RateLimitConfig(true, 1_000L, 5, 10);

        private final boolean enabled;
        private final long minIntervalMillis;
        private final int burstMax;
        private final int burstWindowSeconds;

        public RateLimitConfig(boolean enabled, long minIntervalMillis, int burstMax, int burstWindowSeconds) {
            // A minimum interval of 0 turns the interval check off, as checkRateLimit skips it
            // when the value is not positive.
            if (minIntervalMillis < 0L || minIntervalMillis > 60_000L) {
                throw new IllegalArgumentException("invalid chat.filter.rate-limit.min-interval-millis (must be 0..60000)");
            }
            // A burstMax of 0 turns the burst check off, because checkRateLimit only counts when
            // burstMax is greater than 0.
            if (burstMax < 0 || burstMax > 100) {
                throw new IllegalArgumentException("invalid chat.filter.rate-limit.burst-max (must be 0..100)");
            }
            if (burstWindowSeconds < 1 || burstWindowSeconds > 300) {
                throw new IllegalArgumentException(
                        "invalid chat.filter.rate-limit.burst-window-seconds (must be 1..300)");
            }
            this.enabled = enabled;
            this.minIntervalMillis = minIntervalMillis;
            this.burstMax = burstMax;
            this.burstWindowSeconds = burstWindowSeconds;
        }

        public static RateLimitConfig defaults() {
            return DEFAULTS;
        }

        public boolean enabled() {
            return enabled;
        }

        public long minIntervalMillis() {
            return minIntervalMillis;
        }

        public int burstMax() {
            return burstMax;
        }

        public int burstWindowSeconds() {
            return burstWindowSeconds;
        }
    }

    /** Full feature configuration; {@code null} parts fall back to their defaults. */
    public static final class Config {

        /**
         * Because enabled is false, evaluate returns allow() at its first guard and the nested
         * configs are never read.
         */
        private static final Config DISABLED = new Config(
                false, Mode.BLOCK, true, true, true,
                PhraseConfig.defaults(), RepeatConfig.defaults(), RateLimitConfig.defaults());

        private final boolean enabled;
        private final Mode mode;
        private final boolean exemptStaffChannel;
        private final boolean notifyStaff;
        private final boolean auditToModeration;
        private final PhraseConfig phrases;
        private final RepeatConfig repeat;
        private final RateLimitConfig rateLimit;

        public Config(boolean enabled, Mode mode, boolean exemptStaffChannel, boolean notifyStaff,
                      boolean auditToModeration, PhraseConfig phrases, RepeatConfig repeat, RateLimitConfig rateLimit) {
            this.enabled = enabled;
            // Null parts are replaced by their defaults here, so the rule code can read mode(),
            // phrases(), repeat() and rateLimit() without null checks.
            this.mode = mode == null ? Mode.BLOCK : mode;
            this.exemptStaffChannel = exemptStaffChannel;
            this.notifyStaff = notifyStaff;
            this.auditToModeration = auditToModeration;
            this.phrases = phrases == null ? PhraseConfig.defaults() : phrases;
            this.repeat = repeat == null ? RepeatConfig.defaults() : repeat;
            this.rateLimit = rateLimit == null ? RateLimitConfig.defaults() : rateLimit;
        }

        /** A fully disabled configuration; every message is allowed. */
        public static Config disabled() {
            return DISABLED;
        }

        public boolean enabled() {
            return enabled;
        }

        public Mode mode() {
            return mode;
        }

        public boolean exemptStaffChannel() {
            return exemptStaffChannel;
        }

        public boolean notifyStaff() {
            return notifyStaff;
        }

        public boolean auditToModeration() {
            return auditToModeration;
        }

        public PhraseConfig phrases() {
            return phrases;
        }

        public RepeatConfig repeat() {
            return repeat;
        }

        public RateLimitConfig rateLimit() {
            return rateLimit;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Internal state
    // ---------------------------------------------------------------------------------------------

    /** Hard cap on retained timestamps / messages per player (bounds memory even under burst). */
    private static final int MAX_HISTORY_PER_PLAYER = 64;

    /**
     * Matches legacy colour and style codes written with a section sign or an ampersand, plus the
     * two hex-colour forms, case-insensitively, so they can be removed before matching.
     */
    private static final Pattern COLOR_CODES =
            Pattern.compile("(?i)(?:§x(?:§[0-9a-f]){6}|&#[0-9a-f]{6}|[§&][0-9a-fk-or])");
    /**
     * A token is a run of letters, digits, apostrophes, '@' and '$'. A '!' joins two such runs, so
     * "h!t" is one token while a trailing "!" is dropped.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("[\\p{L}\\p{N}'@$]+(?:![\\p{L}\\p{N}'@$]+)*");
    /**
     * Used to collapse any run of whitespace to one space in the similarity key.
     */
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /**
     * Every timestamp read, stored and compared comes from this supplier, so window arithmetic
     * assumes it returns milliseconds and does not run backwards.
     */
    private final LongSupplier clock;
    /**
     * One window per sender, created on first use and kept until forget or clear. Entries are
     * never removed by age.
     */
    private final Map<UUID, PlayerWindow> windows = new ConcurrentHashMap<>();
    /**
     * Volatile so a compiled set published by one thread is seen fully built by others. Concurrent
     * callers may each compile a copy, and the last one stored stays.
     */
    private volatile CompiledPhrases cachedPhrases;

    public ChatFilterEngine() {
        this(System::currentTimeMillis);
    }

    /** Uses the given millisecond clock instead of the system clock. */
    public ChatFilterEngine(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    // ---------------------------------------------------------------------------------------------
    // Evaluation
    // ---------------------------------------------------------------------------------------------

    /**
     * Evaluates one outbound message.
     *
     * <p>When a rule matches in {@link Mode#BLOCK}, state is not advanced: blocked messages do
     * not count toward the player's rate or repeat windows. In {@link Mode#ALERT_ONLY}, the message
     * is treated as accepted so later rate and repeat checks keep measuring the player's real cadence.</p>
     *
     * @param sender the player chatting; {@code null} sender or blank text yields {@link Decision#allow()}
     * @param text   the message body
     */
    public Decision evaluate(UUID sender, String text, Config config) {
        // A null config is treated like a disabled one. Null senders and blank text never create a
        // window.
        if (config == null || !config.enabled() || sender == null || isBlank(text)) {
            return Decision.allow();
        }
        // Formatting codes are removed before the emptiness test, so a message made only of colour
        // codes is allowed and not recorded.
        String stripped = stripFormatting(text).trim();
        if (stripped.isEmpty()) {
            return Decision.allow();
        }
        long now = clock.getAsLong();
        // computeIfAbsent creates at most one window per sender even when the first two messages
        // arrive together, so both of them lock the same object.
        PlayerWindow window = windows.computeIfAbsent(sender, ignored -> new PlayerWindow());

        // The lock covers the checks and the recording together, so two messages from one player
        // cannot both pass the rate limit before either is recorded.
        synchronized (window) {
            // Rate limits run first because they only need timestamps. A flood is then rejected
            // before any tokenising or edit-distance work.
            Decision decision = checkRateLimit(window, now, config.rateLimit());
            if (decision == null) {
                decision = checkPhrases(stripped, config.phrases());
            }
            // The key is computed even when an earlier check already matched, because in
            // ALERT_ONLY mode the message is still recorded for repeat detection.
            String normalized = config.repeat().enabled()
                    ? normalizeForSimilarity(stripped, config.repeat().stripFloodSuffix())
                    : "";
            if (decision == null && config.repeat().enabled()) {
                decision = checkRepeat(window, now, normalized, config.repeat());
            }
            if (decision != null) {
                // In BLOCK mode the return comes before recordAccepted, so rejected messages never
                // count toward later rate or repeat checks.
                if (config.mode() == Mode.BLOCK) {
                    return decision;
                }
                recordAccepted(window, now, normalized, config);
                // The match is downgraded to alert-only: kind and detail are kept, but the retry
                // time is dropped.
                return Decision.alertOnly(decision.kind(), decision.ruleDetail());
            }
            recordAccepted(window, now, normalized, config);
            return Decision.allow();
        }
    }

    /** Drops all per-player state for one player. */
    public void forget(UUID sender) {
        // A null sender is ignored, because a ConcurrentHashMap key can never be null.
        if (sender != null) {
            windows.remove(sender);
        }
    }

    /** Drops all per-player state. */
    public void clear() {
        windows.clear();
    }

    /** Formats a retry delay in seconds, rounded up to one decimal place. */
    public static String formatRetrySeconds(long retryAfterMillis) {
        // Zero or negative delays are shown as "1", so a player is never told to wait zero
        // seconds.
        if (retryAfterMillis <= 0L) {
            return "1";
        }
        // Adding 99 before dividing rounds up to whole tenths. For example, 1234 ms gives 13
        // tenths, shown as "1.3", and 1 ms gives 1 tenth, shown as "0.1".
        long tenths = (retryAfterMillis + 99L) / 100L;
        // Whole seconds drop the decimal, so 2000 ms gives 20 tenths, shown as "2" and not "2.0".
        if (tenths % 10L == 0L) {
            return Long.toString(tenths / 10L);
        }
        return (tenths / 10L) + "." + (tenths % 10L);
    }

    // ---------------------------------------------------------------------------------------------
    // Rule evaluation
    // ---------------------------------------------------------------------------------------------

    private static Decision checkRateLimit(PlayerWindow window, long now, RateLimitConfig config) {
        if (!config.enabled()) {
            return null;
        }
        // burstWindowSeconds is at most 300, so this product is at most 300000 ms.
        long windowMillis = config.burstWindowSeconds() * 1_000L;
        // Entries are kept for the longer of the burst window and the minimum interval. With a
        // 30-second interval and a 10-second window, the last message must stay 30 seconds for the
        // interval check.
        long evictBefore = now - Math.max(windowMillis, config.minIntervalMillis());
        // Timestamps are added in clock order, so the oldest is at the head and eviction can stop
        // at the first one still in range.
        while (!window.timestamps.isEmpty() && window.timestamps.peekFirst() < evictBefore) {
            window.timestamps.removeFirst();
        }
        if (config.minIntervalMillis() > 0L && !window.timestamps.isEmpty()) {
            // Only the newest timestamp matters for the interval. For example, a last message at
            // 4000 and now at 4500 with a 1000 ms minimum gives elapsed 500, so the block carries
            // a 500 ms retry.
            long elapsed = now - window.timestamps.peekLast();
            // A negative elapsed value, which happens if the clock stepped back, skips the
            // interval check instead of blocking.
            if (elapsed >= 0L && elapsed < config.minIntervalMillis()) {
                return Decision.block(Kind.RATE_LIMIT, "min-interval", config.minIntervalMillis() - elapsed);
            }
        }
        if (config.burstMax() > 0) {
            // The deque may still hold entries older than the burst window, kept for a long
            // minimum interval, so each one is filtered by this cutoff again.
            long cutoff = now - windowMillis;
            int count = 0;
            long oldestInBurst = now;
            for (long timestamp : window.timestamps) {
                if (timestamp >= cutoff) {
                    count++;
                    // The first timestamp counted is the oldest one in the window, because the
                    // deque is ordered from oldest to newest.
                    if (count == 1) {
                        oldestInBurst = timestamp;
                    }
                }
            }
            // The current message is not recorded yet, so with burstMax 5 the check blocks when
            // five accepted messages are already in the window; the sixth one is refused.
            if (count >= config.burstMax()) {
                // Retry is when the oldest counted message leaves the window. For example, with 5
                // in a 10000 ms window, an oldest message at 0 and now at 5000, the retry is 5000
                // ms. It is at least 1 ms.
                long retry = Math.max(1L, windowMillis - (now - oldestInBurst));
                return Decision.block(Kind.RATE_LIMIT,
                        "burst=" + config.burstMax() + "/" + config.burstWindowSeconds() + "s", retry);
            }
        }
        return null;
    }

    private Decision checkPhrases(String text, PhraseConfig config) {
        if (!config.enabled()) {
            return null;
        }
        // With nothing to match, this returns before compiling or tokenising. Exceptions alone
        // never block.
        if (config.tokens().isEmpty() && config.phrases().isEmpty() && config.substrings().isEmpty()) {
            return null;
        }
        // Compiled lists come from the shared cache and are only rebuilt when a different
        // PhraseConfig instance is passed in.
        CompiledPhrases compiled = compile(config);
        List<String> rawTokens = tokenize(text);
        if (rawTokens.isEmpty()) {
            return null;
        }
        // Message tokens get the same normalisation as the configured entries, so both sides are
        // compared in one form.
        List<String> tokens = new ArrayList<>(rawTokens.size());
        for (String raw : rawTokens) {
            String normalized = normalizeToken(raw, config.normalizeSubstitutions());
            if (!normalized.isEmpty()) {
                tokens.add(normalized);
            }
        }
        if (tokens.isEmpty()) {
            return null;
        }
        // An exception is matched as a plain substring of the space-joined tokens, so it can fall
        // inside a longer word. Any hit turns off token, phrase and substring matching for the
        // whole message.
        if (!compiled.exceptions.isEmpty()) {
            String joined = joinSpaces(tokens);
            for (String exception : compiled.exceptions) {
                if (joined.contains(exception)) {
                    return null;
                }
            }
        }
        // Runs of single letters such as "b a d" are joined to "bad", so spacing letters apart
        // does not avoid a token or substring rule. Phrase rules do not use these runs.
        Set<String> splitRuns = config.joinSplitLetters() ? joinedLetterRuns(tokens) : Collections.emptySet();

        // Rules are tried in list order and the first hit returns, so the detail names the first
        // matching rule, not every one.
        for (String token : compiled.tokens) {
            for (String present : tokens) {
                // Tokens must match whole normalised tokens; partial words are left to the
                // substring rules.
                if (token.equals(present)) {
                    return Decision.block(Kind.PHRASE, "token=" + token, 0L);
                }
            }
            if (splitRuns.contains(token)) {
                return Decision.block(Kind.PHRASE, "split-token=" + token, 0L);
            }
        }
        // A phrase must appear as consecutive tokens in the same order, so words in between stop
        // it from matching.
        for (List<String> phrase : compiled.phrases) {
            if (containsSequence(tokens, phrase)) {
                return Decision.block(Kind.PHRASE, "phrase=" + joinSpaces(phrase), 0L);
            }
        }
        for (String substring : compiled.substrings) {
            for (String present : tokens) {
                // Substrings can match anywhere inside a token, including inside longer harmless
                // words.
                if (present.contains(substring)) {
                    return Decision.block(Kind.PHRASE, "substring=" + substring, 0L);
                }
            }
            for (String run : splitRuns) {
                if (run.contains(substring)) {
                    return Decision.block(Kind.PHRASE, "split-substring=" + substring, 0L);
                }
            }
        }
        return null;
    }

    private static Decision checkRepeat(PlayerWindow window, long now, String normalized, RepeatConfig config) {
        // A message that normalises to nothing, such as punctuation only, is never a repeat and is
        // not recorded.
        if (normalized.isEmpty()) {
            return null;
        }
        // windowSeconds is at most 3600, so this product cannot overflow.
        long cutoff = now - (config.windowSeconds() * 1_000L);
        // Old entries are removed before the whitelist check, so the history is pruned even for
        // whitelisted messages.
        while (!window.messages.isEmpty() && window.messages.peekFirst().timestamp < cutoff) {
            window.messages.removeFirst();
        }
        // A message close enough to any whitelist word is never counted as a repeat, but it is
        // still recorded and can count against later messages.
        if (isWhitelisted(normalized, config)) {
            return null;
        }
        int similar = 0;
        for (MessageEntry entry : window.messages) {
            // Each earlier message in the window that reaches the threshold adds one. For example,
            // "hello" against "hallo" scores 0.8 and does not count under 0.85.
            if (similarity(entry.normalized, normalized) >= config.similarityThreshold()) {
                similar++;
            }
        }
        // With the default maxSimilar of 2, a message is blocked once two earlier messages in the
        // window are similar to it; a third near copy is refused.
        if (similar > 0 && similar >= config.maxSimilar()) {
            return Decision.block(Kind.REPEAT, "similar=" + similar + "/" + config.maxSimilar(), 0L);
        }
        return null;
    }

    /**
     * Each half is recorded only while its rule is on, so turning a rule on later starts with no
     * history for it.
     */
    private static void recordAccepted(PlayerWindow window, long now, String normalized, Config config) {
        if (config.rateLimit().enabled()) {
            window.timestamps.addLast(now);
            // The cap of 64 entries, or burstMax if larger, keeps memory bounded even when the
            // time windows would keep more entries.
            while (window.timestamps.size() > Math.max(MAX_HISTORY_PER_PLAYER, config.rateLimit().burstMax())) {
                window.timestamps.removeFirst();
            }
        }
        if (config.repeat().enabled() && !normalized.isEmpty()) {
            window.messages.addLast(new MessageEntry(normalized, now));
            // The same 64-entry cap applies here, so the repeat count can never go above 64.
            while (window.messages.size() > MAX_HISTORY_PER_PLAYER) {
                window.messages.removeFirst();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Phrase compilation
    // ---------------------------------------------------------------------------------------------

    private CompiledPhrases compile(PhraseConfig config) {
        // The volatile field is read once into a local, so the identity check and the return use
        // the same snapshot.
        CompiledPhrases compiled = cachedPhrases;
        // The cache is keyed by object identity, not by content. An equal but new PhraseConfig is
        // compiled again, and the result replaces the entry for the previous config.
        if (compiled != null && compiled.source == config) {
            return compiled;
        }
        List<String> tokens = new ArrayList<>();
        for (String token : config.tokens()) {
            // Token and substring entries are normalised as one string without tokenising, so
            // spaces and symbols inside them are dropped, not treated as separators.
            String normalized = normalizeToken(token, config.normalizeSubstitutions());
            if (!normalized.isEmpty()) {
                tokens.add(normalized);
            }
        }
        List<List<String>> phrases = new ArrayList<>();
        for (String phrase : config.phrases()) {
            List<String> parts = new ArrayList<>();
            // Phrases are tokenised like messages, so their word boundaries match what
            // checkPhrases compares them with.
            for (String raw : tokenize(phrase)) {
                String normalized = normalizeToken(raw, config.normalizeSubstitutions());
                if (!normalized.isEmpty()) {
                    parts.add(normalized);
                }
            }
            if (!parts.isEmpty()) {
                phrases.add(Collections.unmodifiableList(parts));
            }
        }
        List<String> substrings = new ArrayList<>();
        for (String substring : config.substrings()) {
            String normalized = normalizeToken(substring, config.normalizeSubstitutions());
            if (!normalized.isEmpty()) {
                substrings.add(normalized);
            }
        }
        List<String> exceptions = new ArrayList<>();
        for (String exception : config.exceptions()) {
            List<String> parts = new ArrayList<>();
            for (String raw : tokenize(exception)) {
                String normalized = normalizeToken(raw, config.normalizeSubstitutions());
                if (!normalized.isEmpty()) {
                    parts.add(normalized);
                }
            }
            if (!parts.isEmpty()) {
                // Exceptions are stored space-joined, the same shape as the joined message text
                // they are searched for in.
                exceptions.add(joinSpaces(parts));
            }
        }
        compiled = new CompiledPhrases(config, Collections.unmodifiableList(tokens),
                Collections.unmodifiableList(phrases), Collections.unmodifiableList(substrings),
                Collections.unmodifiableList(exceptions));
        cachedPhrases = compiled;
        return compiled;
    }

    // ---------------------------------------------------------------------------------------------
    // Normalisation and similarity
    // ---------------------------------------------------------------------------------------------

    private static List<String> tokenize(String text) {
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        List<String> tokens = new ArrayList<>();
        while (matcher.find()) {
            // Apostrophes at either end are trimmed, so quoted words like 'word' become word. A
            // token made only of apostrophes is dropped.
            String token = trimApostrophes(matcher.group());
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    private static String normalizeToken(String token, boolean normalizeSubstitutions) {
        // NFKC folds compatibility forms such as full-width letters into plain ones before
        // lower-casing. ROOT locale keeps the result independent of the server locale.
        String normalized = Normalizer.normalize(token, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        normalized = trimApostrophes(normalized);
        StringBuilder builder = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            // Substitution runs before the character filter, so '@', '$' and '!' become letters
            // and are kept. Without substitution they are dropped here.
            if (normalizeSubstitutions) {
                ch = substitute(ch);
            }
            // Only letters, digits and apostrophes remain. For example, "n@ughty" becomes
            // "naughty" with substitution and "nughty" without it.
            if (Character.isLetterOrDigit(ch) || ch == '\'') {
                builder.append(ch);
            }
        }
        // Apostrophes are trimmed again because removing other characters can leave new ones at
        // the ends.
        return trimApostrophes(builder.toString());
    }

    /** Leetspeak / lookalike folding applied only when {@code normalize-substitutions} is enabled. */
    private static char substitute(char ch) {
        // Each character is folded on its own, so digits in ordinary numbers change as well, for
        // example "2015" becomes "2ios".
        switch (ch) {
            case '@': return 'a';
            case '4': return 'a';
            case '3': return 'e';
            case '1': return 'i';
            case '!': return 'i';
            case '0': return 'o';
            case '5': return 's';
            case '$': return 's';
            case '7': return 't';
            default: return ch;
        }
    }

    private static String trimApostrophes(String value) {
        int start = 0;
        int end = value.length();
        // An all-apostrophe string leaves start equal to end, so the result is the empty string.
        while (start < end && value.charAt(start) == '\'') {
            start++;
        }
        while (end > start && value.charAt(end - 1) == '\'') {
            end--;
        }
        return value.substring(start, end);
    }

    /** Maximal runs of two or more adjacent single-letter tokens, joined with no separator. */
    private static Set<String> joinedLetterRuns(List<String> tokens) {
        Set<String> runs = new LinkedHashSet<>();
        StringBuilder run = new StringBuilder();
        for (String token : tokens) {
            // Only one-character tokens extend a run. Any longer token ends it, and a run is kept
            // only if it has at least two letters.
            if (token.length() == 1) {
                run.append(token);
            } else {
                if (run.length() >= 2) {
                    runs.add(run.toString());
                }
                run.setLength(0);
            }
        }
        // A run that reaches the end of the message is added here, because the loop only adds runs
        // when a longer token ends them.
        if (run.length() >= 2) {
            runs.add(run.toString());
        }
        return runs;
    }

    private static boolean containsSequence(List<String> tokens, List<String> phrase) {
        // A phrase longer than the message cannot match. This check also keeps the loop bound
        // below from going negative.
        if (tokens.size() < phrase.size()) {
            return false;
        }
        for (int i = 0; i <= tokens.size() - phrase.size(); i++) {
            boolean match = true;
            for (int j = 0; j < phrase.size(); j++) {
                if (!phrase.get(j).equals(tokens.get(i + j))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalised similarity key: repeated letters capped, NFKC-normalised, case-folded, punctuation
     * replaced by spaces, whitespace collapsed, and (optionally) a trailing flood suffix removed.
     */
    private static String normalizeForSimilarity(String text, boolean stripFloodSuffix) {
        // Runs of three or more of the same character, ignoring case, are cut to two, so "noooo"
        // and "nooo" both become "noo" and count as repeats.
        String value = collapseRepeatedChars(text, 3, 1);
        value = Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Only letters, digits, whitespace, apostrophes and '@' survive. Other punctuation becomes
        // a space, so "hi!!!" and "hi" give the same key.
        value = value.replaceAll("[^\\p{L}\\p{N}\\s'@]", " ");
        value = SPACES.matcher(value).replaceAll(" ").trim();
        if (stripFloodSuffix && !value.isEmpty()) {
            String[] words = value.split(" ");
            // A single-word message is never shortened, so the suffix rule cannot empty a message.
            if (words.length > 1) {
                String last = words[words.length - 1];
                // Only the last word is checked, and only once, so "spam 12 34" loses "34" but
                // keeps "12".
                if (isLikelyFloodSuffix(last)) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < words.length - 1; i++) {
                        if (i > 0) {
                            builder.append(' ');
                        }
                        builder.append(words[i]);
                    }
                    value = builder.toString();
                }
            }
        }
        return value;
    }

    /**
     * A trailing token like {@code cb101}, {@code r8d8} or {@code c007} that mixes letters and
     * digits, or a short digit-only counter such as {@code 69}.
     */
    private static boolean isLikelyFloodSuffix(String token) {
        // Words longer than six characters are never treated as suffixes.
        if (token.isEmpty() || token.length() > 6) {
            return false;
        }
        boolean hasDigit = false;
        boolean hasLetter = false;
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if (Character.isDigit(ch)) {
                hasDigit = true;
            } else if (Character.isLetter(ch)) {
                hasLetter = true;
            }
        }
        // For example, "cb101" mixes letters and digits and "69" is a short number, so both match.
        // "123456" is digits only and too long, so it does not match.
        return (hasDigit && hasLetter) || (hasDigit && token.length() <= 4);
    }

    private static String collapseRepeatedChars(String value, int minRun, int maxKept) {
        StringBuilder builder = new StringBuilder(value.length());
        char last = 0;
        int run = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // last starts as the NUL character, so the first character always starts a new run.
            // After that, case is ignored when comparing.
            if (Character.toLowerCase(ch) == Character.toLowerCase(last)) {
                run++;
            } else {
                // last only changes when a new run starts, so the comparison is always against the
                // first character of the current run.
                last = ch;
                run = 1;
            }
            if (run <= maxKept || run < minRun) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static boolean isWhitelisted(String normalized, RepeatConfig config) {
        for (String allowed : config.whitelist()) {
            // Whitelist entries are normalised without stripping a flood suffix, every time this
            // is called. Entries that normalise to nothing are skipped.
            String key = normalizeForSimilarity(allowed, false);
            if (!key.isEmpty() && similarity(key, normalized) >= config.similarityThreshold()) {
                return true;
            }
        }
        return false;
    }

    /** Similarity in {@code [0.0, 1.0]} derived from Levenshtein distance; {@code 1.0} is identical. */
    public static double similarity(String a, String b) {
        // Equal strings return 1.0 at once, without the quadratic edit-distance work.
        if (a.equals(b)) {
            return 1.0D;
        }
        // Dividing by the longer length keeps the score between 0 and 1. For example, "hello" and
        // "help" have distance 2, so the score is 1 - 2/5 = 0.6.
        int maxLength = Math.max(a.length(), b.length());
        // Only reached for two empty strings, which the equality check already handles, so the
        // division is never by zero.
        if (maxLength == 0) {
            return 1.0D;
        }
        return Math.max(0.0D, 1.0D - ((double) levenshtein(a, b) / maxLength));
    }

    /** Single-row Levenshtein edit distance. */
    private static int levenshtein(String a, String b) {
        int lenB = b.length();
        // One row of length lenB + 1 stands for the whole table. It starts as the distances from
        // the empty prefix of a, which are 0..lenB.
        int[] previous = new int[lenB + 1];
        for (int j = 0; j < previous.length; j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            previous[0] = i;
            // diagonal holds the previous row's value at column j - 1 before it is overwritten. At
            // column 0 that is i - 1.
            int diagonal = i - 1;
            for (int j = 1; j <= lenB; j++) {
                // up keeps the previous row's value at column j before it is overwritten, and
                // becomes the diagonal for column j + 1.
                int up = previous[j];
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? diagonal : diagonal + 1;
                // Takes the cheapest of substitution or match, insertion from the left cell and
                // deletion from the cell above.
                previous[j] = Math.min(cost, Math.min(previous[j - 1] + 1, up + 1));
                diagonal = up;
            }
        }
        return previous[lenB];
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------------

    public static String stripFormatting(String value) {
        if (value == null) {
            return "";
        }
        // The patterns replace every code with nothing, so text joined by a code, such as "b§la",
        // becomes "bla" before matching.
        return COLOR_CODES.matcher(value).replaceAll("");
    }

    private static String joinSpaces(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }

    private static List<String> copyNonBlank(List<String> values) {
        // A null or empty list becomes the shared immutable empty list, so the config getters
        // never return null.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> copy = new ArrayList<>(values.size());
        for (String value : values) {
            // Blank entries are dropped, so an empty line in a config list can never match
            // everything.
            if (!isBlank(value)) {
                copy.add(value.trim());
            }
        }
        return Collections.unmodifiableList(copy);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // ---------------------------------------------------------------------------------------------
    // Per-player state (never persisted; dropped on forget/clear)
    // ---------------------------------------------------------------------------------------------

    private static final class MessageEntry {
        /**
         * The key is stored already normalised, so later comparisons do not normalise history
         * again.
         */
        final String normalized;
        final long timestamp;

        MessageEntry(String normalized, long timestamp) {
            this.normalized = normalized;
            this.timestamp = timestamp;
        }
    }

    /**
     * Guarded by its own monitor in evaluate. Both deques hold entries from oldest to newest and
     * are capped at MAX_HISTORY_PER_PLAYER, or burstMax for timestamps if larger.
     */
    private static final class PlayerWindow {
        final Deque<Long> timestamps = new ArrayDeque<>();
        final Deque<MessageEntry> messages = new ArrayDeque<>();
    }

    private static final class CompiledPhrases {
        /**
         * Holds the config this was built from, so compile can tell by reference whether the cache
         * still applies.
         */
        final PhraseConfig source;
        final List<String> tokens;
        final List<List<String>> phrases;
        final List<String> substrings;
        final List<String> exceptions;

        CompiledPhrases(PhraseConfig source, List<String> tokens, List<List<String>> phrases,
                        List<String> substrings, List<String> exceptions) {
            this.source = source;
            this.tokens = tokens;
            this.phrases = phrases;
            this.substrings = substrings;
            this.exceptions = exceptions;
        }
    }
}
