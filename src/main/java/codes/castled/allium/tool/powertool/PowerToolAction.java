/*
 * Holds one parsed powertool action as an immutable record whose canonical constructor cleans
 * every field before storing it. Type strings are folded onto canonical ids by normalizeType; an
 * unrecognised type is kept in its normalised form rather than rejected. Negative timings become
 * 0, a null scope becomes PLAYER, blank ids and permissions become null, and params become an
 * unmodifiable copy, so the has* helpers and describe can rely on these ranges. The nine-argument
 * constructor delegates with required set to false.
 */
package codes.castled.allium.tool.powertool;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A resolved powertool action.
 *
 * @param type one of the {@code TYPE_*} ids (unknown ids are kept as given)
 * @param value the raw value, or {@code null} where the type needs none
 * @param asConsole run command-likes as the console rather than the player
 * @param cooldownMillis wall-clock cooldown in ms, {@code 0} if unset
 * @param cooldownScope the scope of the cooldown, {@code PLAYER} if unset
 * @param cooldownId the shared cooldown clock this action draws on, if any
 * @param delayTicks ticks to wait before running, {@code 0} if unset
 * @param requirePermission a node the wielder must hold, or {@code null}
 * @param params the action's parameters
 * @param required whether the action is marked as required
 */
public record PowerToolAction(
    String type,
    @Nullable String value,
    boolean asConsole,
    long cooldownMillis,
    PowerToolCooldownScope cooldownScope,
    @Nullable String cooldownId,
    long delayTicks,
    @Nullable String requirePermission,
    Map<String, Object> params,
    boolean required) {

  public static final String TYPE_COMMAND = "command";
  public static final String TYPE_CONSOLE = "console";
  public static final String TYPE_MESSAGE = "message";
  public static final String TYPE_ACTIONBAR = "actionbar";
  public static final String TYPE_SOUND = "sound";
  public static final String TYPE_PARTICLE = "particle";
  public static final String TYPE_POTION = "potion";

  public static final String TYPE_TREE_FELL = "tree_fell";
  public static final String TYPE_DISARM = "disarm";
  public static final String TYPE_OBLITERATE = "obliterate";
  public static final String TYPE_GRANT = "grant";
  public static final String TYPE_RIDE = "ride";
  public static final String TYPE_MOUNT = "mount";
  public static final String TYPE_RELEASE = "release";
  public static final String TYPE_CLAIM_BAN = "claim_ban";
  public static final String TYPE_BLOCK_REPLACE = "block_replace";

  /**
   * Membership here does not restrict the type field; a custom type outside this set is still
   * stored.
   */
  public static final Set<String> BUILT_IN_TYPES = Set.of(
      TYPE_COMMAND, TYPE_CONSOLE, TYPE_MESSAGE, TYPE_ACTIONBAR, TYPE_SOUND, TYPE_PARTICLE,
      TYPE_POTION, TYPE_TREE_FELL, TYPE_DISARM, TYPE_OBLITERATE, TYPE_GRANT, TYPE_RIDE, TYPE_MOUNT,
      TYPE_RELEASE, TYPE_CLAIM_BAN, TYPE_BLOCK_REPLACE);

  public PowerToolAction(String type, @Nullable String value, boolean asConsole, long cooldownMillis,
      PowerToolCooldownScope cooldownScope, @Nullable String cooldownId, long delayTicks,
      @Nullable String requirePermission, Map<String, Object> params) {
    this(type, value, asConsole, cooldownMillis, cooldownScope, cooldownId, delayTicks,
        requirePermission, params, false);
  }

  /** Normalises aliases, clamps the timing fields and turns blank ids into null. */
  public PowerToolAction(String type, @Nullable String value, boolean asConsole, long cooldownMillis,
      PowerToolCooldownScope cooldownScope, @Nullable String cooldownId, long delayTicks,
      @Nullable String requirePermission, Map<String, Object> params, boolean required) {
    Objects.requireNonNull(type, "type");
    String normalizedType = normalizeType(type);
    // A console type forces the flag on, so the asConsole field agrees with the type.
    boolean console = asConsole || TYPE_CONSOLE.equals(normalizedType);
    // Negative values mean no cooldown: -500 becomes 0 and hasCooldown returns false; the same
    // rule applies to the delay below.
    long safeCooldown = Math.max(0L, cooldownMillis);
    PowerToolCooldownScope safeScope =
        cooldownScope == null ? PowerToolCooldownScope.PLAYER : cooldownScope;
    String safeClock = cooldownId == null || cooldownId.isBlank() ? null : cooldownId;
    long safeDelay = Math.max(0L, delayTicks);
    String safePerm = requirePermission == null || requirePermission.isBlank()
        ? null : requirePermission;
    Map<String, Object> safeParams = params == null || params.isEmpty()
        ? Map.of() : Map.copyOf(new LinkedHashMap<>(params));
    this.type = normalizedType;
    this.value = value;
    this.asConsole = console;
    this.cooldownMillis = safeCooldown;
    this.cooldownScope = safeScope;
    this.cooldownId = safeClock;
    this.delayTicks = safeDelay;
    this.requirePermission = safePerm;
    this.params = safeParams;
    this.required = required;
  }

  /** Lower-cased type with friendly aliases folded onto their canonical id. */
  public static String normalizeType(String raw) {
    // Trims, lower-cases and turns dashes into underscores before matching: " Action-Bar " becomes
    // "action_bar" and then actionbar, "allium:fell-tree" becomes tree_fell, and an unknown
    // "Foo-Bar" is returned as "foo_bar".
    String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    return switch (key) {
      case "cmd", "player", "p", "player_command" -> TYPE_COMMAND;
      case "c", "console_command", "server" -> TYPE_CONSOLE;
      case "msg", "chat" -> TYPE_MESSAGE;
      case "ab", "action_bar" -> TYPE_ACTIONBAR;
      case "playsound" -> TYPE_SOUND;
      case "particles" -> TYPE_PARTICLE;
      case "effect", "potioneffect" -> TYPE_POTION;

      case "fell_tree", "allium:fell_tree", "allium:tree_fell" -> TYPE_TREE_FELL;
      case "mob_disarm", "allium:disarm" -> TYPE_DISARM;
      case "obliterate_phantoms", "obliterate_entities", "area_kill", "allium:obliterate",
          "allium:obliterate_phantoms" -> TYPE_OBLITERATE;
      case "permission", "grant_permission", "allium:grant" -> TYPE_GRANT;
      case "carry", "pick_up", "pickup", "allium:ride" -> TYPE_RIDE;
      case "ride_target", "mount_target", "allium:mount" -> TYPE_MOUNT;
      case "unride", "uncarry", "unrestrain", "uncuff", "drop_riders", "allium:release" ->
          TYPE_RELEASE;
      case "claimban", "claim_ban_countdown", "allium:claim_ban" -> TYPE_CLAIM_BAN;
      case "replace", "replace_block", "blockreplace", "allium:block_replace",
          "allium:replace" -> TYPE_BLOCK_REPLACE;
      default -> key;
    };
  }

  /** @return whether this runs as the console, either by flag or because its type implies it */
  public boolean isConsoleExecution() {
    // Also checks the type, so it holds for a console-typed action even when the flag is false.
    return asConsole || TYPE_CONSOLE.equals(type);
  }

  public boolean hasCooldown() {
    return cooldownMillis > 0L;
  }

  public boolean hasDelay() {
    return delayTicks > 0L;
  }

  public boolean hasPermission() {
    return requirePermission != null && !requirePermission.isBlank();
  }

  /** One-line human description. */
  public String describe() {
    // Command and console types lead with "command" or "console" chosen by execution mode, so a
    // command type run as console reads "console: say hi"; other types print the type and add the
    // value only when it is not blank, such as "grant: a.b [required]".
    StringBuilder out = new StringBuilder();
    boolean commandLike = TYPE_COMMAND.equals(type) || TYPE_CONSOLE.equals(type);
    if (commandLike) {
      out.append(isConsoleExecution() ? "console" : "command").append(": ")
          .append(value == null ? "" : value);
    } else {
      out.append(type);
      if (value != null && !value.isBlank()) {
        out.append(": ").append(value);
      }
    }
    if (hasCooldown()) {
      out.append(" [cd=").append(PowerToolDurations.formatMillis(cooldownMillis));
      // The scope id is shown only when it differs from the PLAYER default.
      if (cooldownScope != PowerToolCooldownScope.PLAYER) {
        out.append('/').append(cooldownScope.id());
      }
      out.append(']');
    }
    if (hasDelay()) {
      out.append(" [delay=").append(PowerToolDurations.formatTicks(delayTicks)).append(']');
    }
    if (hasPermission()) {
      out.append(" [perm=").append(requirePermission).append(']');
    }
    if (required) {
      out.append(" [required]");
    }
    return out.toString();
  }
}
