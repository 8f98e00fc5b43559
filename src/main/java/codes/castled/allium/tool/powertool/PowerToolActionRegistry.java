/*
 * Maps normalized action type names to handlers and implements the built-in ones: commands, chat
 * and action-bar text, sounds, particles, potion effects, tree felling, mob disarming, area kills
 * and block replacement. Callers look up a handler with get and pass it a PowerToolContext and a
 * PowerToolAction, and each handler returns whether it did anything. Tree felling is the only
 * action that keeps state. It scans the tree once, records one ActiveFellJob per player, and
 * breaks logs in batches from a repeating or self-rescheduling task; activeFellJobs and
 * breakingFor are shared by the starter, the steps and disable. Action params arrive as loose
 * objects and go through the clamping helpers at the bottom, so malformed or out-of-range values
 * fall back or are pinned to fixed bounds.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.ItemService;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.disarmer.DisarmDropRule;
import codes.castled.allium.tool.disarmer.DisarmTargetPolicy;
import codes.castled.allium.tool.disarmer.PickupSuppression;
import codes.castled.allium.tool.felltree.BukkitBlockView;
import codes.castled.allium.tool.felltree.LazyAxeFellEvent;
import codes.castled.allium.tool.felltree.TreeFamily;
import codes.castled.allium.tool.felltree.TreeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/** Dispatches normalized powertool actions through safety policies. */
public final class PowerToolActionRegistry {
  /**
   * Slots emptied by disarm, in this order. Each non-empty slot takes one random float for its
   * drop roll, so this order fixes which draw belongs to which slot.
   */
  private static final EquipmentSlot[] DISARM_SLOTS = {
    EquipmentSlot.HAND,
    EquipmentSlot.OFF_HAND,
    EquipmentSlot.HEAD,
    EquipmentSlot.CHEST,
    EquipmentSlot.LEGS,
    EquipmentSlot.FEET
  };

  /**
   * Fallback for the excluded-mobs param. A configured list replaces this set rather than adding
   * to it, because stringSetParam returns the fallback only when it parsed nothing usable.
   */
  private static final Set<String> DEFAULT_EXCLUDED_DISARM_MOBS =
      Set.of("ender_dragon", "wither", "elder_guardian", "warden");

  // Resolved defensively: the lookup may fail on some API levels, leaving null.
  @Nullable
  private static Enchantment lookupUnbreaking() {
    try {
      return Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
    } catch (RuntimeException | LinkageError ignored) {
      return null;
    }
  }

  /**
   * Declared after lookupUnbreaking. When this is null, damageItemDirectly treats every tool as
   * having no Unbreaking level.
   */
  @Nullable private static final Enchantment UNBREAKING = lookupUnbreaking();

  /**
   * Keys are always stored through PowerToolAction.normalizeType, and get normalizes too, so
   * callers may pass a type id in any form that function accepts.
   */
  private final Map<String, PowerToolActionHandler> handlers = new ConcurrentHashMap<>();
  /**
   * May be null. Felltree then uses scheduler.repeatOnServer even on Folia and skips the
   * per-region ownership check while breaking.
   */
  @Nullable private final Plugin plugin;
  private final ItemService items;
  private final ProtectionService protection;
  private final TaskScheduler scheduler;
  private final Supplier<PowerToolSettings> settings;
  private final Consumer<String> diagnostics;
  private final LongSupplier clock;
  private final RandomGenerator random;
  /**
   * Looks up a player by UUID on every step, so a job never holds a Player reference across ticks.
   * The constructors without this argument use Bukkit::getPlayer.
   */
  private final Function<UUID, Player> players;
  private final PickupSuppression pickupSuppression;
  private final BlockReplaceAction blockReplace;

  /**
   * Holds at most one felltree job per player. A new fell is refused while an entry exists, and
   * finishFellJob removes an entry only while it is still the same job object.
   */
  private final Map<UUID, ActiveFellJob> activeFellJobs = new ConcurrentHashMap<>();
  /**
   * Holds a player's UUID only while a fell step's player.breakBlock call is running.
   */
  private final Set<UUID> breakingFor = ConcurrentHashMap.newKeySet();

  public PowerToolActionRegistry(
      ItemService items,
      ProtectionService protection,
      TaskScheduler scheduler,
      Supplier<PowerToolSettings> settings,
      Consumer<String> diagnostics,
      LongSupplier clock,
      RandomGenerator random) {
    // Delegates with no plugin and with Bukkit::getPlayer as the player lookup.
    this(
        null,
        items,
        protection,
        scheduler,
        settings,
        diagnostics,
        clock,
        random,
        Bukkit::getPlayer);
  }

  public PowerToolActionRegistry(
      @Nullable Plugin plugin,
      ItemService items,
      ProtectionService protection,
      TaskScheduler scheduler,
      Supplier<PowerToolSettings> settings,
      Consumer<String> diagnostics,
      LongSupplier clock,
      RandomGenerator random) {
    this(plugin, items, protection, scheduler, settings, diagnostics, clock, random, Bukkit::getPlayer);
  }

  public PowerToolActionRegistry(
      ItemService items,
      ProtectionService protection,
      TaskScheduler scheduler,
      Supplier<PowerToolSettings> settings,
      Consumer<String> diagnostics,
      LongSupplier clock,
      RandomGenerator random,
      Function<UUID, Player> players) {
    this(null, items, protection, scheduler, settings, diagnostics, clock, random, players);
  }

