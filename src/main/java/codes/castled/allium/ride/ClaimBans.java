/*
 * Runs a timed claim ban on a player who is being carried by another player. start checks the ride
 * and the claim, records both players' prior Blindness and Slowness in the pending map keyed by
 * target, slows and blinds both, and begins tick, which reschedules itself once a second. Each
 * tick checks again that both players are online, still paired, and that the target is still
 * inside the recorded claim; otherwise cancel runs. At zero, complete removes the pending entry,
 * restores effects, releases the ride behind the completing guard, checks the claim again and
 * applies the ban. Ride releases reported through released, and disable, also end in cancel.
 */
package codes.castled.allium.ride;

import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolActionHandler;
import codes.castled.allium.tool.powertool.PowerToolContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/** The GPExpansion claim ban countdown. */
public final class ClaimBans implements Rides.RideListener {

    /** Default claim ban countdown, in seconds. */
    public static final int DEFAULT_SECONDS = 5;
    /** The longest configurable claim ban countdown, in seconds. */
    public static final int MAX_SECONDS = 60;

    /** The owning plugin, used for Folia scheduling; null when built without one. */
    private final @Nullable Plugin plugin;
    private final Rides rides;
    private final ClaimAccess claims;
    private final TaskScheduler scheduler;
    /**
     * Returns null for players that cannot be found; tick and cancel handle that case instead of
     * assuming both players exist.
     */
    private final Function<UUID, @Nullable Player> players;
    private final RideActions.Notifier notifier;
    private final RideActions.Titles titles;
    private final Consumer<String> log;

    /** A player's Blindness and Slowness as they stood before the countdown added its own. */
    private record Effects(@Nullable PotionEffect blindness, @Nullable PotionEffect slowness) {}

    /** A live claim ban countdown. */
    private record Pending(UUID carrier, UUID target, String claimId,
                           Effects carrierEffects, Effects targetEffects) {}

    /**
     * One entry per target UUID, so a target has at most one countdown. The presence of an entry
     * is the only sign that a countdown is live: cancel and complete remove it, and later
     * scheduled ticks then return without doing anything.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** Targets being released on completion, whose released callback must not cancel. */
    private final Set<UUID> completing = ConcurrentHashMap.newKeySet();

    /**
     * With no plugin, the Folia branches in tick and onPlayerNow are never taken, so everything
     * runs through scheduler.runOnServerLater or directly.
     */
    public ClaimBans(Rides rides,
                     ClaimAccess claims,
                     TaskScheduler scheduler,
                     Function<UUID, @Nullable Player> players,
                     RideActions.Notifier notifier,
                     RideActions.Titles titles,
                     Consumer<String> log) {
        this(null, rides, claims, scheduler, players, notifier, titles, log);
    }

    public ClaimBans(@Nullable Plugin plugin,
                     Rides rides,
                     ClaimAccess claims,
                     TaskScheduler scheduler,
                     Function<UUID, @Nullable Player> players,
                     RideActions.Notifier notifier,
                     RideActions.Titles titles,
                     Consumer<String> log) {
        this.plugin = plugin;
        this.rides = rides;
        this.claims = claims;
        this.scheduler = scheduler;
        this.players = players;
        this.notifier = notifier;
        this.titles = titles;
        this.log = log;
        // Registering here lets released hear every ride release, including those caused by
        // rides.let calls in this class.
        rides.addListener(this);
    }

    /** The claim-ban power-tool action. */
    public PowerToolActionHandler action() {
        // start has the handler's shape, so the method reference is the whole action.
        return this::start;
    }

    /** {@code true} while the target has a live ban countdown. */
    public boolean isPending(UUID target) {
        return pending.containsKey(target);
    }

    /** Cancels any ban countdowns on shutdown. */
    public void disable() {
        // The keys are copied because cancel removes entries while the loop runs. A null notice
        // means no message is sent at shutdown.
        for (UUID target : List.copyOf(pending.keySet())) {
            cancel(target, null);
        }
    }

