/*
 * Lets a player pick tamed pets they own and other non-player mobs by right-clicking them,
 * highlights each picked entity with a glow, and teleports the picked set to where the player next
 * lands. A command toggles pet or mob mode, creating a per-player Selection that clicks fill with
 * UUIDs and Markers. Glow records remember each entity's original glow flag until its last Marker
 * goes. A player teleport or arrived call resolves a safe destination, removes the selection and
 * moves every companion. Revision counters and the current check let late callbacks see they were
 * overtaken, while a timer, quit, unload and close tear state down.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Registered as a Bukkit listener by enable and undone by close, which also restores every glow it
 * set.
 */
public final class CompanionTeleports
    implements Listener, AutoCloseable {

  /**
   * Base node for pet mode; toggle also checks it with ".others", and maxSelection reads ".*" and
   * numeric suffixes such as ".5" as per-player limits.
   */
  private static final String PET_PERMISSION =
      "allium.tppet";
  private static final String ENTITY_PERMISSION =
      "allium.tpmob";

  /**
   * eligible counts mobs the edit was attempted on, including ones whose edit threw; changed
   * counts those where the predicate returned true.
   */
  public record MobChanges(int eligible,
                           int changed) {
  }

  private final PluginStart plugin;
  private final DestinationSafety safety;
  /**
   * Keyed by owner UUID; a Selection is live only while it is the exact value mapped here, so
   * current treats a removed or replaced one as stale.
   */
  private final Map<UUID, Selection> selections =
      new ConcurrentHashMap<>();
  // Glow state per entity, shared by every marker that highlights it.
  private final Map<UUID, Glow> glows =
      new ConcurrentHashMap<>();
  /**
   * Stays NONE until enable starts the repeating sweep; close cancels whichever handle is held.
   */
  private TaskHandle timer = TaskHandle.NONE;
  /**
   * Volatile because callbacks scheduled on other entity threads read it to stop work after close.
   */
  private volatile boolean closed;

  public CompanionTeleports(PluginStart plugin) {
    this(plugin, new DestinationSafety());
  }

  /**
   * Package-private so a different DestinationSafety can be supplied in place of the default one.
   */
  CompanionTeleports(PluginStart plugin,
                     DestinationSafety safety) {
    this.plugin = plugin;
    this.safety = safety;
  }

  public void enable() {
    plugin.getServer().getPluginManager()
        .registerEvents(this,
            PluginStart.bukkitPlugin(plugin));
    // Initial delay and period are both 20L * 50L, so 1000 in the scheduler's unit; the task
    // returns !closed, reporting false once close has run.
    timer = plugin.getScheduler()
        .repeatOnServer(() -> {
          // Copied so clears during the loop cannot disturb iteration; each expiry check runs on
          // its owner's thread, and if that cannot be scheduled the selection is cleared later.
          for (Selection selection : List.copyOf(selections.values())) {
            onEntity(selection.owner,
                () -> expire(selection),
                () -> deferClear(selection));
          }
          return !closed;
        }, 20L * 50L, 20L * 50L);
  }

  /**
   * Sweeps one selection: it survives while the owner is waiting to arrive, a destination check is
   * running, the owner is an admin, or the owner is within 30 blocks of where the selection was
   * created.
   */
  private void expire(Selection selection) {
    if (!current(selection)) {
      return;
    }
    Player player = selection.owner;
    if (!connected(player)) {
      clear(selection);
      return;
    }
    // Worked numbers: 29 blocks from start in the same world gives 841, which is at most 900, so
    // the selection is kept; 31 blocks gives 961 and falls through to clear. Being in another
    // world always falls through.
    if (selection.awaitingArrival
        || selection.checkingDestination
        || player.hasPermission("allium.admin")
        || (player.getWorld() == selection.start.getWorld()
            && player.getLocation().distanceSquared(selection.start) <= 30.0 * 30.0)) {
      return;
    }
    clear(selection);
  }

  /**
   * Checks only the sender here: it needs the base node, and when the target is someone else also
   * base + ".others", e.g. allium.tpmob.others; the rest runs on the target player's thread.
   */
  public void toggle(CommandSender sender,
                     Player player,
                     boolean pets) {
    String required = pets
        ? PET_PERMISSION
        : ENTITY_PERMISSION;
    if (!sender.hasPermission(required)
        || (sender != player
            && !sender.hasPermission(
                required + ".others"))) {
      send(sender, "Permission denied.");
      return;
    }
    onEntity(player,
        () -> toggleOwned(
            sender, player, pets, required),
        () -> {
        });
  }

  private void toggleOwned(CommandSender sender,
                           Player player,
                           boolean pets,
                           String required) {
    // The command may reach this callback after close or after the target left, so both are
    // checked again.
    if (closed || !connected(player)) {
      return;
    }
    // The target player must hold the permission too, not only the sender.
    if (!player.hasPermission(required)) {
      send(sender, "Permission denied.");
      return;
    }
    UUID id = player.getUniqueId();
    // A new Selection captures the player's current location as start, which anchors expire's
    // 30-block radius for as long as it lives.
    Selection selection = selections.computeIfAbsent(
        id, owner -> new Selection(player));
    // An entry created for an earlier Player object with the same UUID is left alone rather than
    // reused.
    if (selection.owner != player) {
      return;
    }
    // Holds the mode before the flip, so true means this call is switching that mode off.
    boolean disabled = pets
        ? selection.petMode
        : selection.entityMode;
    if (pets) {
      selection.petMode = !selection.petMode;
    } else {
      selection.entityMode = !selection.entityMode;
    }
    // Bumping the revision makes every click captured before this toggle fail canSelect when its
    // deferred step runs.
    selection.modeRevision++;
    if (selection.checkingDestination) {
      // Invalidate any destination check still in flight.
      selection.moveRevision++;
      selection.checkingDestination = false;
    }
    // Turning a mode off empties its set; updateMarker keeps a marker whose UUID is still in the
    // other set and releases the rest.
    if (disabled) {
      Set<UUID> ids = pets
          ? selection.pets
          : selection.entities;
      for (UUID selected : List.copyOf(ids)) {
        ids.remove(selected);
        updateMarker(selection, selected);
      }
    }
    String type = pets
        ? "Pet"
        : "Entity";
    send(player, type
        + " selection "
        + (disabled
            ? "disabled."
            : "enabled. Right-click to select."));
    if (sender != player) {
      send(sender, "Selection mode updated for "
          + player.getName()
          + ".");
    }
    // With both modes off the selection is removed and all highlights released, so the next toggle
    // starts fresh with a new start point.
    if (!selection.petMode
        && !selection.entityMode) {
      clear(selection);
    }
  }

  @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true)
  public void click(
      PlayerInteractEntityEvent event) {
    // Only main-hand interactions count; any other hand returns here without selecting.
    if (event.getHand() != EquipmentSlot.HAND) {
      return;
    }
    Player player = event.getPlayer();
    Selection selection = selections.get(
        player.getUniqueId());
    Entity clicked = event.getRightClicked();
    // Players are never selectable, and a stale Player object with the same UUID cannot drive this
    // selection.
    if (selection == null
        || selection.owner != player
        || clicked instanceof Player) {
      return;
    }
    if (selection.checkingDestination) {
      return;
    }
    // Captured now so a mode toggle between the click and the deferred step cancels the selection
    // through canSelect.
    long modeRevision =
        selection.modeRevision;
    // Defer the selection so the interaction can still be cancelled first.
    BukkitServerThread.runFor(plugin,
        plugin.getScheduler(),
        player,
        () -> {
          // The deferred step sees whether a later handler cancelled the interaction and skips it
          // if so.
          if (event.isCancelled()
              || !canSelect(selection,
                  modeRevision)) {
            return;
          }
          // Snapshot the modes before moving to the entity's thread.
          boolean pets = selection.petMode;
          boolean entities =
              selection.entityMode;
          // Ownership of a tamed animal is read on the clicked entity's own thread, then control
          // hops back to the owner's thread to change the selection.
          onEntity(clicked,
              () -> {
                if (!clicked.isValid()) {
                  return;
                }
                // A click is a pet only in pet mode when the entity is tamed by this player; with
                // entity mode on, any non-player entity qualifies, and pet wins when both hold.
                boolean pet = pets && owned(
                    clicked,
                    selection.ownerId);
                if (pet || entities) {
                  onEntity(player,
                      () -> {
                        // Checked again on the owner's thread because the modes, the selection or
                        // the owner may have changed during the two hops.
                        if (canSelect(
                            selection,
                            modeRevision)) {
                          select(selection,
                              clicked,
                              pet);
                        }
                      },
                      () -> {
                      });
                }
              },
              () -> {
              });
        },
        () -> {
        },
        50L);
  }

  /**
   * Gate for deferred clicks: the selection must still be live, unchanged in mode since the click,
   * not mid destination check, and its owner still connected.
   */
  private boolean canSelect(
      Selection selection,
      long modeRevision) {
    return current(selection)
        && selection.modeRevision == modeRevision
        && !selection.checkingDestination
        && connected(selection.owner);
  }

  private void select(Selection selection,
                      Entity entity,
                      boolean pet) {
    String required = pet
        ? PET_PERMISSION
        : ENTITY_PERMISSION;
    boolean mode = pet
        ? selection.petMode
        : selection.entityMode;
    // The mode and permission are read again here since either may have changed since the click.
    if (!mode
        || !selection.owner
            .hasPermission(required)) {
      return;
    }
    Set<UUID> ids = pet
        ? selection.pets
        : selection.entities;
    UUID id = entity.getUniqueId();
    // Clicking an already selected entity deselects it; updateMarker then keeps or drops its
    // highlight depending on the other set.
    if (ids.remove(id)) {
      updateMarker(selection, id);
      send(selection.owner,
          "Deselected "
              + entity.getType().name()
              + ".");
      return;
    }
    int max = maxSelection(
        selection.owner,
        pet);
    // Example: with a limit of 3 and three UUIDs already in the set, the fourth click is refused
    // with the limit message.
    if (ids.size() >= max) {
      send(selection.owner,
          "Selection limit: " + max);
      return;
    }
    ids.add(id);
    // One Marker per UUID is shared by both sets, so an entity selected as pet and mob is
    // highlighted once.
    Marker marker = selection.marks.get(id);
    if (marker == null) {
      marker = new Marker(selection, entity);
      selection.marks.put(id, marker);
      // Highlight on the entity's own thread.
      Marker highlighted = marker;
      onEntity(entity,
          () -> highlight(highlighted),
          () -> {
          });
    }
    // Recomputed after every add so applySelectedMobs only edits UUIDs that are in the mob set.
    marker.entitySelected =
        selection.entities.contains(id);
    send(selection.owner,
        "Selected "
            + entity.getType().name()
            + ".");
  }

  /**
   * Runs on the entity's thread; it gives up if the selection is gone, the marker was replaced or
   * released, or the entity is no longer valid.
   */
  private void highlight(Marker marker) {
    Selection selection = marker.selection;
    if (!current(selection)
        || selection.marks.get(
            marker.id)
            != marker
        || !marker.entity.isValid()) {
      return;
    }
    // A different entity with the same UUID gets a fresh glow record.
    Glow glow = glows.get(marker.id);
    // The original flag is captured only when the first marker arrives, so later markers cannot
    // record the temporary highlight as the original.
    if (glow == null
        || glow.entity() != marker.entity) {
      glow = new Glow(marker.entity,
          marker.entity.isGlowing(),
          new HashSet<>());
      glows.put(marker.id, glow);
    }
    // Each marker is tracked so releaseGlow restores the flag only after the last one leaves.
    glow.markers().add(marker);
    marker.entity.setGlowing(true);
  }

  /**
   * Reads the settings on every call, so config changes apply to the next click.
   */
  public int maxSelection(Player player,
                          boolean pets) {
    TeleportSettings settings =
        TeleportSettings.read(
            plugin.getConfig());
    int configured = pets
        ? settings.tppetMaxEntities()
        : settings.tpeMaxEntities();
    String base = pets
        ? PET_PERMISSION
        : ENTITY_PERMISSION;
    // Operators, admins and holders of base + ".*" get the full configured limit.
    if (player.isOp()
        || player.hasPermission("allium.admin")
        || player.hasPermission(base + ".*")) {
      return configured;
    }
    String prefix = base + '.';
    int best = 0;
    Set<PermissionAttachmentInfo> effective =
        player.getEffectivePermissions();
    if (effective != null) {
      for (PermissionAttachmentInfo info : effective) {
        if (!info.getValue()) {
          continue;
        }
        String name =
            info.getPermission()
                .toLowerCase(Locale.ROOT);
        if (!name.startsWith(prefix)) {
          continue;
        }
        String tail = name.substring(prefix.length());
        // Only one to four digits are accepted, so parseInt cannot overflow; "0" never beats the
        // starting 0.
        if (tail.matches("[0-9]{1,4}")) {
          int value = Integer.parseInt(tail);
          // hasPermission is asked again so a listed node that resolves to false on the player is
          // not used.
          if (value > best
              && player.hasPermission(info.getPermission())) {
            best = value;
          }
        }
      }
    }
    // When the effective list holds no usable number, numeric nodes from 1 up to the configured
    // limit, at most 100, are asked one by one, keeping the highest held.
    if (best == 0) {
      // Fall back to probing numeric permissions directly.
      for (int i = 1; i <= Math.min(configured, 100); i++) {
        if (player.hasPermission(prefix + i)) {
          best = i;
        }
      }
    }
    // Example: configured 10 and the player holds allium.tpmob.3 and allium.tpmob.25: best is 25,
    // capped to 10; with only .3 the result is 3; with no numeric node the player gets 10.
    return best > 0
        ? Math.min(best, configured)
        : configured;
  }

  private static boolean owned(Entity entity,
                               UUID owner) {
    // True only for a tamed Tameable whose owner's UUID equals the given one; an untamed or
    // ownerless animal is not owned.
    if (entity instanceof Tameable tameable
        && tameable.isTamed()) {
      AnimalTamer tamer =
          tameable.getOwner();
      return tamer != null
          && owner.equals(
              tamer.getUniqueId());
    }
    return false;
  }

  public List<LivingEntity> selectedMobs(
      Player player) {
    // On Folia a caller not on the player's own thread gets an empty list instead of reading the
    // selection.
    if (BukkitServerThread.isFolia()
        && !BukkitServerThread.entity(plugin,
            player)
            .isServerThread()) {
      return List.of();
    }
    Selection selection =
        mobSelection(player);
    if (selection == null) {
      return List.of();
    }
    // On Folia only entities owned by the current thread are returned.
    World world = player.getWorld();
    List<LivingEntity> mobs =
        new ArrayList<>();
    for (UUID id : selection.entities) {
      // Each UUID is looked up again, so despawned entities, players, dead or invalid mobs and
      // mobs in another world than the player's are skipped.
      if (plugin.getServer().getEntity(id) instanceof LivingEntity mob
          && !(mob instanceof Player)
          && (!BukkitServerThread.isFolia()
              || BukkitServerThread.entity(plugin, mob)
                  .isServerThread())
          && validMob(mob, world)) {
        mobs.add(mob);
      }
    }
    // The result is an unmodifiable copy, so callers cannot alter it.
    return List.copyOf(mobs);
  }

  /**
   * Runs the edit on each selected mob's thread and combines the per-mob counts into one future
   * without blocking the caller.
   */
  public CompletableFuture<MobChanges>
  applySelectedMobs(
      Player player,
      Predicate<LivingEntity> edit) {
    Selection selection =
        mobSelection(player);
    if (selection == null) {
      return CompletableFuture
          .completedFuture(
              new MobChanges(0, 0));
    }
    // The player's world is taken now; a mob that changed world by the time its task runs is not
    // counted.
    World expected = player.getWorld();
    List<CompletableFuture<MobChanges>> futures =
        new ArrayList<>();
    for (UUID id : selection.entities) {
      Marker selected =
          selection.marks.get(id);
      // Only UUIDs that still have a marker and resolve to a non-player living entity get a task.
      if (selected == null
          || !(plugin.getServer()
              .getEntity(id)
          instanceof LivingEntity mob)
          || mob instanceof Player) {
        continue;
      }
      // Edit each mob on its own thread; one failure does not stop the others.
      CompletableFuture<MobChanges> result =
          new CompletableFuture<>();
      futures.add(result);
      onEntity(mob,
          () -> {
            try {
              // Re-checked on the mob's thread: the selection must be live, the marker unchanged
              // and still in the mob set, and the mob alive in the expected world.
              boolean eligible =
                  current(selection)
                      && selection.marks.get(
                          id)
                          == selected
                      && selected.entitySelected
                      && validMob(
                          mob,
                          expected);
              result.complete(
                  eligible
                      ? new MobChanges(
                          1,
                          edit.test(mob)
                              ? 1
                              : 0)
                      : new MobChanges(
                          0, 0));
            } catch (RuntimeException ignored) {
              // A throwing edit still counts as eligible but not changed, and the other mobs keep
              // going.
              result.complete(
                  new MobChanges(1, 0));
            }
          },
          () -> result.complete(
              new MobChanges(0, 0)));
    }
    // Example: three mobs where one edit returns true, one false and one throws give eligible 3,
    // changed 1; with no tasks allOf completes at once with 0 and 0.
    return CompletableFuture
        .allOf(futures.toArray(
            CompletableFuture[]::new))
        .thenApply(ignored -> {
          int eligibleCount = 0;
          int changed = 0;
          for (CompletableFuture<MobChanges>
              future : futures) {
            MobChanges result =
                future.join();
            eligibleCount +=
                result.eligible();
            changed +=
                result.changed();
          }
          return new MobChanges(
              eligibleCount, changed);
        });
  }

  private Selection mobSelection(
      Player player) {
    Selection selection = selections.get(
        player.getUniqueId());
    // Yields a selection only when it is live for this exact Player object, mob mode is on and the
    // player still holds the mob permission.
    return selection == null
        || selection.owner != player
        || !selection.entityMode
        || !player.hasPermission(
            ENTITY_PERMISSION)
            ? null
            : selection;
  }

  private static boolean validMob(
      LivingEntity mob,
      World expectedWorld) {
    return mob.isValid()
        && !mob.isDead()
        && mob.getWorld() == expectedWorld;
  }

  /**
   * Returns false when nothing could move, and true when a move started or a destination check is
   * already running.
   */
  public boolean move(Player player,
                      Location destination) {
    Selection selection = selections.get(
        player.getUniqueId());
    if (closed
        || selection == null
        || selection.owner != player
        || selection.marks.isEmpty()) {
      return false;
    }
    if (selection.checkingDestination) {
      // A destination check is already in flight.
      return true;
    }
    // Cleared so expire can time the selection out again if the move does not finish it.
    selection.awaitingArrival = false;
    move(selection, destination);
    return true;
  }

  private void move(Selection selection,
                    Location requested) {
    TeleportSettings settings =
        TeleportSettings.read(plugin.getConfig());
    // Outside Folia the destination is resolved inline and either moves the selection at once or
    // reports no safe spot.
    if (!BukkitServerThread.isFolia()) {
      safety.resolve(requested, settings)
          .ifPresentOrElse(
              location -> moveConfirmed(
                  selection,
                  location),
              () -> send(selection.owner,
                  "No safe destination for the selection."));
      return;
    }
    // The flag blocks new clicks and keeps expire from clearing the selection while the check
    // runs.
    selection.checkingDestination = true;
    // The callback carries this revision; a later teleport or mode toggle bumps the counter so
    // destinationChecked drops the older result.
    long revision =
        ++selection.moveRevision;
    try {
      // The location is cloned so the asynchronous check never shares the caller's mutable
      // Location.
      safety.resolveRegional(plugin,
              requested.clone(),
              settings)
          .whenComplete((result, failure) -> {
            // Resume on the owner's thread before touching the selection.
            Location verified =
                failure == null
                && result != null
                    ? result.destination()
                        .orElse(null)
                    : null;
            // A failed check, a null result or an empty destination all arrive as null and produce
            // the no-safe-destination message.
            onEntity(selection.owner,
                () -> destinationChecked(
                    selection,
                    revision,
                    verified),
                () -> deferClear(selection));
          });
    } catch (RuntimeException failure) {
      // A synchronous throw from resolveRegional is treated like a check that found no
      // destination.
      destinationChecked(selection,
          revision,
          null);
    }
  }

  private void destinationChecked(
      Selection selection,
      long revision,
      Location destination) {
    // A stale revision means a newer teleport or toggle took over, so this result is ignored
    // without touching the flag.
    if (!current(selection)
        || selection.moveRevision != revision) {
      return;
    }
    selection.checkingDestination = false;
    if (!connected(selection.owner)) {
      clear(selection);
      return;
    }
    // With no destination the selection is kept, so a later teleport can try again.
    if (destination == null) {
      send(selection.owner,
          "No safe destination for the selection.");
      return;
    }
    moveConfirmed(selection,
        destination);
  }

  private void moveConfirmed(
      Selection selection,
      Location destination) {
    // Only the call that removes this exact selection goes on, so one selection is never
    // teleported twice.
    if (!selections.remove(
        selection.ownerId, selection)) {
      return;
    }
    // Permissions are read again at move time; a UUID moves only if the owner still holds the
    // permission of a set that contains it.
    boolean pets = selection.owner
        .hasPermission(
            PET_PERMISSION);
    boolean entities = selection.owner
        .hasPermission(
            ENTITY_PERMISSION);
    // Pets come first, then mobs, each in the order they were selected, and a UUID in both sets
    // appears once.
    LinkedHashSet<UUID> ids =
        new LinkedHashSet<>(
            selection.pets);
    ids.addAll(selection.entities);
    // Drop the highlights before teleporting.
    releaseAll(selection);
    List<CompletableFuture<Boolean>>
        moves =
            new ArrayList<>();
    for (UUID id : ids) {
      boolean pet = pets
          && selection.pets.contains(id);
      boolean entity = entities
          && selection.entities.contains(id);
      if (!pet && !entity) {
        continue;
      }
      Entity companion =
          plugin.getServer()
              .getEntity(id);
      if (companion == null
          || companion instanceof Player) {
        continue;
      }
      // The flag tells moveEntity whether the entity may move as a mob, which skips the pet
      // ownership check.
      moves.add(moveEntity(companion,
          selection,
          destination,
          entity));
    }
    // Report once every move has finished, without blocking.
    CompletableFuture.allOf(
        moves.toArray(
            CompletableFuture[]::new)).thenRun(() -> {
              // Every future is already complete here, so getNow only reads results; false ones
              // are not counted.
              long count = moves.stream()
                  .filter(future -> future.getNow(false))
                  .count();
              Runnable finish = () -> {
                if (!closed && connected(selection.owner)) {
                  send(selection.owner, "Teleported " + count + " selected companion(s); selection disabled.");
                }
              };
              // On Folia the summary is sent from the owner's thread.
              if (BukkitServerThread.isFolia()) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), selection.owner, finish,
                    () -> {
                    }, 0L);
              } else {
                finish.run();
              }
            });
  }

  /**
   * Always completes its future, with false when the entity is skipped, the teleport fails or the
   * task cannot be scheduled.
   */
  private java.util.concurrent.CompletableFuture<Boolean> moveEntity(Entity entity, Selection selection,
      Location destination, boolean entities) {
    java.util.concurrent.CompletableFuture<Boolean> result = new java.util.concurrent.CompletableFuture<>();
    onEntity(entity, () -> {
      try {
        // The owner must still be the same online Player object, and an entity moved only as a pet
        // must still be tamed by them.
        if (closed || plugin.getServer().getPlayer(selection.ownerId) != selection.owner || !entity.isValid()
            || (!entities && !owned(entity, selection.ownerId))) {
          result.complete(false);
          return;
        }
        if (BukkitServerThread.isFolia()) {
          // The regional teleport counts only when it finishes without error and reports true.
          BukkitServerThread
              .teleportRegional(entity, destination.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN)
              .whenComplete((moved, error) -> result.complete(error == null && Boolean.TRUE.equals(moved)));
        } else {
          result.complete(entity.teleport(destination));
        }
      } catch (RuntimeException failure) {
        result.complete(false);
      }
    }, () -> result.complete(false));
    return result;
  }

  @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true)
  public void teleport(
      PlayerTeleportEvent event) {
    Player player = event.getPlayer();
    Selection selection = selections.get(
        player.getUniqueId());
    // Only a live selection for this exact Player object with a known destination reacts to the
    // teleport.
    if (selection == null
        || selection.owner != player
        || event.getTo() == null) {
      return;
    }
    Location requested =
        event.getTo().clone();
    // Marking the player as awaiting arrival keeps expire from clearing the selection while the
    // teleport is in progress.
    selection.awaitingArrival = true;
    // This teleport supersedes any earlier destination check.
    selection.checkingDestination = false;
    // The bump voids any earlier destination check and any earlier deferred follow, so only the
    // latest teleport moves the companions.
    long revision =
        ++selection.moveRevision;
    // Follow only if the player actually arrived near the destination.
    BukkitServerThread.runFor(plugin,
        plugin.getScheduler(),
        player,
        () -> {
          if (!current(selection)
              || selection.moveRevision
                  != revision) {
            return;
          }
          selection.awaitingArrival = false;
          // Example: landing 1.9 blocks from the requested spot gives 3.61, under 4.0, so the
          // companions follow; landing exactly 2 blocks away gives 4.0 and nothing moves.
          if (event.isCancelled()
              || !connected(player)
              || player.getWorld() != requested.getWorld()
              || player.getLocation()
                  .distanceSquared(requested) >= 4.0
                  || selection.marks
                      .isEmpty()) {
            return;
          }
          move(selection, requested);
        },
        () -> deferClear(selection),
        50L);
  }

  /**
   * Lets other code start the move to the player's current location without going through the
   * teleport event.
   */
  public void arrived(Player player) {
    Selection selection = selections.get(
        player.getUniqueId());
    if (selection == null
        || selection.owner != player
        || selection.marks.isEmpty() || closed) {
      return;
    }
    selection.awaitingArrival = false;
    move(selection,
        player.getLocation());
  }

  @EventHandler
  public void quit(PlayerQuitEvent event) {
    Selection selection = selections.get(
        event.getPlayer().getUniqueId());
    if (selection != null
        && selection.owner
            == event.getPlayer()) {
      // Only the selection of the Player object that quit is cleared, which also releases its
      // highlights.
      clear(selection);
    }
  }

  /**
   * Restores the original glow state of highlighted entities that unload.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void unload(EntitiesUnloadEvent event) {
    for (Entity entity : event.getEntities()) {
      UUID id = entity.getUniqueId();
      Glow expected = glows.get(id);
      // Only the record for this exact entity object is handled; a record for another entity with
      // the same UUID is skipped.
      if (expected == null || expected.entity() != entity) {
        continue;
      }
      // The conditional remove lets only one of unload, releaseGlow or close restore the flag;
      // markers left behind later find no record and do nothing.
      if (!glows.remove(id, expected)) {
        continue;
      }
      entity.setGlowing(expected.original());
    }
  }

  /**
   * Keeps a marker while its UUID is in either set and releases it once the UUID is in neither.
   */
  private void updateMarker(
      Selection selection,
      UUID id) {
    Marker marker =
        selection.marks.get(id);
    if (marker == null) {
      return;
    }
    marker.entitySelected =
        selection.entities.contains(id);
    if (!marker.entitySelected
        && !selection.pets.contains(id)) {
      selection.marks.remove(id);
      release(marker);
    }
  }

  private void release(Marker marker) {
    // Restore the glow on the entity's own thread; if that cannot be
    // scheduled, only drop the record.
    onEntity(marker.entity,
        () -> releaseGlow(marker, true),
        () -> releaseGlow(marker, false));
  }

  /**
   * Returns early unless this marker was in the entity's record and was its last one; the flag is
   * restored only when scheduling on the entity's thread succeeded and the entity is still valid.
   */
  private void releaseGlow(
      Marker marker,
      boolean restoreWhenLastRemoved) {
    Glow glow =
        glows.get(marker.id);
    if (glow == null || glow.entity() != marker.entity
        || !glow.markers().remove(marker)
        || !glow.markers().isEmpty()) {
      return;
    }
    // Example: two players highlight the same wolf; the first release leaves one marker and the
    // glow stays, the second removes the record and restores the wolf's original flag.
    if (!glows.remove(marker.id, glow)
        || !restoreWhenLastRemoved || !glow.entity().isValid()) {
      return;
    }
    glow.entity().setGlowing(glow.original());
  }

  private void clear(Selection selection) {
    // Only the call that removes the selection releases its markers.
    if (selections.remove(
        selection.ownerId, selection)) {
      releaseAll(selection);
    }
  }

  /**
   * Clears the selection later on the server thread.
   */
  private void deferClear(Selection selection) {
    // Used from callbacks that could not run on the owner's thread.
    plugin.getScheduler().runOnServer(() -> clear(selection));
  }

  private void releaseAll(Selection selection) {
    // The map is emptied before releasing, so any highlight task still pending sees its marker is
    // gone and skips it.
    List<Marker> markers =
        List.copyOf(selection.marks.values());
    selection.marks.clear();
    for (Marker marker : markers) {
      release(marker);
    }
  }

  /**
   * True only while not closed and this exact object is still mapped for its owner; a replaced or
   * removed Selection fails it.
   */
  private boolean current(Selection selection) {
    return !closed && selections.get(
        selection.ownerId) == selection;
  }

  /**
   * Whether this exact player object is still the online player for its UUID.
   */
  private boolean connected(Player player) {
    // A reconnect gives a new Player object, so a selection held by the old one fails this check.
    return plugin.getServer()
        .getPlayer(player.getUniqueId())
        == player
        && player.isOnline();
  }

  /**
   * Runs the action inline when not on Folia or when the current thread already owns the entity;
   * otherwise schedules it there with no delay.
   */
  private void onEntity(
      Entity entity, 
      Runnable action,
      Runnable retired) {
    if (!BukkitServerThread.isFolia()) {
      action.run();
      return;
    }
    ServerThread current = 
        BukkitServerThread.entity(plugin, entity);
    if (current.isServerThread()) {
      action.run();
    } else {
      try {
        if (plugin.getScheduler()
            .runOn(current,
                action,
                retired,
                0L)
            == TaskHandle.NONE) {
          // retired runs in place of the action when scheduling returns NONE or throws, so futures
          // still complete and records are still dropped.
          retired.run();
        }
      } catch (RuntimeException error) {
        retired.run();
        plugin.logger().warning(
            "Could not schedule companion entity work: "
                + error);
      }
    }
  }

  private void send(
      CommandSender sender,
      String message) {
    // Delivered on the thread that owns the sender, with the text substituted for {message} in the
    // TELEPORT_SELECTION template.
    BukkitServerThread.onOwner(plugin, plugin.getScheduler(),
        sender,
        () -> plugin.getMessageManager().send(
            sender,
            Messages.TELEPORT_SELECTION,
            "{message}",
            message));
  }

  @Override
  public void close() {
    // Set first so callbacks still in flight see current as false and stop.
    closed = true;
    timer.cancel();
    HandlerList.unregisterAll(this);
    // Clearing each selection releases its markers; glows still recorded afterwards are restored
    // below.
    for (Selection selection : List.copyOf(
        selections.values())) {
      clear(selection);
    }
    // Each remaining record is restored on its entity's thread; if that cannot be scheduled the
    // record is only dropped.
    glows.forEach((id, glow) -> onEntity(
        glow.entity(),
        () -> {
          if (glows.remove(id, glow)
              && glow.entity().isValid()) {
            glow.entity().setGlowing(
              glow.original());
          }
        },
        () -> glows.remove(id, glow)));
  }

  /**
   * Per-player state: the two UUID sets keep selection order, which is also teleport order, and
   * the two revisions mark which deferred clicks and destination checks are still valid.
   */
  private static final class Selection {
    final Player owner;
    final UUID ownerId;
    final Location start;
    final Set<UUID> pets =
        new LinkedHashSet<>();
    final Set<UUID> entities =
        new LinkedHashSet<>();
    /**
     * A concurrent map because highlight and applySelectedMobs read it from entity threads.
     */
    final Map<UUID, Marker> marks =
        new ConcurrentHashMap<>();
    boolean petMode;
    boolean entityMode;
    boolean awaitingArrival;
    boolean checkingDestination;
    long modeRevision;
    long moveRevision;

    Selection(Player owner) {
      this.owner = owner;
      ownerId = owner.getUniqueId();
      start = owner.getLocation().clone();
    }
  }

  /**
   * Ties one selected UUID to the entity object that was clicked, so later checks can tell a
   * replaced entity apart.
   */
  private static final class Marker {
    final Selection selection;
    final Entity entity;
    final UUID id;
    /**
     * Volatile because applySelectedMobs reads it on the mob's thread while select and
     * updateMarker write it on the owner's thread.
     */
    volatile boolean entitySelected;

    Marker(Selection selection,
           Entity entity) {
      this.selection = selection;
      this.entity = entity;
      id = entity.getUniqueId();
    }
  }

  /**
   * One real entity's original visibility and the selection markers currently
   * keeping its temporary highlight alive.
   */
  private record Glow(Entity entity,
                      boolean original,
                      Set<Marker> markers) {
  }
}