  public PowerToolActionRegistry(
      @Nullable Plugin plugin,
      ItemService items,
      ProtectionService protection,
      TaskScheduler scheduler,
      Supplier<PowerToolSettings> settings,
      Consumer<String> diagnostics,
      LongSupplier clock,
      RandomGenerator random,
      Function<UUID, Player> players) {
    this.plugin = plugin;
    this.items = Objects.requireNonNull(items, "items");
    this.protection = Objects.requireNonNull(protection, "protection");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.random = Objects.requireNonNull(random, "random");
    this.players = Objects.requireNonNull(players, "players");
    // Built from the same clock, so suppression windows are measured on the time source this
    // registry was given.
    this.pickupSuppression = new PickupSuppression(clock);
    this.blockReplace = new BlockReplaceAction(plugin, protection, random);
    // Runs last so the default handlers capture a fully initialised this. A later call to register
    // may replace any of them under the same name.
    registerDefaults();
  }

  public PickupSuppression pickupSuppression() {
    return pickupSuppression;
  }

  /** True while a felltree step is breaking a block for this player. */
  public boolean isBreakingFor(UUID uuid) {
    return breakingFor.contains(uuid);
  }

  public void disable() {
    // Iterates over a copy, so cancelling does not race with steps that remove their own entries
    // from the concurrent map.
    for (ActiveFellJob job : new ArrayList<>(activeFellJobs.values())) {
      job.cancel();
    }
    // Cleared after cancelling. A Folia step that is still queued then finds its entry gone and
    // returns without breaking anything.
    activeFellJobs.clear();
    breakingFor.clear();
    blockReplace.clearAll();
  }

  public void cleanupPlayer(UUID uuid) {
    // Only block-replace state is cleared per player here. Fell jobs end on their own once
    // stepFellJob no longer finds the player online.
    blockReplace.cleanupPlayer(uuid);
  }

  public void register(String typeId, PowerToolActionHandler handler) {
    Objects.requireNonNull(typeId, "typeId");
    Objects.requireNonNull(handler, "handler");
    // Overwrites any existing handler for the name, unlike registerAddon.
    handlers.put(PowerToolAction.normalizeType(typeId), handler);
  }

  public Runnable registerAddon(String typeId, PowerToolActionHandler handler) {
    String normalized = PowerToolAction.normalizeType(typeId);
    // putIfAbsent makes the duplicate check and the insert one atomic step, so two addons racing
    // for one name cannot both succeed.
    if (handlers.putIfAbsent(normalized, handler) != null) {
      throw new IllegalArgumentException("Powertool action already registered: " + normalized);
    }
    // The two-argument remove deletes the entry only while it still maps to this handler, so the
    // returned Runnable cannot remove a replacement registered later.
    return () -> handlers.remove(normalized, handler);
  }

  @Nullable
  public PowerToolActionHandler get(String typeId) {
    return handlers.get(PowerToolAction.normalizeType(typeId));
  }

  public Set<String> actionIds() {
    // A read-only live view over the concurrent key set rather than a snapshot, so it reflects
    // later registrations and removals.
    return Collections.unmodifiableSet(handlers.keySet());
  }

  private void registerDefaults() {
    // command and console share one handler; action.isConsoleExecution decides which sender runs
    // the command.
    register("command", this::executeCommand);
    register("console", this::executeCommand);
    register("message", this::executeMessage);
    register("actionbar", this::executeActionBar);
    register("sound", this::executeSound);
    register("particle", this::executeParticle);
    register("potion", this::executePotion);
    register("tree_fell", this::executeTreeFell);
    register("disarm", this::executeDisarm);
    register("obliterate", this::executeObliterate);
    register("block_replace", blockReplace);
  }

