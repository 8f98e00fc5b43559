/*
 * Tracks a short slow-falling protection for players who may be landing after flight, and handles
 * the command that turns the per-player setting on or off. protectLanding records a Landing that
 * expires 15 seconds later, applies a short slow-falling effect and starts one repeating timer.
 * The timer runs checkLandings, which drops landings that no longer qualify and refreshes the
 * effect on the rest. consumeLanding reports, once, whether a landing is still valid. The pending
 * map is a plain HashMap shared with that timer task, and the timer is cancelled whenever the map
 * becomes empty.
 */
package codes.castled.allium.legacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

final class LegacyFlightProtection {

    /**
     * 60 ticks is three seconds at 20 ticks per second; isProtectionPotion also uses this bound to
     * recognise the effect this class applies.
     */
    private static final int EFFECT_TICKS = 60;

    /**
     * Deadlines are System.nanoTime values, so they are compared by subtraction (expires - now)
     * rather than directly, which stays correct if nanoTime wraps.
     */
    private static final long LANDING_NANOS = TimeUnit.SECONDS.toNanos(15L);

    private final JavaPlugin plugin;

    private final LegacyPlayerSettings settings;

    private final LegacyMessageManager messages;

    /**
     * Looked up by name, so this is null on servers without the effect; maintainPotion then does
     * nothing, and removePotion stops early because appliedPotion stays false.
     */
    private final PotionEffectType slowFalling;

    private final Map<UUID, Landing> pending = new HashMap<>();

    /**
     * Null whenever no landing is pending; stopIdleMonitor keeps it that way.
     */
    private BukkitTask monitor;

    LegacyFlightProtection(JavaPlugin plugin, LegacyPlayerSettings settings, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.settings = settings;
        this.messages = messages;
        this.slowFalling = PotionEffectType.getByName("SLOW_FALLING");
    }

    /**
     * Returns false only for bad usage (more than one argument or an unknown action), so the
     * server shows the usage text; every other outcome sends its own message and returns true.
     * With no argument the setting toggles, and "status" reports it without saving anything.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.fly")) {
            messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
            return true;
        }

        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only", "{prefix} &cThis command can only be used by players.");
            return true;
        }

        if (args.length > 1) {
            return false;
        }

        Player player = (Player) sender;
        UUID id = player.getUniqueId();
        boolean enabled = settings.flightProtectionEnabled(id);
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (action) {
            case "":
                enabled = !enabled;
                break;
            case "on":
            case "enable":
            case "true":
                enabled = true;
                break;
            case "off":
            case "disable":
            case "false":
                enabled = false;
                break;
            case "status":
            case "state":
                sendState(player, enabled);
                return true;
            default:
                return false;
        }

        // If saving fails, the stored setting and any pending landing are left unchanged.
        if (!settings.setFlightProtectionEnabled(id, enabled)) {
            messages.send(player, "error.save-failed", "{prefix} &cYour setting could not be saved.");
            return true;
        }

        // Turning protection off ends a pending landing now and strips its effect, instead of
        // waiting up to 5 ticks for checkLandings.
        if (!enabled) {
            forget(player);
        }

        sendState(player, enabled);
        return true;
    }

    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!(sender instanceof Player) || !sender.hasPermission("allium.fly") || args.length != 1) {
            return Collections.emptyList();
        }

        return Arrays.asList("on", "off", "status").stream()
                .filter(state -> state.startsWith(prefix))
                .collect(Collectors.toList());
    }

    /**
     * forget runs first, so a repeated call replaces the old landing and starts a fresh window; a
     * call at time t gives a deadline of t plus 15 seconds.
     */
    void protectLanding(Player player) {
        forget(player);
        if (!settings.flightProtectionEnabled(player.getUniqueId()) || !needsLanding(player)) {
            return;
        }

        Landing landing = new Landing(player, System.nanoTime() + LANDING_NANOS);
        pending.put(player.getUniqueId(), landing);
        maintainPotion(landing);

        // Only one timer ever runs; it first fires after 5 ticks and then every 5 ticks.
        if (monitor == null) {
            monitor = plugin.getServer().getScheduler().runTaskTimer(plugin, this::checkLandings, 5L, 5L);
        }
    }

