/*
 * Stores each player's flight permission and flying state in persistent data and restores it on
 * join and after world changes. When a player loses flight while airborne, it applies a short
 * invisible slow-falling effect. On non-Folia servers one global repeating task ticks every online
 * player. On Folia each player gets a repeating task bound to that player, which restores them on
 * its first run, then ticks and persists their flight. Event handlers and these tasks share three
 * identity-keyed maps, which are emptied on quit or close. Call enable once to start listening;
 * close stops the timer, unregisters the handlers and, off Folia, saves each player and strips the
 * effects this code added.
 */
package codes.castled.allium.player;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Keeps explicit flight state and applies temporary protection when permission disappears mid-air. */
public final class FlightRestoration implements Listener, AutoCloseable {
  private final PluginStart plugin;
  private final NamespacedKey slowOff;
  private final NamespacedKey allow;
  private final NamespacedKey flying;
  /**
   * Last seen getAllowFlight value per player; tick compares it with the current value to catch
   * flight switching from true to false mid-air.
   */
  private final Map<Player, Boolean> previous =
      Collections.synchronizedMap(new IdentityHashMap<>());
  /**
   * Players whose slow falling was added by protect; removeOwned strips the effect only for
   * members of this set.
   */
  private final Set<Player> protectedFall =
      Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
  /**
   * Snapshot of {allowFlight, isFlying} taken at a cross-world teleport and consumed once by the
   * world change handler.
   */
  private final Map<Player, boolean[]> worldFlight =
      Collections.synchronizedMap(new IdentityHashMap<>());
  /**
   * Assigned only off Folia; on Folia it stays TaskHandle.NONE and each per-player task ends
   * through current.
   */
  private TaskHandle timer = TaskHandle.NONE;
  /**
   * Volatile because scheduled tasks read it from threads other than the one that calls close.
   */
  private volatile boolean closed;