  private boolean executeCommand(PowerToolContext ctx, PowerToolAction action) {
    String raw = action.value();
    if (raw == null || raw.isBlank()) return false;
    // The placeholder check runs on the raw template before substitution, so only the placeholder
    // names in the template are judged, not the values filled in.
    String unknown = PowerToolSecurity.firstUnknownPlaceholder(raw);
    if (unknown != null) {
      diagnostics.accept(
          "PowerTool '" + ctx.toolId() + "' command has disallowed placeholder {" + unknown + "}");
      return false;
    }
    String command =
        PowerToolSecurity.cleanCommand(PowerToolSecurity.applyPlaceholders(raw, ctx.placeholders()));
    // A template that cleans down to an empty string is not run and counts as not executed.
    if (command.isEmpty()) return false;

    if (action.isConsoleExecution()) {
      PowerToolSettings config = this.settings.get();
      // A console command must pass the allowlist and, when blockSelectors is on, the selector
      // check. Settings are read fresh on each call, so a config reload applies from the next use.
      if (!PowerToolSecurity.isConsoleCommandAllowed(command, config.consoleAllowlist())) {
        diagnostics.accept(
            "PowerTool '"
                + ctx.toolId()
                + "' blocked console command not in powertools.console-allowlist: "
                + command);
        return false;
      }
      if (config.blockSelectors() && PowerToolSecurity.containsSelectors(command)) {
        diagnostics.accept(
            "PowerTool '"
                + ctx.toolId()
                + "' blocked console command containing selector: "
                + command);
        return false;
      }
      // On Folia off the server thread, the console dispatch is queued and true is returned at
      // once, without the command's own result. Everywhere else the dispatch runs inline.
      if (BukkitServerThread.isFolia() && !scheduler.isServerThread()) {
        scheduler.runOnServer(
            () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
      } else {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
      }
      return true;
    }
    // A player command runs with the player's own permissions and reports performCommand's result.
    return ctx.player().performCommand(command);
  }

  private boolean executeMessage(PowerToolContext ctx, PowerToolAction action) {
    if (action.value() == null || action.value().isBlank()) return false;
    // Placeholders are substituted before TextFormatter.parse, so substituted values are parsed as
    // formatting too.
    String formatted = PowerToolSecurity.applyPlaceholders(action.value(), ctx.placeholders());
    TextSender.send(ctx.player(), TextFormatter.parse(formatted));
    return true;
  }

  private boolean executeActionBar(PowerToolContext ctx, PowerToolAction action) {
    if (action.value() == null || action.value().isBlank()) return false;
    String formatted = PowerToolSecurity.applyPlaceholders(action.value(), ctx.placeholders());
    TextSender.sendActionBar(ctx.player(), TextFormatter.parse(formatted));
    return true;
  }

  private boolean executeSound(PowerToolContext ctx, PowerToolAction action) {
    if (action.value() == null || action.value().isBlank()) return false;
    // Format: <sound> [volume] [pitch]
    String[] parts = action.value().trim().split("\\s+");
    // The sound key is passed to the world as a plain string. For example,
    // "entity.experience_orb.pickup 0.5" plays at volume 0.5 and pitch 1.0, and an unparseable
    // volume such as "loud" falls back to 1.0.
    String soundKey = parts[0];
    float volume = parts.length >= 2 ? parseFloat(parts[1], 1.0f) : 1.0f;
    float pitch = parts.length >= 3 ? parseFloat(parts[2], 1.0f) : 1.0f;
    // Plays at the target entity when the context has one, otherwise at the player.
    Location at =
        ctx.targetEntity() != null
            ? ctx.targetEntity().getLocation()
            : ctx.player().getLocation();
    World world = at.getWorld();
    if (world != null) {
      world.playSound(at, soundKey, volume, pitch);
    } else {
      return false;
    }
    return true;
  }

  private boolean executeParticle(PowerToolContext ctx, PowerToolAction action) {
    if (action.value() == null || action.value().isBlank()) return false;
    // Format: <particle> [count] [spread]
    String[] parts = action.value().trim().split("\\s+");
    Optional<Particle> particle = BukkitParticles.resolve(parts[0]);
    if (particle.isEmpty()) return false;
    // Count is clamped to 1..200 and spread to 0..5. For example, "flame 500 9" spawns 200
    // particles with spread 5.0, and "flame x" falls back to 10 particles with spread 0.35.
    int count = parts.length >= 2 ? Math.max(1, Math.min(200, parseInt(parts[1], 10))) : 10;
    double spread = parts.length >= 3 ? Math.max(0.0, Math.min(5.0, parseDouble(parts[2], 0.35))) : 0.35;
    // Raised 0.8 above a target's feet or 1.0 above the player's, so the particles appear at body
    // height rather than on the ground.
    Location at =
        ctx.targetEntity() != null
            ? ctx.targetEntity().getLocation().add(0, 0.8, 0)
            : ctx.player().getLocation().add(0, 1.0, 0);
    World world = at.getWorld();
    if (world != null) {
      world.spawnParticle(particle.get(), at, count, spread, spread, spread, 0.02);
    } else {
      return false;
    }
    return true;
  }

  private boolean executePotion(PowerToolContext ctx, PowerToolAction action) {
    if (action.value() == null || action.value().isBlank()) return false;
    // Format: <effect> [duration] [level] [target]
    String[] parts = action.value().trim().split("\\s+");
    // The effect name is lowercased and stripped of the minecraft: prefix before the alias lookup,
    // so "MINECRAFT:SLOW" resolves like "slow".
    PotionEffectType type = resolvePotionEffect(parts[0].toLowerCase(Locale.ROOT).replace("minecraft:", ""));
    if (type == null) return false;
    // The duration is parsed as milliseconds, with 5000 on missing or invalid input. It is then
    // converted to ticks and clamped to between 1 tick and Integer.MAX_VALUE, so the int cast
    // cannot overflow.
    int durationTicks = (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
        PowerToolDurations.millisToTicks(
            parts.length >= 2 ? parseDurationSafe(parts[1], 5000L) : 5000L)));
    // The level is 1-based and the amplifier 0-based. "3" gives amplifier 2, "0" is clamped to 0,
    // and an unparseable level falls back to 1, which gives amplifier 0.
    int amplifier = parts.length >= 3 ? Math.max(0, Math.min(255, parseInt(parts[2], 1) - 1)) : 0;
    boolean applyToTarget = parts.length >= 4 && "target".equalsIgnoreCase(parts[3]);
    // The effect goes to the target only when the fourth token is "target" and the target is a
    // LivingEntity; otherwise the player receives it.
    LivingEntity applyTo =
        applyToTarget && ctx.targetEntity() instanceof LivingEntity living
            ? living
            : ctx.player();
    applyTo.addPotionEffect(new PotionEffect(type, durationTicks, amplifier));
    return true;
  }