    /** Validates, then starts a claim ban countdown. */
    boolean start(PowerToolContext context, PowerToolAction action) {
        Player carrier = context.player();
        // Non-player or missing targets are refused without any message.
        if (!(context.targetEntity() instanceof Player target)) {
            return false;
        }
        // The target must be restrained and carried by this carrier, and must not already have a
        // countdown; a second use during a countdown returns false.
        if (!rides.isRestrained(target.getUniqueId())
                || !carrier.getUniqueId().equals(rides.carrierOf(target.getUniqueId()))
                || pending.containsKey(target.getUniqueId())) {
            return false;
        }

        ClaimAccess.Check check = claims.check(carrier, target);
        if (!check.allowed()) {
            // A refused ban releases the ride.
            refuse(carrier, target, check, log);
            notifier.send(carrier, refusal(check.refusal()), "{target}", target.getName());
            // No pending entry exists yet, so the released callback that this release triggers
            // finds nothing to cancel.
            rides.let(target.getUniqueId());
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return false;
        }

        // The configured value is clamped to 1..60. A setting of 0 gives 1, 90 gives 60, and "abc"
        // falls back to 5.
        int seconds = Math.max(1, Math.min(MAX_SECONDS,
                seconds(action.params().get("countdown-seconds"))));
        // Effects are captured before slowAndBlind replaces them, so restore can later put back
        // what the player had.
        Pending pending = new Pending(carrier.getUniqueId(), target.getUniqueId(), check.claimId(),
                effects(carrier), effects(target));
        // The entry is stored before the first tick, which returns at once if it finds no entry.
        this.pending.put(target.getUniqueId(), pending);

        // Both users are slowed and blinded for the countdown.
        slowAndBlind(carrier, seconds);
        slowAndBlind(target, seconds);

        notifier.send(carrier, Messages.CLAIM_BAN_STARTED, "{seconds}", Integer.toString(seconds));
        notifier.send(target, Messages.CLAIM_BAN_STARTED_TARGET);
        // The first tick runs immediately with remaining equal to seconds. For 5 seconds, titles
        // show 5, 4, 3, 2, 1, and the sixth call, about five seconds later, reaches zero and
        // completes.
        tick(target.getUniqueId(), seconds, seconds);
        return true;
    }

    /** One countdown second; reschedules itself until it reaches zero. */
    private void tick(UUID targetId, int remaining, int total) {
        Pending pending = this.pending.get(targetId);
        if (pending == null) {
            return;
        }
        Player target = players.apply(targetId);
        Player carrier = players.apply(pending.carrier());
        // A different or absent carrier means the ride ended or changed hands since the countdown
        // began.
        if (target == null || !target.isOnline() || carrier == null || !carrier.isOnline()
                || !pending.carrier().equals(rides.carrierOf(targetId))) {
            cancel(targetId, Messages.CLAIM_BAN_CANCELLED);
            return;
        }

        // Leaving the claim cancels the ban and releases the ride.
        if (!claims.isInside(target, pending.claimId())) {
            // cancel removes the entry before rides.let runs, so released sees no pending
            // countdown and does not cancel a second time.
            cancel(targetId, Messages.CLAIM_BAN_LEFT);
            rides.let(targetId);
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return;
        }

        // The claim is checked before this point, so a target who leaves on the final second is
        // released rather than banned.
        if (remaining <= 0) {
            complete(pending, target, carrier);
            return;
        }

        String countdown = Integer.toString(remaining);
        titles.show(carrier, Messages.CLAIM_BAN_TITLE, Messages.CLAIM_BAN_COUNTDOWN,
                0, 25, 5, "{seconds}", countdown);
        titles.show(target, Messages.CLAIM_BAN_TARGET_TITLE, Messages.CLAIM_BAN_COUNTDOWN,
                0, 25, 5, "{seconds}", countdown);
        // The step rises from 0 as the countdown runs. With total 5, the pitch goes from 0.7 to
        // 1.18 and the enchant particle count from 12 to 28.
        pulse(carrier, target, total - remaining);

        // On Folia the next second runs on the carrier's region; a retired task cancels the ban.
        Runnable decrement = () -> tick(targetId, remaining - 1, total);
        if (BukkitServerThread.isFolia() && plugin != null) {
            // The second runnable handles a retired task, for example when the carrier is no
            // longer valid, and cancels the countdown instead of leaving it stuck.
            BukkitServerThread.runFor(plugin, scheduler, carrier, decrement,
                    () -> cancel(targetId, Messages.CLAIM_BAN_CANCELLED), 1000L);
        } else {
            scheduler.runOnServerLater(decrement, 1000L);
        }
    }

