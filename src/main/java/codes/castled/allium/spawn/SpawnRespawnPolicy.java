/*
 * Decides where a player goes on respawn or join, using only boolean snapshots, with no I/O and no
 * shared state. Callers fill a RespawnContext or JoinContext through its builder, then pass it to
 * decideRespawn or decideJoin. Each of these walks a fixed precedence and returns a decision that
 * holds a primary target and the target to use if a scheduled random teleport fails. The private
 * helpers pick the non-RTP spawn target that both the primary and the fallback branches reuse.
 */
package codes.castled.allium.spawn;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class SpawnRespawnPolicy {
    private SpawnRespawnPolicy() {
    }

    public enum RespawnTarget {
        JAIL_RELEASE_RETURN,
        JAIL,
        DEFER_TO_WORLD_PLUGIN,
        BED_OR_ANCHOR,
        DEATH_RTP,
        HOME,
        GROUP_SPAWN,
        DEFAULT_SPAWN,
        VANILLA_DEFAULT
    }

    public enum JoinTarget {
        JAIL,
        DEFER_TO_WORLD_PLUGIN,
        FIRST_JOIN_RTP,
        GROUP_SPAWN,
        DEFAULT_SPAWN,
        KEEP_POSITION
    }

    /**
     * The hasHome, hasGroupSpawn and hasDefaultSpawn flags mean a concrete location was found, not
     * merely that the feature is configured; decideRespawn trusts them to pick HOME, GROUP_SPAWN
     * or DEFAULT_SPAWN.
     */
    public record RespawnContext(
            boolean deathRespawn,
            boolean pendingJailRelease,
            boolean jailed,
            boolean worldPluginOwnsRespawn,
            boolean bedOrAnchorSpawn,
            boolean rtpOnDeathEnabled,
            boolean respawnAtHomeEnabled,
            boolean hasHome,
            boolean hasGroupSpawn,
            boolean hasDefaultSpawn) {

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Defaults to true, so a builder with nothing set describes a death respawn and
             * reaches the spawn-selection branches.
             */
            private boolean deathRespawn = true;
            private boolean pendingJailRelease;
            private boolean jailed;
            private boolean worldPluginOwnsRespawn;
            private boolean bedOrAnchorSpawn;
            private boolean rtpOnDeathEnabled;
            /**
             * Defaults to true, but hasHome defaults to false, so HOME is chosen only when a
             * caller also reports a home.
             */
            private boolean respawnAtHomeEnabled = true;
            private boolean hasHome;
            private boolean hasGroupSpawn;
            private boolean hasDefaultSpawn;

            public Builder deathRespawn(boolean value) {
                this.deathRespawn = value;
                return this;
            }

            public Builder pendingJailRelease(boolean value) {
                this.pendingJailRelease = value;
                return this;
            }

            public Builder jailed(boolean value) {
                this.jailed = value;
                return this;
            }

            public Builder worldPluginOwnsRespawn(boolean value) {
                this.worldPluginOwnsRespawn = value;
                return this;
            }

            public Builder bedOrAnchorSpawn(boolean value) {
                this.bedOrAnchorSpawn = value;
                return this;
            }

            public Builder rtpOnDeathEnabled(boolean value) {
                this.rtpOnDeathEnabled = value;
                return this;
            }

            public Builder respawnAtHomeEnabled(boolean value) {
                this.respawnAtHomeEnabled = value;
                return this;
            }

            public Builder hasHome(boolean value) {
                this.hasHome = value;
                return this;
            }

            public Builder hasGroupSpawn(boolean value) {
                this.hasGroupSpawn = value;
                return this;
            }

            public Builder hasDefaultSpawn(boolean value) {
                this.hasDefaultSpawn = value;
                return this;
            }

            public RespawnContext build() {
                return new RespawnContext(
                        deathRespawn,
                        pendingJailRelease,
                        jailed,
                        worldPluginOwnsRespawn,
                        bedOrAnchorSpawn,
                        rtpOnDeathEnabled,
                        respawnAtHomeEnabled,
                        hasHome,
                        hasGroupSpawn,
                        hasDefaultSpawn);
            }
        }
    }

    /**
     * The flags are inputs to decideJoin; firstJoinKit is carried through to JoinDecision.grantKit
     * only on a first join that is not jailed.
     */
    public record JoinContext(
            boolean firstJoin,
            boolean jailed,
            boolean worldPluginOwnsJoin,
            boolean firstJoinRtpEnabled,
            boolean firstJoinSpawnEnabled,
            boolean spawnOnJoin,
            boolean hasGroupSpawn,
            boolean hasDefaultSpawn,
            @Nullable String firstJoinKit) {

        /**
         * Normalizes the kit name so that later checks need only a null test: "  starter " becomes
         * "starter", and null, "" or "   " all become null.
         */
        public JoinContext {
            firstJoinKit = firstJoinKit == null || firstJoinKit.isBlank() ? null : firstJoinKit.trim();
        }

        public static Builder builder() {
            return new Builder();
        }

        @Nullable
        public String firstJoinKit() {
            return firstJoinKit;
        }

        public static final class Builder {
            private boolean firstJoin;
            private boolean jailed;
            private boolean worldPluginOwnsJoin;
            private boolean firstJoinRtpEnabled;
            private boolean firstJoinSpawnEnabled;
            private boolean spawnOnJoin;
            private boolean hasGroupSpawn;
            private boolean hasDefaultSpawn;
            @Nullable
            private String firstJoinKit;

            public Builder firstJoin(boolean value) {
                this.firstJoin = value;
                return this;
            }

            public Builder jailed(boolean value) {
                this.jailed = value;
                return this;
            }

            public Builder worldPluginOwnsJoin(boolean value) {
                this.worldPluginOwnsJoin = value;
                return this;
            }

            public Builder firstJoinRtpEnabled(boolean value) {
                this.firstJoinRtpEnabled = value;
                return this;
            }

            public Builder firstJoinSpawnEnabled(boolean value) {
                this.firstJoinSpawnEnabled = value;
                return this;
            }

            public Builder spawnOnJoin(boolean value) {
                this.spawnOnJoin = value;
                return this;
            }

            public Builder hasGroupSpawn(boolean value) {
                this.hasGroupSpawn = value;
                return this;
            }

            public Builder hasDefaultSpawn(boolean value) {
                this.hasDefaultSpawn = value;
                return this;
            }

            public Builder firstJoinKit(@Nullable String value) {
                this.firstJoinKit = value;
                return this;
            }

            public JoinContext build() {
                return new JoinContext(
                        firstJoin,
                        jailed,
                        worldPluginOwnsJoin,
                        firstJoinRtpEnabled,
                        firstJoinSpawnEnabled,
                        spawnOnJoin,
                        hasGroupSpawn,
                        hasDefaultSpawn,
                        firstJoinKit);
            }
        }
    }

    /**
     * fallbackOnRtpFailure differs from primary only when primary is DEATH_RTP, where it holds the
     * non-RTP target, or JAIL_RELEASE_RETURN, where it is JAIL or VANILLA_DEFAULT.
     */
    public record RespawnDecision(RespawnTarget primary, RespawnTarget fallbackOnRtpFailure) {
        public RespawnDecision {
            Objects.requireNonNull(primary, "primary");
            Objects.requireNonNull(fallbackOnRtpFailure, "fallbackOnRtpFailure");
        }

        /**
         * True for both jail outcomes, so callers can tell that the discipline system, not spawn
         * logic, should place the player.
         */
        public boolean isDisciplineOwned() {
            return primary == RespawnTarget.JAIL_RELEASE_RETURN || primary == RespawnTarget.JAIL;
        }

        public boolean schedulesRtp() {
            return primary == RespawnTarget.DEATH_RTP;
        }
    }

    /**
     * The compact constructor repeats the kit normalization because decideJoin and any other
     * caller may build this record directly, not through JoinContext.
     */
    public record JoinDecision(
            JoinTarget primary,
            JoinTarget fallbackOnRtpFailure,
            @Nullable String grantKit) {

        public JoinDecision {
            Objects.requireNonNull(primary, "primary");
            Objects.requireNonNull(fallbackOnRtpFailure, "fallbackOnRtpFailure");
            grantKit = grantKit == null || grantKit.isBlank() ? null : grantKit.trim();
        }

        public boolean schedulesRtp() {
            return primary == JoinTarget.FIRST_JOIN_RTP;
        }

        public boolean grantsFirstJoinKit() {
            return grantKit != null;
        }

        @Nullable
        public String grantKit() {
            return grantKit;
        }
    }

    /**
     * Precedence runs as follows: pending jail release, jail, non-death respawn, world-plugin
     * ownership, bed or anchor, and only then home, group or default spawn, with an optional death
     * RTP. The first matching check returns, so later flags are ignored once an earlier one is
     * true.
     */
    public static RespawnDecision decideRespawn(RespawnContext ctx) {
        Objects.requireNonNull(ctx, "ctx");

        // If the release return fails, a player who is still jailed goes back to JAIL; otherwise
        // the server's own default applies.
        if (ctx.pendingJailRelease()) {
            return new RespawnDecision(
                    RespawnTarget.JAIL_RELEASE_RETURN,
                    ctx.jailed() ? RespawnTarget.JAIL : RespawnTarget.VANILLA_DEFAULT);
        }

        if (ctx.jailed()) {
            return new RespawnDecision(RespawnTarget.JAIL, RespawnTarget.JAIL);
        }

        // Checked before world-plugin ownership and bed spawns, so those only affect death
        // respawns; any other respawn reason always gets VANILLA_DEFAULT.
        if (!ctx.deathRespawn()) {
            return new RespawnDecision(RespawnTarget.VANILLA_DEFAULT, RespawnTarget.VANILLA_DEFAULT);
        }

        if (ctx.worldPluginOwnsRespawn()) {
            return new RespawnDecision(RespawnTarget.DEFER_TO_WORLD_PLUGIN, RespawnTarget.DEFER_TO_WORLD_PLUGIN);
        }

        if (ctx.bedOrAnchorSpawn()) {
            return new RespawnDecision(RespawnTarget.BED_OR_ANCHOR, RespawnTarget.BED_OR_ANCHOR);
        }

        // Computed even when RTP is chosen, so it can become the fallback. For example, with RTP
        // on and a home present the result is (DEATH_RTP, HOME); with RTP off it is (HOME, HOME).
        RespawnTarget baseTarget = resolveNonRtpRespawn(ctx);
        if (ctx.rtpOnDeathEnabled()) {
            return new RespawnDecision(RespawnTarget.DEATH_RTP, baseTarget);
        }
        return new RespawnDecision(baseTarget, baseTarget);
    }

    /**
     * A jailed player gets JAIL with no kit. Deferral to a world plugin still grants the
     * first-join kit. Otherwise the first-join and spawn-on-join settings choose between RTP, a
     * spawn point and keeping the player's position.
     */
    public static JoinDecision decideJoin(JoinContext ctx) {
        Objects.requireNonNull(ctx, "ctx");
        if (ctx.jailed()) {
            return new JoinDecision(JoinTarget.JAIL, JoinTarget.JAIL, null);
        }

        // Non-null only on a first join; a returning player never receives the kit on any later
        // branch.
        String grantKit = ctx.firstJoin() ? ctx.firstJoinKit() : null;

        if (ctx.worldPluginOwnsJoin()) {
            return new JoinDecision(JoinTarget.DEFER_TO_WORLD_PLUGIN, JoinTarget.DEFER_TO_WORLD_PLUGIN, grantKit);
        }

        JoinTarget spawnTarget = resolveSpawnJoinTarget(ctx.hasGroupSpawn(), ctx.hasDefaultSpawn());

        if (ctx.firstJoin()) {
            if (ctx.firstJoinRtpEnabled()) {
                // Either spawn setting enables the spawn fallback. spawnTarget can itself be
                // KEEP_POSITION when neither spawn exists, so a failed RTP then leaves the player
                // where they are.
                JoinTarget fallback = ctx.firstJoinSpawnEnabled() || ctx.spawnOnJoin() ? spawnTarget : JoinTarget.KEEP_POSITION;
                return new JoinDecision(JoinTarget.FIRST_JOIN_RTP, fallback, grantKit);
            }
            if (ctx.firstJoinSpawnEnabled() || ctx.spawnOnJoin()) {
                return new JoinDecision(spawnTarget, spawnTarget, grantKit);
            }
            return new JoinDecision(JoinTarget.KEEP_POSITION, JoinTarget.KEEP_POSITION, grantKit);
        }

        // For returning players only spawnOnJoin matters; first-join settings and the kit are
        // ignored.
        if (ctx.spawnOnJoin()) {
            return new JoinDecision(spawnTarget, spawnTarget, null);
        }
        return new JoinDecision(JoinTarget.KEEP_POSITION, JoinTarget.KEEP_POSITION, null);
    }

    /**
     * Home wins over group spawn only when respawn-at-home is enabled; then group spawn, then
     * default spawn. If none exists the result is VANILLA_DEFAULT, so the server's own respawn
     * point is used.
     */
    private static RespawnTarget resolveNonRtpRespawn(RespawnContext ctx) {
        if (ctx.respawnAtHomeEnabled() && ctx.hasHome()) {
            return RespawnTarget.HOME;
        }
        if (ctx.hasGroupSpawn()) {
            return RespawnTarget.GROUP_SPAWN;
        }
        if (ctx.hasDefaultSpawn()) {
            return RespawnTarget.DEFAULT_SPAWN;
        }
        return RespawnTarget.VANILLA_DEFAULT;
    }

    /**
     * Unlike the respawn chain, having no spawn yields KEEP_POSITION, so "send to spawn" with
     * nothing configured leaves the player in place.
     */
    private static JoinTarget resolveSpawnJoinTarget(boolean hasGroupSpawn, boolean hasDefaultSpawn) {
        if (hasGroupSpawn) {
            return JoinTarget.GROUP_SPAWN;
        }
        if (hasDefaultSpawn) {
            return JoinTarget.DEFAULT_SPAWN;
        }
        return JoinTarget.KEEP_POSITION;
    }
}