  @Nullable
  private static PotionEffectType resolvePotionEffect(String key) {
    // Maps short aliases to namespaced key names; any other key is used as given.
    String namespacedKey =
        switch (key) {
          case "regen" -> "regeneration";
          case "slow" -> "slowness";
          case "jump" -> "jump_boost";
          case "heal" -> "instant_health";
          case "harm" -> "instant_damage";
          default -> key;
        };
    try {
      PotionEffectType byKey = PotionEffectType.getByKey(NamespacedKey.minecraft(namespacedKey));
      if (byKey != null) return byKey;
    } catch (RuntimeException | LinkageError ignored) {
      // Fall back to legacy name lookup.
    }
    // The legacy lookup uses the pre-alias key uppercased, so "slow" is looked up as "SLOW", not
    // "SLOWNESS".
    return PotionEffectType.getByName(key.toUpperCase(Locale.ROOT));
  }

  // -------------------------------------------------------------------------
  // tree_fell: bounded felltree / lazy axe.
  // -------------------------------------------------------------------------

  private boolean executeTreeFell(PowerToolContext ctx, PowerToolAction action) {
    Block block = ctx.block();
    if (block == null) return false;
    Player player = ctx.player();
    // Refused while a step is breaking a block for this player or a job is already running. This
    // keeps a fell from starting inside another fell's block break and from stacking a second job.
    if (breakingFor.contains(player.getUniqueId())
        || activeFellJobs.containsKey(player.getUniqueId())) {
      return false;
    }
    Map<String, Object> params = action.params();
    // Each limit is clamped to fixed bounds; for example, max-blocks 5000 becomes 1024 and
    // blocks-per-tick 0 becomes 1.
    int maxBlocks = intParam(params, "max-blocks", 256, 1, 1024);
    int maxRadius = intParam(params, "max-radius", 8, 1, 32);
    int maxHeight = intParam(params, "max-height", 48, 1, 128);
    int minLeaves = intParam(params, "min-natural-leaves", 4, 0, 64);
    int blocksPerTick = intParam(params, "blocks-per-tick", 6, 1, 32);
    boolean stripped = boolParam(params, "stripped", true);
    boolean stopBeforeBreak = boolParam(params, "stop-before-break", true);
    // Any mode other than "direct" (ignoring case) breaks as the player. Direct mode breaks blocks
    // naturally and applies durability itself.
    boolean breakAsPlayer =
        !"direct".equalsIgnoreCase(stringParam(params, "mode", "break-as-player"));
    List<TreeFamily> families = parseTreeFamilies(params.get("families"));

    World world = block.getWorld();
    BukkitBlockView view = new BukkitBlockView(world);
    TreeScanner.Pos origin =
        new TreeScanner.Pos(block.getX(), block.getY(), block.getZ());
    TreeScanner.Pos scanStart = origin;

    // Mangrove roots: if a mangrove log lies within five blocks above (checked
    // first at each distance) or below, scan from that log instead.
    String rawId = block.getType().name().toLowerCase(Locale.ROOT);
    if (rawId.equals("mangrove_roots") || rawId.equals("muddy_mangrove_roots")) {
      // Example: with roots at y 60, a log at y 63 and no matching log at y 61, 62, 59 or 58, the
      // scan start moves to y 63. If nothing matches within five blocks, the scan starts at the
      // roots themselves.
      for (int d = 1; d <= 5; d++) {
        String above = view.material(scanStart.x(), scanStart.y() + d, scanStart.z());
        if ("mangrove_log".equals(above) || "stripped_mangrove_log".equals(above)) {
          scanStart = new TreeScanner.Pos(scanStart.x(), scanStart.y() + d, scanStart.z());
          break;
        }
        String below = view.material(scanStart.x(), scanStart.y() - d, scanStart.z());
        if ("mangrove_log".equals(below) || "stripped_mangrove_log".equals(below)) {
          scanStart = new TreeScanner.Pos(scanStart.x(), scanStart.y() - d, scanStart.z());
          break;
        }
      }
    }

    TreeScanner.Scan fellScan =
        TreeScanner.scan(
            view,
            scanStart,
            families,
            new TreeScanner.Limits(maxBlocks, maxRadius, maxHeight, minLeaves, stripped));
    // Any scan result other than FELL ends the action without breaking any blocks.
    if (fellScan.result() != TreeScanner.Result.FELL) {
      return false;
    }
    List<TreeScanner.Pos> ordered = new ArrayList<>(fellScan.logs());
    // A lifted scan start is broken first.
    if (!scanStart.equals(origin)) ordered.add(0, scanStart);
    // Covers a FELL scan that returned no logs when the start was not lifted.
    if (ordered.isEmpty()) return false;

    // Collects chunk keys for the origin and every log, and stepFellJob requires all of them to
    // stay loaded. Block coordinates become chunk coordinates by arithmetic shift, so x 17 is
    // chunk 1 and x -1 is chunk -1.
    Set<Long> loadedChunks = new HashSet<>();
    loadedChunks.add(chunkKey(origin.x() >> 4, origin.z() >> 4));
    for (TreeScanner.Pos pos : ordered) {
      loadedChunks.add(chunkKey(pos.x() >> 4, pos.z() >> 4));
    }

    // Listeners may cancel the fell before any job is started.
    LazyAxeFellEvent approval =
        new LazyAxeFellEvent(player, block, ctx.toolId(), ordered.size(), breakAsPlayer);
    try {
      Bukkit.getPluginManager().callEvent(approval);
    } catch (RuntimeException | LinkageError ignored) {
      // A failing third-party listener must not stop the action.
    }
    // A cancelled event means no job is recorded and the action reports failure.
    if (approval.isCancelled()) {
      return false;
    }

    // A one-element array lets the job record exist before its task does. The task handle is
    // written into it afterwards and read by ActiveFellJob.cancel.
    TaskHandle[] handleBox = new TaskHandle[1];
    ActiveFellJob job =
        new ActiveFellJob(
            player.getUniqueId(),
            world,
            ctx.instanceUuid(),
            ordered,
            loadedChunks,
            blocksPerTick,
            breakAsPlayer,
            stopBeforeBreak,
            handleBox);
    // Recorded before scheduling, so the first step and the Folia identity checks find the job.
    activeFellJobs.put(player.getUniqueId(), job);
    // Folia with a plugin uses a self-rescheduling one-shot task bound to the player. Otherwise a
    // single repeating task runs stepFellJob with a delay and period of 50, and stepFellJob
    // cancels it through finishFellJob.
    if (BukkitServerThread.isFolia() && plugin != null) {
      scheduleFoliaFellStep(player, job);
    } else {
      handleBox[0] = scheduler.repeatOnServer(() -> stepFellJob(job), 50L, 50L);
    }
    return true;
  }