    /** The ban is applied only if the claim check still passes for the same claim. */
    private void complete(Pending pending, Player target, Player carrier) {
        UUID targetId = target.getUniqueId();
        // Whichever of complete and cancel removes the entry first wins, so the cleanup runs only
        // once.
        if (this.pending.remove(targetId) == null) {
            return;
        }
        // The claim is checked while the ride still holds, before the release below.
        ClaimAccess.Check check = claims.check(carrier, target);
        restore(carrier, pending.carrierEffects());
        restore(target, pending.targetEffects());

        // Releasing here must not trigger the cancellation in released.
        completing.add(targetId);
        try {
            rides.let(targetId);
        } finally {
            completing.remove(targetId);
        }

        // Revalidated at completion; a changed claim only releases.
        if (!check.allowed() || !pending.claimId().equals(check.claimId())) {
            notifier.send(carrier, Messages.CLAIM_BAN_CHANGED, "{target}", target.getName());
            notifier.send(target, Messages.RIDE_RELEASED_TARGET, "{player}", carrier.getName());
            return;
        }
        // ban reports success. On false, both players get the failure messages below, and the ride
        // is already released.
        if (claims.ban(pending.claimId(), target, carrier)) {
            log.accept(carrier.getName() + " claim-banned " + target.getName()
                    + " from claim " + pending.claimId() + " with the claim handcuffs.");
            notifier.send(carrier, Messages.CLAIM_BAN_DONE, "{target}", target.getName());
            titles.show(carrier, Messages.CLAIM_BAN_DONE_TITLE, Messages.CLAIM_BAN_DONE_SUBTITLE,
                    5, 45, 10, "{target}", target.getName());
            titles.show(target, Messages.CLAIM_BAN_BANNED_TITLE, Messages.CLAIM_BAN_BANNED_SUBTITLE,
                    5, 45, 10);
            sound(carrier, "BLOCK_BEACON_ACTIVATE", 1f, 0.75f);
            return;
        }
        notifier.send(carrier, Messages.CLAIM_BAN_FAILED, "{target}", target.getName());
        notifier.send(target, Messages.CLAIM_BAN_FAILED_TARGET);
    }

    @Override
    public void released(UUID target, UUID carrier) {
        // The completing set separates the release made by complete from outside releases, which
        // must cancel.
        if (completing.contains(target)) {
            return; // a completion, not a cancellation: restore() already ran the cleanup
        }
        // A released ride cancels any pending countdown and its slow/blind.
        if (pending.containsKey(target)) {
            cancel(target, Messages.CLAIM_BAN_CANCELLED);
        }
    }

    /**
     * Removes the pending state first, then restores both users' prior Blindness and Slowness,
     * each on its own player's thread.
     */
    private void cancel(UUID targetId, @Nullable Messages notice) {
        // The entry is removed first so that ticks still in flight, and complete, find nothing and
        // stop.
        Pending pending = this.pending.remove(targetId);
        if (pending == null) {
            return;
        }
        Player target = players.apply(targetId);
        Player carrier = players.apply(pending.carrier());
        if (target != null) {
            onPlayerNow(target, () -> {
                restore(target, pending.targetEffects());
                target.resetTitle();
            });
        }
        if (carrier != null) {
            // The name is read now, outside the lambda, and is empty when the target could not be
            // found.
            String name = target == null ? "" : target.getName();
            onPlayerNow(carrier, () -> {
                restore(carrier, pending.carrierEffects());
                carrier.resetTitle();
                if (notice != null) {
                    notifier.send(carrier, notice, "{target}", name);
                }
            });
        }
    }

    // =========================================================================
    // Player effects and per-player scheduling
    // =========================================================================

    /** Runs {@code action} on {@code player}'s owning thread — now, on Paper. */
    private void onPlayerNow(Player player, Runnable action) {
        // On Folia, work on a player must run on the thread that owns that player. Elsewhere it
        // runs at once on the calling thread.
        if (BukkitServerThread.isFolia() && plugin != null) {
            BukkitServerThread.onOwner(plugin, scheduler, player, action);
        } else {
            action.run();
        }
    }

