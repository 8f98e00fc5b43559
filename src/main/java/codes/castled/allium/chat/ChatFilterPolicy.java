/*
 * Wraps `ChatFilterEngine` behind a public API. `evaluate` takes a player id, a message and the
 * current `ChatFilterSettings`, converts the settings into the engine's config, runs the engine
 * and maps its result to a `Decision`. Per-player history lives in the engine; `forget` drops one
 * player's history and `clear` drops everyone's. The last compiled config is cached against the
 * settings object by reference, so passing the same instance skips rebuilding.
 */
package codes.castled.allium.chat;

import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory chat filter policy for one completed chat message.
 */
public final class ChatFilterPolicy {
    private final ChatFilterEngine engine;
    /**
     * Read once into a local so the source and the compiled config always come from the same
     * record.
     */
    private volatile @Nullable CachedConfig cachedConfig;

    public enum Kind {
        PHRASE, REPEAT, RATE_LIMIT;

        static @Nullable Kind fromEngine(final @Nullable ChatFilterEngine.Kind kind) {
            // A null engine kind maps to a null kind.
            return kind == null ? null : switch (kind) {
                case PHRASE -> PHRASE;
                case REPEAT -> REPEAT;
                case RATE_LIMIT -> RATE_LIMIT;
            };
        }
    }

    public record Decision(boolean blocked, boolean alerted, @Nullable Kind kind, String ruleDetail, long retryAfterMillis) {
        private static final Decision ALLOW = new Decision(false, false, null, "", 0L);

        public static Decision allow() { return ALLOW; }

        public static Decision block(final Kind kind, final String ruleDetail, final long retryAfterMillis) {
            // `block` always sets alerted, and a negative retry delay is clamped to 0.
            return new Decision(true, true, Objects.requireNonNull(kind, "kind"), ruleDetail, Math.max(0L, retryAfterMillis));
        }

        public static Decision alertOnly(final Kind kind, final String ruleDetail) {
            return new Decision(false, true, Objects.requireNonNull(kind, "kind"), ruleDetail, 0L);
        }

        static Decision fromEngine(final ChatFilterEngine.Decision decision) {
            // A result that neither alerts nor blocks becomes the shared `ALLOW`, whatever its
            // kind or detail.
            if (!decision.alerted() && !decision.blocked()) return ALLOW;
            return new Decision(
                decision.blocked(), decision.alerted(), Kind.fromEngine(decision.kind()),
                decision.ruleDetail(), decision.retryAfterMillis()
            );
        }
    }

    private record CachedConfig(ChatFilterSettings source, ChatFilterEngine.Config compiled) {}

    public ChatFilterPolicy() {
        this(System::currentTimeMillis);
    }

    public ChatFilterPolicy(final LongSupplier clock) {
        // The clock is handed to the engine; the no-argument constructor uses wall-clock
        // milliseconds.
        this.engine = new ChatFilterEngine(Objects.requireNonNull(clock, "clock"));
    }

    public Decision evaluate(final UUID playerId, final String message, final ChatFilterSettings settings) {
        // Null or disabled settings allow the message without calling the engine, so no history is
        // recorded for it.
        if (settings == null || !settings.enabled()) return Decision.allow();
        return Decision.fromEngine(this.engine.evaluate(playerId, message, toEngineConfig(settings)));
    }

    public void forget(final UUID playerId) { this.engine.forget(playerId); }
    public void clear() { this.engine.clear(); }

    static String stripFormatting(final String input) { return ChatFilterEngine.stripFormatting(input); }
    static double similarity(final String first, final String second) { return ChatFilterEngine.similarity(first, second); }

    private ChatFilterEngine.Config toEngineConfig(final ChatFilterSettings settings) {
        final CachedConfig cached = this.cachedConfig;
        // This is a reference check, not `equals`: an equal but separate settings object is
        // compiled again.
        if (cached != null && cached.source() == settings) return cached.compiled();

        final ChatFilterSettings.PhraseSettings phrases = settings.phrases();
        final ChatFilterSettings.RepeatSettings repeat = settings.repeat();
        final ChatFilterSettings.RateLimitSettings rateLimit = settings.rateLimit();
        final ChatFilterEngine.Config compiled = new ChatFilterEngine.Config(
            settings.enabled(),
            settings.mode() == ChatFilterSettings.Mode.ALERT_ONLY
                ? ChatFilterEngine.Mode.ALERT_ONLY : ChatFilterEngine.Mode.BLOCK,
            settings.exemptStaffChannel(), settings.notifyStaff(), settings.auditToModeration(),
            new ChatFilterEngine.PhraseConfig(
                phrases.enabled(), phrases.normalizeSubstitutions(), phrases.joinSplitLetters(),
                phrases.tokens(), phrases.phrases(), phrases.substrings(), phrases.exceptions()
            ),
            new ChatFilterEngine.RepeatConfig(
                repeat.enabled(), repeat.windowSeconds(), repeat.maxSimilar(),
                repeat.similarityThreshold(), repeat.stripFloodSuffix(), repeat.whitelist()
            ),
            new ChatFilterEngine.RateLimitConfig(
                rateLimit.enabled(), rateLimit.minIntervalMillis(),
                rateLimit.burstMax(), rateLimit.burstWindowSeconds()
            )
        );
        // Two threads may both compile; the last write wins, and each caller still uses the config
        // built from its own settings.
        this.cachedConfig = new CachedConfig(settings, compiled);
        return compiled;
    }
}