  private void scheduleFoliaFellStep(Player player, ActiveFellJob job) {
    // Each run schedules the next only after a successful step, so at most one step for the job is
    // queued at a time.
    TaskHandle handle =
        BukkitServerThread.runFor(
            plugin,
            scheduler,
            player,
            () -> {
              // The identity check stops a queued step whose job has already finished or has been
              // replaced by a newer job for the same player.
              if (activeFellJobs.get(job.playerId()) != job) {
                return;
              }
              if (!stepFellJob(job) || activeFellJobs.get(job.playerId()) != job) {
                return;
              }
              // The player is looked up again because the next step is bound to whichever Player
              // instance is passed to runFor.
              Player current = players.apply(job.playerId());
              if (current == null || !current.isOnline() || current.isDead()) {
                finishFellJob(job);
                return;
              }
              scheduleFoliaFellStep(current, job);
            },
            () -> finishFellJob(job),
            50L);
    job.handleBox()[0] = handle;
    // TaskHandle.NONE means nothing was scheduled. The job is finished at once rather than left in
    // activeFellJobs with no task to end it.
    if (handle == TaskHandle.NONE) {
      finishFellJob(job);
    }
  }

  private boolean stepFellJob(ActiveFellJob job) {
    // Ends the job if the player is offline, dead or in a different world from the one the fell
    // began in.
    Player player = players.apply(job.playerId());
    if (player == null
        || !player.isOnline()
        || player.isDead()
        || !player.getWorld().equals(job.world())) {
      finishFellJob(job);
      return false;
    }
    // When the tool had an instance UUID, the job stops once the main hand holds a different or
    // untagged item, so swapping tools mid-fell ends it.
    if (job.instanceUuid() != null) {
      Optional<String> currentUuid = items.instanceUuid(player.getInventory().getItemInMainHand());
      if (currentUuid.isEmpty() || !currentUuid.get().equals(job.instanceUuid())) {
        finishFellJob(job);
        return false;
      }
    }
    // Never force-load chunks: an unloaded chunk ends the job.
    for (long key : job.chunks()) {
      // Decodes chunkKey: the high 32 bits hold chunk x, and the low 32 bits, cast back to int,
      // hold chunk z.
      if (!job.world().isChunkLoaded((int) (key >> 32), (int) key)) {
        finishFellJob(job);
        return false;
      }
    }

    int broken = 0;
    // Only blocks actually broken count toward blocksPerTick. Skipped positions are still removed,
    // so one step may use up more than blocksPerTick entries.
    while (broken < job.blocksPerTick() && !job.remainingLogs().isEmpty()) {
      ItemStack tool = player.getInventory().getItemInMainHand();
      // With stop-before-break on and outside creative, a damageable, breakable tool ends the job
      // when at most one durability point remains. For example, max durability 250 with damage 249
      // leaves 1, so nothing more is broken.
      if (job.stopBeforeBreak()
          && player.getGameMode() != GameMode.CREATIVE
          && tool != null
          && tool.getItemMeta() instanceof Damageable meta
          && !tool.getItemMeta().isUnbreakable()
          && tool.getType().getMaxDurability() > 0
          && tool.getType().getMaxDurability() - meta.getDamage() <= 1) {
        // Stop before the tool would use up its last durability point.
        finishFellJob(job);
        return false;
      }
      // Removing before the checks means a skipped position is never retried.
      TreeScanner.Pos pos = job.remainingLogs().remove(0);
      // Folia: skip blocks in regions not owned by the current thread.
      if (BukkitServerThread.isFolia()
          && plugin != null
          && !BukkitServerThread.region(plugin, job.world(), pos.x() >> 4, pos.z() >> 4)
              .isServerThread()) {
        continue;
      }
      Block target = job.world().getBlockAt(pos.x(), pos.y(), pos.z());
      // Positions that are already air, such as logs broken by hand in the meantime, are skipped.
      if (target.getType().isAir()) {
        continue;
      }
      // Protection is checked for each block.
      if (!protection
          .checkBlockBreak(player, target.getLocation(), "allium:powertool", null)
          .allowed()) {
        continue;
      }
      if (job.breakAsPlayer()) {
        // Set only around breakBlock and removed in finally, so isBreakingFor is true exactly
        // while this break runs, even if the break throws.
        breakingFor.add(player.getUniqueId());
        try {
          player.breakBlock(target);
        } finally {
          breakingFor.remove(player.getUniqueId());
        }
      } else {
        // Direct mode breaks with the held tool, for its drops, and then charges one durability
        // point through damageItemDirectly.
        target.breakNaturally(tool);
        damageItemDirectly(player, tool);
      }
      broken++;
    }
    // Returns false whenever the job has ended, which stops the Folia chain; true means logs
    // remain.
    if (job.remainingLogs().isEmpty()) {
      finishFellJob(job);
      return false;
    }
    return true;
  }