    /** Resolves {@code minecraft:<name>} by key; null when unavailable. */
    private static @Nullable PotionEffectType effect(String name) {
        // Lookup failures, including a missing API on older servers, become null, and the callers
        // then skip that effect.
        try {
            return PotionEffectType.getByKey(NamespacedKey.minecraft(name));
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }

    private static Effects effects(Player player) {
        PotionEffectType blindness = effect("blindness");
        PotionEffectType slowness = effect("slowness");
        return new Effects(
                blindness == null ? null : player.getPotionEffect(blindness),
                slowness == null ? null : player.getPotionEffect(slowness));
    }

    /** Slows and blinds the player for the countdown plus one second. */
    private static void slowAndBlind(Player player, int seconds) {
        // Five seconds gives 120 ticks. The extra second covers the final tick at zero, before
        // complete restores the effects.
        int ticks = (seconds + 1) * 20;
        PotionEffectType blindness = effect("blindness");
        PotionEffectType slowness = effect("slowness");
        if (blindness != null) {
            // Removing first lets the countdown's effect replace any existing one. Amplifier 6 is
            // Slowness VII and 0 is Blindness I, with no ambient flag or particles but with an
            // icon.
            player.removePotionEffect(blindness);
            player.addPotionEffect(new PotionEffect(blindness, ticks, 0, false, false, true));
        }
        if (slowness != null) {
            player.removePotionEffect(slowness);
            player.addPotionEffect(new PotionEffect(slowness, ticks, 6, false, false, true));
        }
    }

    /** Puts back the Blindness and Slowness the player had before. */
    private static void restore(Player player, Effects before) {
        // Each effect is removed and then the saved one is added back, so a player who had none
        // ends with none.
        PotionEffectType blindness = effect("blindness");
        PotionEffectType slowness = effect("slowness");
        if (blindness != null) {
            player.removePotionEffect(blindness);
            if (before.blindness() != null) {
                player.addPotionEffect(before.blindness());
            }
        }
        if (slowness != null) {
            player.removePotionEffect(slowness);
            if (before.slowness() != null) {
                player.addPotionEffect(before.slowness());
            }
        }
    }

    /** Particles and a sound with rising pitch around both players. */
    private static void pulse(Player carrier, Player target, int step) {
        for (Player player : List.of(carrier, target)) {
            // Particles are centred one block above the player's feet.
            Location head = player.getLocation().add(0, 1.0, 0);
            World world = head.getWorld();
            if (world != null) {
                BukkitParticles.resolve("enchant").ifPresent(particle ->
                        world.spawnParticle(particle, head, 12 + step * 4, 0.5, 0.7, 0.5, 0.06));
                BukkitParticles.resolve("smoke").ifPresent(particle ->
                        world.spawnParticle(particle, head, 6, 0.3, 0.45, 0.3, 0.01));
            }
            sound(player, "BLOCK_NOTE_BLOCK_HAT", 0.8f, 0.7f + step * 0.12f);
        }
    }

    private static void sound(Player player, String name, float volume, float pitch) {
        try {
            // The Sound constant is looked up by field name through reflection. On servers where
            // it is missing, the exception is swallowed and no sound plays.
            Sound sound = (Sound) Sound.class.getField(name).get(null);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Sound absent on this server version.
        }
    }

    /** A missing, blank or non-numeric setting falls back to five seconds. */
    private static int seconds(@Nullable Object configured) {
        // Numbers are truncated, so 7.9 gives 7. Strings are trimmed before parsing, so " 10 "
        // gives 10.
        if (configured instanceof Number number) {
            return number.intValue();
        }
        try {
            return configured == null ? DEFAULT_SECONDS
                    : Integer.parseInt(String.valueOf(configured).trim());
        } catch (NumberFormatException exception) {
            return DEFAULT_SECONDS;
        }
    }

    /** Maps a typed refusal to its player-facing notice. */
    static Messages refusal(ClaimAccess.@Nullable Refusal refusal) {
        // A missing refusal shows the same notice as UNAVAILABLE.
        if (refusal == null) {
            return Messages.CLAIM_CUFFS_UNAVAILABLE;
        }
        return switch (refusal) {
            case UNAVAILABLE -> Messages.CLAIM_CUFFS_UNAVAILABLE;
            case NOT_IN_CLAIM -> Messages.CLAIM_CUFFS_NOT_IN_CLAIM;
            case NO_CLAIM_ID -> Messages.CLAIM_CUFFS_NO_CLAIM_ID;
            case NOT_MANAGER -> Messages.CLAIM_CUFFS_NOT_MANAGER;
            case TRUSTED -> Messages.CLAIM_CUFFS_TRUSTED;
            case ALREADY_BANNED -> Messages.CLAIM_CUFFS_ALREADY_BANNED;
        };
    }

    /** Logs refusals where the claim provider was unavailable. */
    static void refuse(Player carrier, Player suspect, ClaimAccess.Check check, Consumer<String> log) {
        // Only UNAVAILABLE refusals with a detail are logged; all other refusals are reported to
        // the carrier only.
        if (check.refusal() == ClaimAccess.Refusal.UNAVAILABLE && check.detail() != null) {
            log.accept("Claim handcuffs: GPExpansion could not check " + suspect.getName() + " for "
                    + carrier.getName() + ": " + check.detail());
        }
    }
}