  public FlightRestoration(PluginStart plugin) {
    this.plugin = plugin;
    this.slowOff = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "slowfall_disabled_v1");
    this.allow = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "flight_allowed_v1");
    this.flying = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "flight_flying_v1");
  }

  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
    if (BukkitServerThread.isFolia()) {
      plugin.getServer().getOnlinePlayers().forEach(this::watch);
    } else {
      plugin.getServer().getOnlinePlayers().forEach(this::restore);
      timer =
          plugin
              .getScheduler()
              .repeatOnServer(
                  () -> {
                    if (closed) return false;
                    plugin.getServer().getOnlinePlayers().forEach(this::tick);
                    return true;
                  },
                  50,
                  250);
    }
  }

  private void watch(Player player) {
    plugin
        .getScheduler()
        .repeatOn(
            BukkitServerThread.entity(plugin, player),
            () -> {
              // Returns false once the player is gone, rejoined as a new object, or this instance
              // is closed.
              if (!current(player)) return false;
              // previous has no entry until restore or tick writes one, so restore runs exactly
              // once, on the player's own task.
              if (!previous.containsKey(player)) restore(player);
              tick(player);
              persistFlight(player);
              return true;
            },
            50,
            250);
  }

  /**
   * The identity check rejects a Player reference that is no longer the object the server maps to
   * that UUID.
   */
  private boolean current(Player player) {
    return !closed
        && player.isOnline()
        && plugin.getServer().getPlayer(player.getUniqueId()) == player;
  }

  /**
   * Delayed work is dropped silently if the player stopped being current in the meantime; the
   * fallback does nothing.
   */
  private void nextTick(Player player, Runnable task) {
    BukkitServerThread.runFor(
        plugin,
        plugin.getScheduler(),
        player,
        () -> {
          if (current(player)) task.run();
        },
        () -> {},
        50);
  }

  private static boolean nativeFlight(Player p) {
    return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR;
  }

  /**
   * A missing key reads as 0, so slow-fall protection is on unless the player opted out.
   */
  public boolean disabled(Player p) {
    return p
            .getPersistentDataContainer()
            .getOrDefault(slowOff, PersistentDataType.BYTE, (byte) 0)
        != 0;
  }

  /**
   * An empty argument flips the stored flag, and status only reports it. Any other unknown word
   * throws with the usage text. Turning protection off also strips an effect this code added.
   */
  public void toggle(Player p, String arg) {
    boolean off = disabled(p);
    switch (arg.toLowerCase(Locale.ROOT)) {
      case "on", "enable", "true" -> off = false;
      case "off", "disable", "false" -> off = true;
      case "" -> off = !off;
      case "status", "state" -> {
        send(p, off);
        return;
      }
      default -> throw new IllegalArgumentException("Use /toggleslowfall [on|off|status]");
    }
    p.getPersistentDataContainer().set(slowOff, PersistentDataType.BYTE, (byte) (off ? 1 : 0));
    if (off) removeOwned(p);
    p.saveData();
    send(p, off);
  }

  private void send(Player p, boolean off) {
    plugin
        .getMessageManager()
        .send(p, Messages.SLOWFALL_TOGGLE, "{state}", off ? "&cdisabled" : "&aenabled");
  }

  /**
   * If flight was just taken away while falling, protection is applied before the new state is
   * recorded.
   */
  public void changed(Player p) {
    if (!p.getAllowFlight() && !nativeFlight(p) && airborne(p)) protect(p);
    remember(p);
    p.saveData();
  }

  private void remember(Player player) {
    persistFlight(player);
    previous.put(player, player.getAllowFlight());
  }

  private void persistFlight(Player player) {
    // Creative/spectator flight is a native Bukkit state, not Allium-managed flight.
    if (nativeFlight(player)) return;
    // Each key is written only when the stored byte differs; a missing key reads null, so the
    // first call always writes.
    var data = player.getPersistentDataContainer();
    byte allowed = (byte) (player.getAllowFlight() ? 1 : 0);
    byte wasFlying = (byte) (player.isFlying() ? 1 : 0);
    if (!Objects.equals(data.get(this.allow, PersistentDataType.BYTE), allowed))
      data.set(this.allow, PersistentDataType.BYTE, allowed);
    if (!Objects.equals(data.get(this.flying, PersistentDataType.BYTE), wasFlying))
      data.set(this.flying, PersistentDataType.BYTE, wasFlying);
  }

  private static boolean airborne(Player p) {
    // A player who is actively flying is not counted as falling.
    return !p.isOnGround() && !p.isInWater() && !p.isFlying();
  }

  /**
   * Checks the feet block and the two below it. At block y 64 it tests 64, 63 and 62. Any solid,
   * non-liquid block returns false, while reaching below the world's minimum height returns true.
   */
  public static boolean needsSafeLogin(Player p) {
    if (p.isInWater() || p.isOnGround()) return false;
    Location l = p.getLocation();
    World w = l.getWorld();
    if (w == null) return false;
    for (int i = 0; i < 3; i++) {
      int y = l.getBlockY() - i;
      if (y < w.getMinHeight()) return true;
      var b = w.getBlockAt(l.getBlockX(), y, l.getBlockZ());
      if (!b.isPassable() && !b.isLiquid()) return false;
    }
    return true;
  }

  /**
   * Flight is granted when the player has allium.fly and the persisted allow flag is set, or when
   * safe login applies. Safe login also forces flying on. A player who is refused flight but is
   * airborne and had the permission or the flag gets protection instead.
   */
  private void restore(Player p) {
    if (closed || !p.isOnline()) return;
    if (!nativeFlight(p)) {
      boolean grant = p.hasPermission("allium.fly");
      boolean persisted = p.getPersistentDataContainer().getOrDefault(allow, PersistentDataType.BYTE, (byte) 0) != 0;
      boolean safe = p.hasPermission("allium.fly.safelogin") && needsSafeLogin(p);
      grant = (grant && persisted) || safe;
      p.setAllowFlight(grant);
      if (grant) {
        p.setFallDistance(0);
        p.setFlying(
            safe
                || p.getPersistentDataContainer().getOrDefault(flying, PersistentDataType.BYTE, (byte) 0)
                    != 0);
      } else if (airborne(p) && (p.hasPermission("allium.fly") || persisted)) protect(p);
    }
    // Recorded for creative and spectator players too, so tick has a baseline.
    previous.put(p, p.getAllowFlight());
  }

  /**
   * Any existing slow falling, from any source, skips the effect and leaves the player out of
   * protectedFall, so that effect is never removed here.
   */
  private void protect(Player p) {
    if (disabled(p) || nativeFlight(p) || p.isFlying()) return;
    if (p.getPotionEffect(PotionEffectType.SLOW_FALLING) == null) {
      // 60 ticks, amplifier 0, no particles, icon shown; removeOwned and tick recognise the effect
      // by this signature.
      p.addPotionEffect(
          new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0, false, false, true));
      protectedFall.add(p);
    }
  }

  private void removeOwned(Player p) {
    // Membership is consumed first, so a second call does nothing.
    if (!protectedFall.remove(p)) return;
    PotionEffect e = p.getPotionEffect(PotionEffectType.SLOW_FALLING);
    // Remove only Allium's invisible short-duration effect, not a player's real slow falling.
    if (e != null
        && e.getAmplifier() == 0
        && e.getDuration() <= 60
        && !e.hasParticles()) p.removePotionEffect(PotionEffectType.SLOW_FALLING);
  }

  private void tick(Player p) {
    // Falling protection starts on the true-to-false edge only, not every tick while flight stays
    // off.
    if (previous.getOrDefault(p, false) && !p.getAllowFlight() && airborne(p)) protect(p);
    previous.put(p, p.getAllowFlight());
    if (protectedFall.contains(p)) {
      if (!airborne(p) || disabled(p)) {
        removeOwned(p);
        return;
      }
      PotionEffect e = p.getPotionEffect(PotionEffectType.SLOW_FALLING);
      // Refresh only a missing effect or our own one that is about to expire.
      if (e == null
          || (e.getAmplifier() == 0 && e.getDuration() < 20 && !e.hasParticles()))
        p.addPotionEffect(
            new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0, false, false, true));
    }
  }

  @EventHandler
  public void join(PlayerJoinEvent e) {
    Player player = e.getPlayer();
    if (BukkitServerThread.isFolia()) watch(player);
    else nextTick(player, () -> restore(player));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void quit(PlayerQuitEvent e) {
    // Persisted before the maps are emptied so the stored state reflects the moment of leaving.
    remember(e.getPlayer());
    previous.remove(e.getPlayer());
    protectedFall.remove(e.getPlayer());
    worldFlight.remove(e.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void teleport(PlayerTeleportEvent e) {
    // Only teleports to another world take a snapshot; same-world moves leave the map alone.
    if (e.getTo() != null && e.getTo().getWorld() != e.getFrom().getWorld())
      worldFlight.put(
          e.getPlayer(), new boolean[] {e.getPlayer().getAllowFlight(), e.getPlayer().isFlying()});
  }

  @EventHandler
  public void world(PlayerChangedWorldEvent e) {
    Player p = e.getPlayer();
    // Removed right away so a later world change cannot reuse an old snapshot.
    var saved = worldFlight.remove(p);
    nextTick(
        p,
        () -> {
          if (nativeFlight(p)) return;
          // Flight is restored only if it was allowed before the move and the permission still
          // holds; otherwise a falling player is protected.
          if (saved != null && saved[0] && p.hasPermission("allium.fly")) {
            p.setAllowFlight(true);
            p.setFlying(saved[1]);
          } else if (airborne(p)) protect(p);
          remember(p);
        });
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void mode(PlayerGameModeChangeEvent e) {
    Player p = e.getPlayer();
    // Read while the event is firing, so this is still the mode being left.
    GameMode old = p.getGameMode();
    GameMode next = e.getNewGameMode();
    nextTick(
        p,
        () -> {
          // Skips the work if the mode changed again or this change did not take effect.
          if (p.getGameMode() != next) return;
          if (nativeFlight(p)) {
            removeOwned(p);
          } else if (old == GameMode.CREATIVE || old == GameMode.SPECTATOR) {
            // Leaving creative or spectator re-grants flight to permitted players, then protects
            // them if already falling.
            if (p.hasPermission("allium.fly")) p.setAllowFlight(true);
            if (airborne(p)) protect(p);
          }
          remember(p);
        });
  }

  @Override
  public void close() {
    closed = true;
    timer.cancel();
    HandlerList.unregisterAll(this);
    // On Folia players are not touched here; only the shared maps are cleared.
    if (!BukkitServerThread.isFolia())
      plugin
          .getServer()
          .getOnlinePlayers()
          .forEach(
              p -> {
                remember(p);
                removeOwned(p);
                p.saveData();
              });
    previous.clear();
    protectedFall.clear();
    worldFlight.clear();
  }
}