  private void finishFellJob(ActiveFellJob job) {
    // The two-argument remove leaves a newer job for the same player in place.
    activeFellJobs.remove(job.playerId(), job);
    job.cancel();
  }

  /** Direct-mode durability: one point of damage, honouring Unbreaking. */
  private void damageItemDirectly(Player player, @Nullable ItemStack tool) {
    if (player.getGameMode() == GameMode.CREATIVE
        || tool == null
        || tool.getType().getMaxDurability() <= 0) {
      return;
    }
    ItemMeta meta = tool.getItemMeta();
    if (!(meta instanceof Damageable damageable) || meta.isUnbreakable()) {
      return;
    }
    int unbreakingLevel = UNBREAKING == null ? 0 : tool.getEnchantmentLevel(UNBREAKING);
    // With Unbreaking level n, damage applies with chance 1 in n+1. At level 3 this draws
    // nextInt(4) and damages only on 0; with no Unbreaking, every call adds one point.
    if (unbreakingLevel > 0 && random.nextInt(unbreakingLevel + 1) != 0) {
      return;
    }
    damageable.setDamage(damageable.getDamage() + 1);
    // The changed meta is written back to the stack that was passed in.
    tool.setItemMeta(meta);
  }

  private static List<TreeFamily> parseTreeFamilies(@Nullable Object value) {
    // Entries are trimmed and lowercased, and unknown ids and non-strings are dropped. An empty
    // result falls back to the default families.
    if (value instanceof List<?> list && !list.isEmpty()) {
      List<TreeFamily> result = new ArrayList<>();
      for (Object entry : list) {
        if (entry instanceof String id) {
          TreeFamily.of(id.trim().toLowerCase(Locale.ROOT)).ifPresent(result::add);
        }
      }
      if (!result.isEmpty()) return result;
    }
    ArrayList<TreeFamily> defaults = new ArrayList<>();
    // Each default is added only if TreeFamily.of resolves its id.
    for (String id : List.of("overworld_logs", "mangrove", "cherry", "pale_oak")) {
      TreeFamily.of(id).ifPresent(defaults::add);
    }
    return defaults;
  }

  // -------------------------------------------------------------------------
  // disarm: server-side forced drops.
  // -------------------------------------------------------------------------