    /**
     * The identity check skips an entry made for a different Player object with the same UUID. The
     * entry is forgotten before the checks, so each landing can answer true at most once.
     */
    boolean consumeLanding(Player player) {
        Landing landing = pending.get(player.getUniqueId());
        if (landing == null || landing.player != player) {
            return false;
        }
        forget(player);
        return landing.world == player.getWorld()
                && landing.expires - System.nanoTime() > 0
                && settings.flightProtectionEnabled(player.getUniqueId());
    }

    void forget(Player player) {
        Landing landing = pending.remove(player.getUniqueId());
        if (landing != null) {
            removePotion(landing);
        }
        stopIdleMonitor();
    }

    void close() {
        pending.values().forEach(this::removePotion);
        pending.clear();
        stopIdleMonitor();
    }

    /**
     * Entries are removed through the iterator so the map can shrink during the loop; the final
     * stopIdleMonitor cancels the timer if every entry was dropped.
     */
    private void checkLandings() {
        long now = System.nanoTime();
        Iterator<Landing> landings = pending.values().iterator();
        while (landings.hasNext()) {
            Landing landing = landings.next();
            Player player = landing.player;
            if (!player.isOnline()
                    || player.getWorld() != landing.world
                    || landing.expires - now <= 0
                    || !settings.flightProtectionEnabled(player.getUniqueId())
                    || !needsLanding(player)) {
                landings.remove();
                removePotion(landing);
                continue;
            }
            maintainPotion(landing);
        }
        stopIdleMonitor();
    }

    private void stopIdleMonitor() {
        if (monitor != null && pending.isEmpty()) {
            monitor.cancel();
            monitor = null;
        }
    }

    /**
     * Only survival or adventure players who cannot fly, are off the ground and are neither riding
     * nor gliding need landing help. Standing in liquid ends the need, and a missing location or
     * world counts as still needing it.
     */
    private static boolean needsLanding(Player player) {
        GameMode mode = player.getGameMode();
        if (mode != GameMode.SURVIVAL && mode != GameMode.ADVENTURE) {
            return false;
        }
        if (player.getAllowFlight() || player.isOnGround() || player.isInsideVehicle() || player.isGliding()) {
            return false;
        }

        Location location = player.getLocation();
        Block at = location == null || location.getWorld() == null ? null : location.getBlock();
        return at == null || !at.isLiquid();
    }

    /**
     * appliedPotion records whether the current slow-falling effect came from this class, so
     * removePotion never strips one from another source.
     */
    private void maintainPotion(Landing landing) {
        if (slowFalling == null) {
            return;
        }

        PotionEffect current = landing.player.getPotionEffect(slowFalling);
        // Apply when absent, or refresh our own short effect once it is about to run out.
        if (current == null || landing.appliedPotion && isProtectionPotion(current) && current.getDuration() <= 20) {
            // The effect is refreshed once 20 ticks or fewer remain. At 5-tick checks a 60-tick
            // effect is renewed before it runs out.
            boolean applied = landing.player.addPotionEffect(
                    new PotionEffect(slowFalling, EFFECT_TICKS, 0, false, false));
            // If adding fails while our own effect is still present, ownership is kept.
            landing.appliedPotion = applied || current != null && landing.appliedPotion;
        } else if (!isProtectionPotion(current)) {
            landing.appliedPotion = false;
        }
    }

    private void removePotion(Landing landing) {
        if (!landing.appliedPotion || !isProtectionPotion(landing.player.getPotionEffect(slowFalling))) {
            return;
        }
        landing.player.removePotionEffect(slowFalling);
    }

    private static boolean isProtectionPotion(PotionEffect effect) {
        return effect != null
                && effect.getAmplifier() == 0
                && effect.getDuration() <= EFFECT_TICKS
                && !effect.isAmbient()
                && !effect.hasParticles();
    }

    private void sendState(Player player, boolean enabled) {
        messages.send(player, "player.slowfall-toggle",
                "{prefix} &aSlow fall protection {state}&a.",
                "{state}", enabled ? "&aenabled" : "&cdisabled");
    }

    /**
     * The world is captured at creation; checkLandings and consumeLanding treat a world change as
     * the end of protection.
     */
    private static final class Landing {

        private final Player player;

        private final World world;

        private final long expires;

        private boolean appliedPotion;

        private Landing(Player player, long expires) {
            this.player = player;
            this.world = player.getWorld();
            this.expires = expires;
        }
    }
}