  private boolean executeDisarm(PowerToolContext ctx, PowerToolAction action) {
    Entity rawTarget = ctx.targetEntity();
    if (rawTarget == null) return false;
    Map<String, Object> params = action.params();
    // A radius of 0 turns the range check off. Otherwise the player must be in the same world and
    // within the radius, compared squared (6.0 gives 36.0).
    double maxDistance = doubleParam(params, "radius", 6.0, 0.0, 64.0);
    boolean excludeNpcs = boolParam(params, "exclude-npcs", true);
    Set<String> extraExcluded =
        stringSetParam(params, "excluded-mobs", DEFAULT_EXCLUDED_DISARM_MOBS);

    DisarmTargetPolicy policy = new DisarmTargetPolicy(extraExcluded, excludeNpcs);
    DisarmTargetPolicy.Verdict verdict =
        policy.evaluate(
            new DisarmTargetPolicy.TargetFacts(
                "minecraft:" + rawTarget.getType().name().toLowerCase(Locale.ROOT),
                rawTarget instanceof Player,
                rawTarget instanceof Mob,
                rawTarget.hasMetadata("NPC")));
    // The Mob cast below depends on ALLOWED being returned only for targets whose Mob fact was
    // true.
    if (verdict != DisarmTargetPolicy.Verdict.ALLOWED) return false;

    Mob target = (Mob) rawTarget;
    Player player = ctx.player();
    if (maxDistance > 0.0
        && (!player.getWorld().equals(target.getWorld())
            || player.getLocation().distanceSquared(target.getLocation())
                > maxDistance * maxDistance)) {
      return false;
    }
    // Protection is consulted only after the policy and distance checks pass.
    if (!protection.checkEntityInteraction(player, target, ctx.toolId(), ctx.causeEvent()).allowed()) {
      return false;
    }

    // Any drop-rule other than "always" selects SLOT_CHANCE.
    DisarmDropRule dropRule =
        "always".equalsIgnoreCase(stringParam(params, "drop-rule", "slot-chance"))
            ? DisarmDropRule.ALWAYS
            : DisarmDropRule.SLOT_CHANCE;
    long pickupBlockMillis =
        (long) intParam(params, "pickup-block-seconds", 120, 0, 3600) * 1000L;

    EntityEquipment equipment = target.getEquipment();
    int movedClasses = 0;
    // Drops spawn half a block above the target's feet.
    Location dropAt = target.getLocation().add(0, 0.5, 0);
    boolean villager = target instanceof Villager;

    if (equipment != null) {
      for (EquipmentSlot slot : DISARM_SLOTS) {
        ItemStack original = equipment.getItem(slot);
        if (original == null || original.getType().isAir()) continue;
        // The chance is read before the slot changes, then set to zero, so the emptied slot does
        // not keep that chance for anything the mob equips later.
        float chance = dropChance(equipment, slot);
        ItemStack copy = original.clone();
        equipment.setItem(slot, null);
        setDropChance(equipment, slot, 0.0f);
        // The slot counts as disarmed even when the roll fails; in that case the item is removed
        // without being dropped.
        movedClasses++;
        if (dropRule.drops(chance, villager, random.nextFloat())) {
          target.getWorld().dropItemNaturally(dropAt, copy);
        }
      }
    }

    // Enderman carried block: removed and, if it has an item form, dropped
    // regardless of drop-rule.
    if (target instanceof Enderman enderman) {
      // A carried block with no item form is removed but produces no drop.
      BlockData carried = enderman.getCarriedBlock();
      if (carried != null && !carried.getMaterial().isAir()) {
        Material material = carried.getMaterial();
        enderman.setCarriedBlock(null);
        movedClasses++;
        if (material.isItem()) {
          target.getWorld().dropItemNaturally(dropAt, new ItemStack(material));
        }
      }
    }

    // If nothing was removed, the action fails and no suppression or sound is applied.
    if (movedClasses == 0) return false;

    if (pickupBlockMillis > 0L) {
      // Applied only after something was removed, so untouched mobs keep normal pickup.
      pickupSuppression.block(target, pickupBlockMillis);
    }
    // A blank sound param turns the sound off.
    String sound = stringParam(params, "sound", "minecraft:item.shield.break");
    if (!sound.isBlank()) {
      target.getWorld().playSound(target.getLocation(), sound, 1.0f, 1.2f);
    }
    return true;
  }

  /**
   * Maps each disarm slot to its own drop-chance getter; any other slot reports 0.
   */
  private static float dropChance(EntityEquipment equipment, EquipmentSlot slot) {
    return switch (slot) {
      case HAND -> equipment.getItemInMainHandDropChance();
      case OFF_HAND -> equipment.getItemInOffHandDropChance();
      case HEAD -> equipment.getHelmetDropChance();
      case CHEST -> equipment.getChestplateDropChance();
      case LEGS -> equipment.getLeggingsDropChance();
      case FEET -> equipment.getBootsDropChance();
      default -> 0.0f;
    };
  }

  private static void setDropChance(EntityEquipment equipment, EquipmentSlot slot, float chance) {
    switch (slot) {
      case HAND -> equipment.setItemInMainHandDropChance(chance);
      case OFF_HAND -> equipment.setItemInOffHandDropChance(chance);
      case HEAD -> equipment.setHelmetDropChance(chance);
      case CHEST -> equipment.setChestplateDropChance(chance);
      case LEGS -> equipment.setLeggingsDropChance(chance);
      case FEET -> equipment.setBootsDropChance(chance);
      default -> {}
    }
  }

  // -------------------------------------------------------------------------
  // obliterate: kill nearby configured entity types around the player.
  // -------------------------------------------------------------------------

  private boolean executeObliterate(PowerToolContext ctx, PowerToolAction action) {
    Player player = ctx.player();
    Map<String, Object> params = action.params();
    // Radius is clamped to 1..128 and max-targets to 1..256.
    double radius = doubleParam(params, "radius", 64.0, 1.0, 128.0);
    int maxTargets = intParam(params, "max-targets", 64, 1, 256);
    boolean requireUnnamed = boolParam(params, "require-unnamed", true);
    boolean excludeNpcs = boolParam(params, "exclude-npcs", true);
    // Any kill value other than "silent" credits the player with the kill.
    boolean attributed = !"silent".equalsIgnoreCase(stringParam(params, "kill", "attributed"));
    Set<String> entityTypes = stringSetParam(params, "entity-types", Set.of("phantom"));

    Location playerLocation = player.getLocation();
    double radiusSquared = radius * radius;
    List<LivingEntity> targets = new ArrayList<>();
    // getNearbyEntities searches a box, and the squared-distance check below trims it to a sphere.
    for (Entity nearby : player.getNearbyEntities(radius, radius, radius)) {
      if (!(nearby instanceof LivingEntity living) || nearby instanceof Player) {
        continue; // Players are never targeted.
      }
      if (!living.isValid() || living.isDead()) {
        continue;
      }
      if (excludeNpcs && living.hasMetadata("NPC")) {
        continue;
      }
      if (requireUnnamed && living.getCustomName() != null && !living.getCustomName().isEmpty()) {
        continue;
      }
      String typeKey = living.getType().name().toLowerCase(Locale.ROOT);
      // Entity types are matched against lowercased enum names, and "*" accepts every type.
      if (!entityTypes.contains(typeKey) && !entityTypes.contains("*")) {
        continue;
      }
      if (living.getLocation().distanceSquared(playerLocation) > radiusSquared) {
        continue;
      }
      if (!protection.checkEntityInteraction(player, living, ctx.toolId(), ctx.causeEvent()).allowed()) {
        continue;
      }
      targets.add(living);
    }
    if (targets.isEmpty()) return false;
    // Sorted nearest first, so when more than max-targets qualify the closest are kept; for
    // example, 100 matches with max-targets 64 keeps the 64 nearest.
    targets.sort(Comparator.comparingDouble(l -> l.getLocation().distanceSquared(playerLocation)));
    if (targets.size() > maxTargets) {
      targets = targets.subList(0, maxTargets);
    }

    int affected = 0;
    for (LivingEntity target : targets) {
      // Checked again because killing an earlier target can remove or kill later ones.
      if (!target.isValid() || target.isDead()) continue;
      if (attributed) {
        // Deals the target's current health plus 1000 as damage credited to the player; silent
        // mode sets health to zero instead.
        target.damage(target.getHealth() + 1000.0, player);
      } else {
        target.setHealth(0.0);
      }
      // Counted only if the entity actually died, so a cancelled damage event does not count.
      if (target.isDead() || target.getHealth() <= 0.0) {
        affected++;
      }
    }
    return affected > 0;
  }

  // -------------------------------------------------------------------------
  // Per-player felltree job state.
  // -------------------------------------------------------------------------

  private record ActiveFellJob(
      UUID playerId,
      World world,
      @Nullable String instanceUuid,
      List<TreeScanner.Pos> remainingLogs,
      Set<Long> chunks,
      int blocksPerTick,
      boolean breakAsPlayer,
      boolean stopBeforeBreak,
      TaskHandle[] handleBox) {
    /**
     * May be called before a handle is stored; an empty slot is skipped.
     */
    void cancel() {
      if (handleBox[0] != null) {
        handleBox[0].cancel();
      }
    }
  }

  // -------------------------------------------------------------------------
  // Coercion helpers.
  // -------------------------------------------------------------------------

  private static long chunkKey(int chunkX, int chunkZ) {
    // Packs chunk x into the high 32 bits and chunk z into the low 32. Masking z keeps a negative
    // z from filling the high bits; for example, chunk (1, -1) gives 0x1FFFFFFFF, which decodes
    // back to 1 and -1.
    return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
  }

  private static int intParam(Map<String, Object> params, String key, int fallback, int min, int max) {
    Object value = params.get(key);
    // Numbers are truncated by intValue before clamping, so 3.9 becomes 3. A string that fails to
    // parse yields the fallback, and a missing value or any other type also yields the fallback.
    if (value instanceof Number number) return Math.max(min, Math.min(max, number.intValue()));
    if (value instanceof String s) return Math.max(min, Math.min(max, parseInt(s, fallback)));
    return fallback;
  }

  private static double doubleParam(
      Map<String, Object> params, String key, double fallback, double min, double max) {
    Object value = params.get(key);
    if (value instanceof Number number) return Math.max(min, Math.min(max, number.doubleValue()));
    if (value instanceof String s) return Math.max(min, Math.min(max, parseDouble(s, fallback)));
    return fallback;
  }

  private static boolean boolParam(Map<String, Object> params, String key, boolean fallback) {
    Object value = params.get(key);
    if (value instanceof Boolean b) return b;
    // A string other than "true", ignoring case, yields false, not the fallback; for example,
    // "yes" gives false.
    if (value instanceof String s) return Boolean.parseBoolean(s);
    return fallback;
  }

  private static String stringParam(Map<String, Object> params, String key, String fallback) {
    Object value = params.get(key);
    // Non-string values such as numbers fall back.
    return value instanceof String s ? s : fallback;
  }

  private static Set<String> stringSetParam(
      Map<String, Object> params, String key, Set<String> fallback) {
    Object value = params.get(key);
    // Entries are trimmed, lowercased and stripped of minecraft:. A list with no usable strings
    // falls back rather than yielding an empty set.
    if (value instanceof List<?> list && !list.isEmpty()) {
      Set<String> result = new HashSet<>();
      for (Object entry : list) {
        if (entry instanceof String s && !s.isBlank()) {
          result.add(s.trim().toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        }
      }
      if (!result.isEmpty()) return result;
    }
    // A single string is split on commas; for example, "Zombie, minecraft:skeleton" gives zombie
    // and skeleton.
    if (value instanceof String s && !s.isBlank()) {
      Set<String> result = new HashSet<>();
      for (String part : s.split(",")) {
        if (!part.isBlank()) {
          result.add(part.trim().toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        }
      }
      if (!result.isEmpty()) return result;
    }
    return fallback;
  }

  /**
   * Surrounding whitespace is trimmed, and malformed text yields the fallback.
   */
  private static int parseInt(String s, int fallback) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static float parseFloat(String s, float fallback) {
    try {
      return Float.parseFloat(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static double parseDouble(String s, double fallback) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Catches IllegalArgumentException, which also covers NumberFormatException, so any such parse
   * failure yields the fallback.
   */
  private static long parseDurationSafe(String s, long fallback) {
    try {
      return PowerToolDurations.parseMillis(s);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
