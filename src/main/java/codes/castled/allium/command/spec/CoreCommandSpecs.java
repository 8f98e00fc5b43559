/*
 * Builds the immutable command metadata for Allium. Each CommandSpec bundles a command name,
 * namespace, category, aliases, description, two usage strings, permission strings, positional
 * argument specs with suggestion sources, child subcommand nodes and a map from outcomes to
 * message keys. Most commands are written out as constants. Repetitive families are produced by
 * private factory methods that derive usage text, permission names and aliases from the command
 * name, and take the description from DESCRIPTIONS or a fallback. These families are discipline,
 * chat, economy, travel, teleport, autorestart, xray and workstations. All of it is built during
 * static initialization in declaration order, so a constant, helper list or lookup table must be
 * declared above any initializer that reads it. The public *_SPECS lists group specs by category,
 * and four small alias functions turn an invoked label into the mode or state it implies.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static constants and private builder methods; the private constructor at the end
 * keeps it from being instantiated.
 */
public final class CoreCommandSpecs {
  /**
   * Description text keyed by command name, read only through describe by the generated command
   * families. It must stay declared first. Static fields initialize in textual order, and describe
   * reads this field from inside a method, so the compiler would not flag a later declaration;
   * DISCIPLINE_SPECS, CHAT_SPECS and the other generated lists would then find it still null at
   * runtime. Map.ofEntries rejects duplicate keys with IllegalArgumentException, so repeating a
   * name here makes class initialization fail.
   */
  private static final Map<String, String> DESCRIPTIONS = Map.ofEntries(
      Map.entry("tpa", "Ask to teleport to a player"),
      Map.entry("tpahere", "Ask a player to teleport to you"),
      Map.entry("tpaccept", "Accept a teleport request"),
      Map.entry("tpdeny", "Deny a teleport request"),
      Map.entry("tpacancel", "Cancel pending teleport requests or an active teleport"),
      Map.entry("tptoggle", "Allow or block teleport requests to you"),
      Map.entry("back", "Return to your previous location"),
      Map.entry("spawn", "Teleport to spawn"),
      Map.entry("setspawn", "Set the spawn point here"),
      Map.entry("world", "List accessible worlds or teleport to a world's spawn"),
      Map.entry("tp", "Teleport to a player or coordinates, or move a player"),
      Map.entry("tppos", "Teleport to coordinates"),
      Map.entry("tphere", "Teleport a player to you"),
      Map.entry("tpo", "Teleport to or move a player, bypassing /tptoggle"),
      Map.entry("tpohere", "Teleport a player to you, bypassing /tptoggle"),
      Map.entry("tpall", "Teleport all online players to your location, bypassing /tptoggle"),
      Map.entry("tpoffline", "Teleport to where an offline player logged out"),
      Map.entry("there", "Teleport to the block you are looking at, or send selected entities there"),
      Map.entry("top", "Teleport to the highest block above you"),
      Map.entry("bottom", "Teleport to the lowest block below you"),
      Map.entry("tppet", "Toggle selecting your own pets for /tp"),
      Map.entry("tpent", "Toggle selecting mobs and other entities for /tp"),

      Map.entry("sethome", "Set a home here"),
      Map.entry("home", "Teleport to one of your homes"),
      Map.entry("delhome", "Delete one of your homes"),
      Map.entry("renamehome", "Rename one of your homes"),
      Map.entry("homes", "List your homes"),
      Map.entry("setwarp", "Create or move a warp here"),
      Map.entry("warp", "Teleport to a warp, or send a player to a warp"),
      Map.entry("warpinfo", "Show a warp's location and permission"),
      Map.entry("delwarp", "Delete a warp"),
      Map.entry("warps", "List the warps you can use"),

      Map.entry("kick", "Kick a player with a reason"),
      Map.entry("ban", "Ban a player permanently"),
      Map.entry("tempban", "Ban a player for a set time"),
      Map.entry("unban", "Lift a player's ban"),
      Map.entry("banlist", "List active bans"),
      Map.entry("ipban", "Ban a player's IP address"),
      Map.entry("freeze", "Freeze or unfreeze a player in place"),
      Map.entry("setjail", "Create or move a jail here"),
      Map.entry("jail", "Send a player to a jail"),
      Map.entry("unjail", "Release a player from jail"),
      Map.entry("warn", "Warn a player and record it"),
      Map.entry("notes", "Read or add staff notes on a player"),

      Map.entry("balance", "Show your (or a player's) balance"),
      Map.entry("pay", "Pay money to a player"),
      Map.entry("paytoggle", "Allow or refuse incoming payments"),
      Map.entry("eco", "Give, take or set player balances"),
      Map.entry("baltop", "Show the richest accounts"),
      Map.entry("cheque", "Write a redeemable money cheque"),
      Map.entry("tax", "Inspect, impose, list or refund server taxes"),

      Map.entry("nick", "Set or clear your nickname (or another player's)"),
      Map.entry("channel", "Join, leave or write to a chat channel"),
      Map.entry("delmsg", "Delete a chat message for everyone"),
      Map.entry("action", "Describe what you are doing in chat"));

  /**
   * Returns the DESCRIPTIONS entry for the exact, case-sensitive name, or the caller's fallback
   * when there is none. For example, kick yields Kick a player with a reason. kickall has no
   * entry, so disciplineSpec's fallback comes back as Persisted, audited moderation: kickall. Each
   * builder passes its own category-specific fallback prefix joined with the name.
   */
  private static String describe(String name, String fallback) {
    return DESCRIPTIONS.getOrDefault(name, fallback);
  }

  /**
   * Argument order shared by every CommandSpec below: name, namespace, category, aliases,
   * description, usage, a second usage string, permission, others permission, arguments,
   * subcommand nodes, outcome message keys. For heal the single optional player argument is tagged
   * with allium.heal.others, and the same string filters its online-player suggestions. The second
   * usage turns [player] into <player>. The outcomes self and other map to the player.heal and
   * player.heal-other keys.
   */
  public static final CommandSpec HEAL = new CommandSpec("heal", "allium", "essentials", List.of(),
      "Heal yourself or another player", "/heal [player]", "/heal <player>", "allium.heal",
      "allium.heal.others",
      List.of(CommandArgSpec.optional("player", "allium.heal.others", SuggestionSpec.onlinePlayers("allium.heal.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.heal", "other", "player.heal-other")));

  /**
   * Same shape as HEAL with feed permissions; self maps to player.feed and other to
   * player.feed-other.
   */
  public static final CommandSpec FEED = new CommandSpec("feed", "allium", "essentials", List.of(),
      "Feed yourself or another player", "/feed [player]", "/feed <player>", "allium.feed",
      "allium.feed.others",
      List.of(CommandArgSpec.optional("player", "allium.feed.others", SuggestionSpec.onlinePlayers("allium.feed.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.feed", "other", "player.feed-other")));

  /**
   * The permission is allium.tfly while the others permission is allium.fly.others. Arguments are
   * positional: an optional player, then an optional action and an optional time. Action and time
   * are both tagged with allium.tfly.add and their literal suggestions are filtered by it too. The
   * usage strings show both the plain toggle form and the timed set/add/take/reset form. Only the
   * toggle outcome has a message key.
   */
  public static final CommandSpec FLY = new CommandSpec("fly", "allium", "essentials", List.of(),
      "Toggle flight mode", "/fly [player] | /fly <player> <set|add|take|reset> [time]",
      "/fly <player> | /fly <player> <set|add|take|reset> [time]", "allium.tfly", "allium.fly.others",
      List.of(
          CommandArgSpec.optional("player", "allium.fly.others", SuggestionSpec.onlinePlayers("allium.fly.others")),
          CommandArgSpec.optional("action", "allium.tfly.add", SuggestionSpec.literals(List.of("add", "take", "set", "reset"), "allium.tfly.add")),
          CommandArgSpec.optional("time", "allium.tfly.add", SuggestionSpec.literals(List.of("10m", "30m", "1h", "1d"), "allium.tfly.add"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("toggle", "player.fly-toggle")));

  /**
   * Reachable under three extra aliases. It takes allium.fly as its permission and has no others
   * permission. The state argument has no permission tag of its own, but its on/off/status
   * suggestions are filtered by allium.fly. The empty outcome map supplies no message keys.
   */
  public static final CommandSpec TOGGLE_SLOW_FALL = new CommandSpec("toggleslowfall", "allium", "essentials",
      List.of("tsf", "slowfalltoggle", "toggleslowfalling"), "Toggle slow falling on flight loss", "/toggleslowfall [on|off|status]",
      "/toggleslowfall [on|off|status]", "allium.fly", null,
      List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off", "status"), "allium.fly"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Adds godmode and tgm as aliases; like HEAL it has one optional player argument tagged with the
   * others permission. Its single toggle outcome maps to player.god-toggle.
   */
  public static final CommandSpec GOD = new CommandSpec("god", "allium", "essentials",
      List.of("godmode", "tgm"), "Toggle god mode", "/god [player]", "/god <player>", "allium.god",
      "allium.god.others",
      List.of(CommandArgSpec.optional("player", "allium.god.others", SuggestionSpec.onlinePlayers("allium.god.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("toggle", "player.god-toggle")));

  /**
   * Maps the label a gamemode command was invoked under to the mode it implies, or null when the
   * label implies none. Everything up to the last colon is dropped, so a namespaced label such as
   * allium:gmc becomes gmc. With no colon, lastIndexOf returns -1, the substring starts at 0 and
   * the whole label is kept. Lower-casing with Locale.ROOT keeps matching independent of the
   * server's default locale. Null input returns null straight away.
   */
  public static String gamemodeAlias(String input) {
    if (input == null) return null;
    String value = input.substring(input.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
    // Worked cases: GMC lowers to gmc and yields creative, and gmt yields toggle. gm and gamemode
    // are GAMEMODE aliases too, but they fall to default and yield null, so those labels imply no
    // mode by themselves.
    return switch (value) {
      case "gmt" -> "toggle";
      case "gmc", "creative", "creativemode" -> "creative";
      case "gma", "adventure", "adventuremode" -> "adventure";
      case "gms", "survival", "survivalmode" -> "survival";
      case "gmsp", "spectator", "spectatormode" -> "spectator";
      default -> null;
    };
  }

  /** Derives the speed kind from walk/fly speed command aliases. */
  public static String speedAlias(String input) {
    // Uses the same prefix stripping and Locale.ROOT lowering as gamemodeAlias. allium:FSPEED
    // becomes fspeed and yields fly. The base label speed yields null, and so does anything
    // besides the four walk/fly aliases registered on SPEED.
    if (input == null) return null;
    String value = input.substring(input.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
    return switch (value) {
      case "wspeed", "walkspeed" -> "walk";
      case "fspeed", "flyspeed" -> "fly";
      default -> null;
    };
  }

  /**
   * Turns the payon and payoff aliases of paytoggle into on or off, after the same colon stripping
   * and lowering. The base label paytoggle and null input both yield null.
   */
  public static String payToggleAlias(String input) {
    if (input == null) return null;
    String value = input.substring(input.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
    return switch (value) {
      case "payon" -> "on";
      case "payoff" -> "off";
      default -> null;
    };
  }

  /**
   * Same scheme for payconfirmtoggle: payconfirmon gives on and payconfirmoff gives off. The
   * payconfirm alias and the base name give null because only these two labels are matched.
   */
  public static String payConfirmAlias(String input) {
    if (input == null) return null;
    String value = input.substring(input.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
    return switch (value) {
      case "payconfirmon" -> "on";
      case "payconfirmoff" -> "off";
      default -> null;
    };
  }

  /**
   * Every label gamemodeAlias recognises is registered here as an alias, plus gm. The mode
   * argument is required, carries no permission tag and takes suggestions from
   * SuggestionSpec.gamemodes(). The player argument is tagged with allium.gamemode.others. The
   * outcomes self and other map to separate gamemode message keys.
   */
  public static final CommandSpec GAMEMODE = new CommandSpec("gamemode", "allium", "essentials", List.of(
      "gm", "gmc", "gma", "gms", "gmsp", "gmt", "creative", "survival", "spectator", "adventure",
      "creativemode", "survivalmode", "spectatormode", "adventuremode"), "Change your gamemode",
      "/gamemode <mode> [player]", "/gamemode <mode> <player>", "allium.gamemode", "allium.gamemode.others",
      List.of(
          CommandArgSpec.required("mode", null, SuggestionSpec.gamemodes()),
          CommandArgSpec.optional("player", "allium.gamemode.others", SuggestionSpec.onlinePlayers("allium.gamemode.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("self", "player.gamemode-self", "other", "player.gamemode-other")));

  /**
   * Both arguments are required and untagged. Player suggestions come from online players with no
   * permission filter, and item has no suggestions. The optional amount, key:value pairs and flags
   * appear only in the usage text. The outcome map covers delivery, dropping, partial and degraded
   * delivery, refusals, offline targets, policy denial, pending and received states, each keyed to
   * an item.give message. Map.ofEntries is used because Map.of accepts at most ten pairs and this
   * map has seventeen.
   */
  public static final CommandSpec GIVE = new CommandSpec(
      "give",
      "allium",
      "items",
      List.of(),
      "Give items (M1 item-library harness)",
      "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]",
      "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]",
      "allium.give",
      null,
      List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.required("item", null, SuggestionSpec.none())),
      List.of(),
      CommandMessageKeys.ofOutcomes(Map.ofEntries(
          Map.entry("delivered", "item.give.delivered"),
          Map.entry("dropped", "item.give.dropped"),
          Map.entry("partial", "item.give.partial"),
          Map.entry("degraded", "item.give.degraded"),
          Map.entry("refused-unresolved", "item.give.refused-unresolved"),
          Map.entry("refused", "item.give.refused"),
          Map.entry("offline", "item.give.offline"),
          Map.entry("cancelled", "item.give.cancelled"),
          Map.entry("failed", "item.give.failed"),
          Map.entry("invalid", "item.give.invalid"),
          Map.entry("no-target", "item.give.no-target"),
          Map.entry("unresolved", "item.give.unresolved"),
          Map.entry("privileged", "item.give.privileged"),
          Map.entry("policy-denied", "item.give.policy-denied"),
          Map.entry("pending", "item.give.pending"),
          Map.entry("warning", "item.give.warning"),
          Map.entry("received", "item.give.received"))));

  /**
   * Registered as i with alias item and takes only the item argument; per its description it gives
   * to the sender. It reuses GIVE.messageKeys(), so both commands report outcomes through the same
   * item.give keys. GIVE must stay declared above, since reading a static field by simple name
   * before its declaration is a compile-time error.
   */
  public static final CommandSpec ITEM = new CommandSpec(
      "i",
      "allium",
      "items",
      List.of("item"),
      "Give items to yourself",
      "/i <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]",
      "/give <player> <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]",
      "allium.give",
      null,
      List.of(CommandArgSpec.required("item", null, SuggestionSpec.none())),
      List.of(),
      GIVE.messageKeys());
  /**
   * Groups the two item commands, give first.
   */
  public static final List<CommandSpec> ITEM_SPECS = List.of(GIVE, ITEM);

  /**
   * Root administration command with no permission of its own; each subcommand node carries its
   * own. CommandNodeSpec takes name, aliases, permission, usage, arguments and child nodes, so
   * nesting builds a tree. In allium, addon, download, the download node also answers to install
   * and requires an addon argument with no suggestions. The modguard node has no permission while
   * its reload and alerts children do. Top-level outcome keys cover only reload success, reload
   * failure and version.
   */
  public static final CommandSpec ALLIUM = new CommandSpec("allium", "allium", "core",
      List.of("core"), "Allium administration",
      "/allium <reload|version|addon|sethomes|import <lang|vouchers|legacy|essentials>|escalate|adopt-window [<duration>|off]|hide|creativemanager|modguard>",
      "/allium <reload|version|addon|sethomes|import <lang|vouchers|legacy|essentials>|escalate|adopt-window [<duration>|off]|hide|creativemanager|modguard>",
      null, null,
      List.of(), List.of(
      new CommandNodeSpec("addon", List.of("addons"), "allium.addon",
          "/allium addon <list|download|enable|disable> [addon]", List.of(), List.of(
          new CommandNodeSpec("list", List.of(), "allium.addon", "/allium addon list",
              List.of(), List.of()),
          new CommandNodeSpec("download", List.of("install"), "allium.addon",
              "/allium addon download <addon>",
              List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()),
          new CommandNodeSpec("enable", List.of(), "allium.addon",
              "/allium addon enable <addon>",
              List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()),
          new CommandNodeSpec("disable", List.of(), "allium.addon",
              "/allium addon disable <addon>",
              List.of(CommandArgSpec.required("addon", "allium.addon", SuggestionSpec.none())), List.of()))),
      new CommandNodeSpec("hide", List.of(), "allium.hide.admin",
          "/allium hide <status|reload|enabled|group|creategroup|removegroup|resolve|fix|unfix>", List.of(), List.of()),
      new CommandNodeSpec("modguard", List.of(), null,
          "/allium modguard <reload|alerts [on|off]>", List.of(), List.of(
          new CommandNodeSpec("reload", List.of(), "allium.reload", "/allium modguard reload",
              List.of(), List.of()),
          new CommandNodeSpec("alerts", List.of(), "modguard.notify",
              "/allium modguard alerts [on|off]",
              List.of(CommandArgSpec.optional("state", "modguard.notify", SuggestionSpec.literals(List.of("on", "off"), null))),
              List.of()))),
      new CommandNodeSpec("creativemanager", List.of(), "allium.gamemode.creative.manage",
          "/allium creativemanager [gui|active|player <player> [action]|group <group> [action]]",
          List.of(), List.of()),
      new CommandNodeSpec("sethomes", List.of(), "allium.sethomes",
          "/allium sethomes <player> [number|+N|-N|-1]", List.of(
          CommandArgSpec.required("player", "allium.sethomes", SuggestionSpec.knownPlayers("allium.sethomes")),
          CommandArgSpec.optional("limit", "allium.sethomes",
              SuggestionSpec.literals(List.of("-1", "+1", "+5", "3", "5", "10"), "allium.sethomes"))), List.of()),
      new CommandNodeSpec("reload", List.of(), "allium.reload", "/allium reload", List.of(), List.of()),
      new CommandNodeSpec("version", List.of(), null, "/allium version", List.of(), List.of()),
      new CommandNodeSpec("import", List.of(), "allium.import",
          "/allium import <tidy [apply]|config [apply]|lang [apply]|vouchers [apply]"
              + "|legacy [apply <run>]|essentials [apply <run>]>", List.of(), List.of(
          new CommandNodeSpec("tidy", List.of(), "allium.import", "/allium import tidy [apply]",
              List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))),
              List.of()),
          new CommandNodeSpec("config", List.of(), "allium.import", "/allium import config [apply]",
              List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))),
              List.of()),
          new CommandNodeSpec("lang", List.of(), "allium.import", "/allium import lang [apply]",
              List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))),
              List.of()),
          new CommandNodeSpec("vouchers", List.of(), "allium.import",
              "/allium import vouchers [apply]",
              List.of(CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null))),
              List.of()),
          new CommandNodeSpec("legacy", List.of(), "allium.import",
              "/allium import legacy [apply <run>]", List.of(
              CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null)),
              CommandArgSpec.optional("run", "allium.import", SuggestionSpec.none())), List.of()),
          new CommandNodeSpec("essentials", List.of(), "allium.import",
              "/allium import essentials [apply <run>]", List.of(
              CommandArgSpec.optional("mode", "allium.import", SuggestionSpec.literals(List.of("apply"), null)),
              CommandArgSpec.optional("run", "allium.import", SuggestionSpec.none())), List.of()))),
      new CommandNodeSpec("escalate", List.of(), "allium.escalate",
          "/allium escalate <staffmember> <target> <reason>", List.of(), List.of()),
      new CommandNodeSpec("adopt-window", List.of(), "allium.adoptwindow",
          "/allium adopt-window [<duration>|off]",
          List.of(CommandArgSpec.optional("duration", "allium.adoptwindow",
              SuggestionSpec.literals(List.of("10m", "off"), null))), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of(
          "reloaded", "core.reload-success",
          "reload-failed", "core.reload-failed",
          "version", "core.version")));

  /**
   * Declares no argument specs, so the page, command and plugin forms shown in its usage get no
   * suggestions from this spec.
   */
  public static final CommandSpec HELP = new CommandSpec("help", "allium", "core", List.of(),
      "Browse commands available to you", "/help [page|command|plugin] [page]", "/help [page|command|plugin] [page]",
      "allium.help", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Single-form command with alias claimrank, no arguments and an empty outcome map.
   */
  public static final CommandSpec REDEEM = new CommandSpec("redeem", "allium", "core",
      List.of("claimrank"), "Claim configured rank rewards", "/redeem", "/redeem", "allium.redeem", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The /ar root has no permission, and its children come from restartNode. restartNode names each
   * permission allium.autorestart. plus its second argument, so the time node, which also answers
   * to status, needs allium.autorestart.time. The now node goes through the overload taking an
   * argument list, which attaches optional time and mode arguments and the alias delay. The vote
   * node is written out directly. Its permission is allium.autorestart.vote.yes, not the
   * allium.autorestart.vote that restartNode would produce, and it takes a choice argument.
   */
  public static final CommandSpec AUTORESTART = new CommandSpec("autorestart", "allium", "core",
      List.of("ar"), "Schedule or manage server restarts", "/ar <help|time|now|stop|reload|vote>",
      "/ar <help|time|now|stop|reload|vote>", null, null, List.of(), List.of(
      restartNode("help", "help"),
      restartNode("time", "time", "status"),
      restartNode("now", "now", List.of(
          CommandArgSpec.optional("time", null, SuggestionSpec.literals(List.of("30s", "5m", "--dry-run"), null)),
          CommandArgSpec.optional("mode", null, SuggestionSpec.literals(List.of("--dry-run"), null))), "delay"),
      restartNode("stop", "stop"),
      restartNode("reload", "reload"),
      new CommandNodeSpec("vote", List.of(), "allium.autorestart.vote.yes", "/ar vote [start|yes|no]",
          List.of(CommandArgSpec.optional("choice", null, SuggestionSpec.literals(List.of("start", "yes", "no"), null))), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Overload for argument-less nodes, delegating with an empty list. A call with only two strings,
   * such as restartNode("stop", "stop"), can bind only here, because the other overload requires a
   * List as its third parameter. It yields no aliases, permission allium.autorestart.stop and
   * usage /ar stop.
   */
  private static CommandNodeSpec restartNode(String name, String permissionName, String... aliases) {
    return restartNode(name, permissionName, List.of(), aliases);
  }

  /**
   * Builds one /ar child. The varargs aliases become an immutable List.of, which throws on a null
   * alias. The permission is allium.autorestart. followed by permissionName. The usage is only /ar
   * plus the name, so argument hints such as now's time are not part of it. Nodes built here never
   * get children of their own.
   */
  private static CommandNodeSpec restartNode(
      String name, String permissionName, List<CommandArgSpec> args, String... aliases) {
    return new CommandNodeSpec(name, List.of(aliases), "allium.autorestart." + permissionName,
        "/ar " + name, args, List.of());
  }

  /**
   * Standalone form of /ar vote, with the same allium.autorestart.vote.yes permission and the same
   * start/yes/no choice suggestions.
   */
  public static final CommandSpec VOTERESTART = new CommandSpec("voterestart", "allium", "core",
      List.of(), "Vote for a server restart", "/voterestart [yes|no|start]", "/voterestart [yes|no|start]",
      "allium.autorestart.vote.yes", null,
      List.of(CommandArgSpec.optional("choice", null, SuggestionSpec.literals(List.of("start", "yes", "no"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Lists settings under toggles or settings; it takes no arguments and shares allium.toggles with
   * TOGGLE.
   */
  public static final CommandSpec TOGGLES = new CommandSpec("toggles", "allium", "core",
      List.of("settings"), "View your player settings", "/toggles", "/toggles", "allium.toggles", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Declares no argument specs although its usage names the tpa, msg and pay settings and an
   * on/off state, so nothing is suggested for them from this spec.
   */
  public static final CommandSpec TOGGLE = new CommandSpec("toggle", "allium", "core",
      List.of(), "Change a player setting", "/toggle <tpa|msg|pay> [on|off]", "/toggle <tpa|msg|pay> [on|off]",
      "allium.toggles", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  /**
   * Collects the seven core commands, all declared above as a simple-name reference requires.
   */
  public static final List<CommandSpec> CORE_SPECS = List.of(ALLIUM, HELP, REDEEM, AUTORESTART, VOTERESTART,
      TOGGLE, TOGGLES);

  /**
   * Registers six short aliases such as w, m and t. Both the player and the message are required;
   * only the player is suggested, from online players.
   */
  public static final CommandSpec MSG = new CommandSpec("msg", "allium", "messaging", List.of(
      "tell", "w", "whisper", "m", "t", "pm"), "Send a private message", "/msg <player> <message>",
      "/msg <player> <message>", "allium.msg", null, List.of(
      CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
      CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Single-form toggle with alias replytoggle and no arguments.
   */
  public static final CommandSpec REPLY_TOGGLE = new CommandSpec("rtoggle", "allium", "messaging",
      List.of("replytoggle"),
      "Choose whether reply uses your last sender or last recipient", "/rtoggle", "/rtoggle",
      "allium.rtoggle", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Sits in the chat category, yet it is grouped in PARITY_UTILITY_SPECS rather than in
   * CHAT_SPECS; its nickname argument has no suggestions.
   */
  public static final CommandSpec REALNAME = new CommandSpec("realname", "allium", "chat",
      List.of(), "Find a visible online player's account name from their nickname",
      "/realname <nickname>", "/realname <nickname>", "allium.realname", null,
      List.of(CommandArgSpec.required("nickname", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to r; the message is required and unsuggested.
   */
  public static final CommandSpec REPLY = new CommandSpec("reply", "allium", "messaging", List.of("r"),
      "Reply to your last private message", "/reply <message>", "/reply <message>", "allium.reply", null,
      List.of(CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The player argument is optional, matching the description's bare form that lists who is
   * ignored.
   */
  public static final CommandSpec IGNORE = new CommandSpec("ignore", "allium", "messaging", List.of(),
      "Ignore a player's private messages, or list who you ignore", "/ignore [player]", "/ignore [player]",
      "allium.ignore", null,
      List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three removal-style aliases; the required player is suggested from online players only.
   */
  public static final CommandSpec UNIGNORE = new CommandSpec("unignore", "allium", "messaging",
      List.of("delignore", "remignore", "rmignore"), "Stop ignoring a player", "/unignore <player>",
      "/unignore <player>", "allium.ignore", null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Arguments run state then player, matching the usage. Only player is tagged with
   * allium.msgtoggle.others, and the second usage makes it required.
   */
  public static final CommandSpec MSGTOGGLE = new CommandSpec("msgtoggle", "allium", "messaging",
      List.of(), "Turn receiving private messages on or off", "/msgtoggle [on|off] [player]",
      "/msgtoggle [on|off] <player>", "allium.msgtoggle", "allium.msgtoggle.others",
      List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
          CommandArgSpec.optional("player", "allium.msgtoggle.others", SuggestionSpec.onlinePlayers("allium.msgtoggle.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Its usage names it mfx. It declares no top-level arguments; volume, toggle and reset are child
   * nodes with no permissions of their own. The volume node's required argument suggests 0 to 1 in
   * quarter steps.
   */
  public static final CommandSpec MESSAGESOUNDS = new CommandSpec("messagesounds", "allium", "messaging",
      List.of("msounds", "mfx"), "Your private-message sound volume", "/mfx [volume <0-1>|toggle|reset]",
      "/mfx [volume <0-1>|toggle|reset]", "allium.messagesounds", null, List.of(), List.of(
          new CommandNodeSpec("volume", List.of(), null, "/mfx volume <0-1>",
              List.of(CommandArgSpec.required("volume", null, SuggestionSpec.literals(List.of("0", "0.25", "0.5", "0.75", "1"), null))), List.of()),
          new CommandNodeSpec("toggle", List.of(), null, "/mfx toggle", List.of(), List.of()),
          new CommandNodeSpec("reset", List.of(), null, "/mfx reset", List.of(), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional state suggests on and off, and the outcomes on and off map to their
   * messaging.socialspy keys.
   */
  public static final CommandSpec SOCIALSPY = new CommandSpec("socialspy", "allium", "messaging",
      List.of(), "Observe delivered private messages between other players",
      "/socialspy [on|off]", "/socialspy [on|off]", "allium.socialspy", null,
      List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of(
          "on", "messaging.socialspy.on", "off", "messaging.socialspy.off")));

  /**
   * Groups the private-messaging commands; REALNAME is not among them.
   */
  public static final List<CommandSpec> MESSAGING_SPECS = List.of(MSG, REPLY, REPLY_TOGGLE, IGNORE, UNIGNORE,
      MSGTOGGLE, MESSAGESOUNDS, SOCIALSPY);

  /**
   * The second usage narrows to the send form. read, claim, delete and clear share allium.mail,
   * while send and gift each have their own permission. Recipients for send and gift are suggested
   * from known players rather than only online ones. claim's ids come from mailIds(true) and
   * delete's from mailIds(false), and that flag is the only difference between the two.
   */
  public static final CommandSpec MAIL = new CommandSpec("mail", "allium", "mail", List.of("memo"),
      "Send and read mail, and gifts of items", "/mail <read|send|gift|claim|delete|clear>",
      "/mail send <player> <message>", "allium.mail", null, List.of(), List.of(
      new CommandNodeSpec("read", List.of(), "allium.mail", "/mail read", List.of(), List.of()),
      new CommandNodeSpec("send", List.of(), "allium.mail.send", "/mail send <player> <message>",
          List.of(CommandArgSpec.required("player", "allium.mail.send", SuggestionSpec.knownPlayers("allium.mail.send")),
              CommandArgSpec.required("message", "allium.mail.send", SuggestionSpec.none())), List.of()),
      new CommandNodeSpec("gift", List.of(), "allium.mail.gift", "/mail gift <player> [amount] [note]",
          List.of(CommandArgSpec.required("player", "allium.mail.gift", SuggestionSpec.knownPlayers("allium.mail.gift")),
              CommandArgSpec.optional("amount", "allium.mail.gift",
                  SuggestionSpec.literals(List.of("1", "8", "16", "32", "64"), null)),
              CommandArgSpec.optional("note", "allium.mail.gift", SuggestionSpec.none())), List.of()),
      new CommandNodeSpec("claim", List.of(), "allium.mail", "/mail claim <id|all>",
          List.of(CommandArgSpec.required("id", "allium.mail", SuggestionSpec.mailIds(true))), List.of()),
      new CommandNodeSpec("delete", List.of(), "allium.mail", "/mail delete <id>",
          List.of(CommandArgSpec.required("id", "allium.mail", SuggestionSpec.mailIds(false))), List.of()),
      new CommandNodeSpec("clear", List.of(), "allium.mail", "/mail clear", List.of(), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));
  /**
   * Wraps the single mail command in its group list.
   */
  public static final List<CommandSpec> MAIL_SPECS = List.of(MAIL);

  /**
   * Both arguments are optional, so the bare command matches the listing form in its description.
   * Kit names are suggested with kitNames(false), as for SHOWKIT, while DELKIT and KITRESET use
   * kitNames(true).
   */
  public static final CommandSpec KIT = new CommandSpec("kit", "allium", "kits", List.of(),
      "Claim a kit or list available kits", "/kit [name] [player]", "/kit <name> <player>", "allium.kit",
      "allium.kit.others", List.of(
      CommandArgSpec.optional("name", null, SuggestionSpec.kitNames(false)),
      CommandArgSpec.optional("player", "allium.kit.others", SuggestionSpec.onlinePlayers("allium.kit.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Listing-only command with its own allium.kits permission and no arguments.
   */
  public static final CommandSpec KITS = new CommandSpec("kits", "allium", "kits", List.of(),
      "List available kits", "/kits", "/kits", "allium.kits", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Four aliases. A required name with no suggestions, an optional cooldown suggested as 0, 60,
   * 300, 3600 or 86400, and an optional once literal, in that order.
   */
  public static final CommandSpec CREATEKIT = new CommandSpec("createkit", "allium", "kits",
      List.of("ck", "kc", "createk", "kitcreate"), "Create a kit from your inventory",
      "/createkit <name> [cooldown] [once]", "/createkit <name> [cooldown] [once]", "allium.createkit",
      null, List.of(
      CommandArgSpec.required("name", null, SuggestionSpec.none()),
      CommandArgSpec.optional("cooldown", null, SuggestionSpec.literals(List.of("0", "60", "300", "3600", "86400"), null)),
      CommandArgSpec.optional("once", null, SuggestionSpec.literals(List.of("once"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three removal-style aliases; the name is suggested through kitNames(true).
   */
  public static final CommandSpec DELKIT = new CommandSpec("delkit", "allium", "kits",
      List.of("deletekit", "remkit", "rmkit"), "Delete a kit definition", "/delkit <name>",
      "/delkit <name>", "allium.delkit", null,
      List.of(CommandArgSpec.required("name", null, SuggestionSpec.kitNames(true))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three preview aliases; the kit is suggested through kitNames(false), as in KIT.
   */
  public static final CommandSpec SHOWKIT = new CommandSpec("showkit", "allium", "kits",
      List.of("kitpreview", "preview", "kitshow"), "Preview the items in a kit", "/showkit <kit>",
      "/showkit <kit>", "allium.showkit", null,
      List.of(CommandArgSpec.required("kit", null, SuggestionSpec.kitNames(false))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The kit uses kitNames(true). The optional player is suggested from known players and tagged
   * with allium.kitreset.others, which is also the spec-level others permission.
   */
  public static final CommandSpec KITRESET = new CommandSpec("kitreset", "allium", "kits",
      List.of("kitr", "resetkit"), "Clear a player's cooldown for a kit", "/kitreset <kit> [player]",
      "/kitreset <kit> <player>", "allium.kitreset", "allium.kitreset.others", List.of(
      CommandArgSpec.required("kit", null, SuggestionSpec.kitNames(true)),
      CommandArgSpec.optional("player", "allium.kitreset.others", SuggestionSpec.knownPlayers("allium.kitreset.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  /**
   * Groups the six kit commands.
   */
  public static final List<CommandSpec> KIT_SPECS = List.of(KIT, KITS, CREATEKIT, DELKIT, SHOWKIT, KITRESET);

  /**
   * Answers to v. Arguments are state then player, and only player is tagged with
   * allium.vanish.others.
   */
  public static final CommandSpec VANISH = new CommandSpec("vanish", "allium", "moderation",
      List.of("v"), "Toggle vanish mode for yourself or another player", "/vanish [on|off] [player]",
      "/vanish [on|off] <player>", "allium.vanish", "allium.vanish.others",
      List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
          CommandArgSpec.optional("player", "allium.vanish.others", SuggestionSpec.onlinePlayers("allium.vanish.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The player is required and suggested from online players. Duration suggestions run from 5m to
   * 7d, and the reason has no suggestions.
   */
  public static final CommandSpec MUTE = new CommandSpec("mute", "allium", "moderation",
      List.of("silence"), "Mute or toggle mute on a player with an optional duration and reason",
      "/mute <player> [duration] [reason]", "/mute <player> [duration] [reason]", "allium.mute", null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.optional("duration", null, SuggestionSpec.literals(List.of("5m", "15m", "1h", "1d", "7d"), null)),
          CommandArgSpec.optional("reason", null, SuggestionSpec.none())),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Same player argument as MUTE plus an optional unsuggested reason, under a separate
   * allium.unmute permission.
   */
  public static final CommandSpec UNMUTE = new CommandSpec("unmute", "allium", "moderation", List.of(),
      "Unmute a muted player", "/unmute <player> [reason]", "/unmute <player> [reason]", "allium.unmute",
      null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.optional("reason", null, SuggestionSpec.none())),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Lists mutes under alias mutelist and reuses MUTE's allium.mute permission.
   */
  public static final CommandSpec MUTES = new CommandSpec("mutes", "allium", "moderation",
      List.of("mutelist"), "List currently active mutes", "/mutes", "/mutes", "allium.mute", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Maps each name through disciplineSpec, so the specs follow this order; Stream.toList returns
   * an unmodifiable list. A new name needs a usage case in disciplineSpec, or its default throws
   * IllegalArgumentException and class initialization fails. This field must stay above
   * MODERATION_SPECS, which streams it by simple name.
   */
  public static final List<CommandSpec> DISCIPLINE_SPECS =
      java.util.stream.Stream.of("kick", "kickall", "ban", "tempban", "unban", "banlist", "ipban",
              "tempbanip", "unbanip", "freeze", "setjail", "deljail", "jails", "jailedplayers",
              "jail", "unjail", "togglejail", "warn", "notes", "unnote")
          .map(CoreCommandSpecs::disciplineSpec).toList();

  /**
   * Derives one moderation command from its name through three independent switches for usage,
   * arguments and aliases. The permission is always allium. plus the name, and the one usage
   * string fills both usage slots. There is no others permission, no subcommands and no outcome
   * keys. Example: tempbanip gets usage /tempbanip <player|ip> <duration> [reason], required
   * playerOrIp and duration arguments, no aliases and permission allium.tempbanip. Having no
   * DESCRIPTIONS entry, it gets the fallback description.
   */
  private static CommandSpec disciplineSpec(String name) {
    String usage = switch (name) {
      // kick, ban, ipban and warn share one template, so /warn <player> [reason] is built the same
      // way as /kick <player> [reason].
      case "kick", "ban", "ipban", "warn" -> "/" + name + " <player> [reason]";
      case "kickall" -> "/kickall [reason]";
      case "tempban" -> "/tempban <player> <duration> [reason]";
      case "tempbanip" -> "/tempbanip <player|ip> <duration> [reason]";
      case "unbanip" -> "/unbanip <player|ip>";
      case "unban", "unjail" -> "/" + name + " <player>";
      // Commands with no arguments keep a bare /name usage; their argument list below is empty
      // too.
      case "banlist", "jails", "jailedplayers" -> "/" + name;
      case "freeze" -> "/freeze <player> [on|off] [reason]";
      case "setjail" -> "/setjail <name>";
      case "deljail" -> "/deljail <jail>";
      case "jail" -> "/jail <player> <jail> [reason]";
      case "togglejail" -> "/togglejail <player> [jail] [time]";
      case "notes" -> "/notes <player> [list|add <note>|remove <id>]";
      case "unnote" -> "/unnote <id> | /unnote <player> <id>";
      // Any name without a usage case stops here, before arguments or aliases are chosen.
      default -> throw new IllegalArgumentException(name);
    };
    // Only leading positional arguments get specs here; trailing reasons and note text shown in
    // the usage strings have none.
    List<CommandArgSpec> args = switch (name) {
      case "kick", "ban", "ipban" -> List.of(CommandArgSpec.required(
          "player", null, SuggestionSpec.knownPlayers(null)));
      case "kickall", "banlist", "jails", "jailedplayers" -> List.of();
      // tempban and tempbanip share one shape. Only the first argument's name differs, playerOrIp
      // for tempbanip, and both suggest known players and the same five durations.
      case "tempban", "tempbanip" -> List.of(
          CommandArgSpec.required(name.equals("tempbanip") ? "playerOrIp" : "player", null,
              SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.required("duration", null, SuggestionSpec.literals(
              List.of("5m", "15m", "1h", "1d", "7d"), null)));
      // unbanip keeps the argument name player and known-player suggestions, though its usage also
      // accepts an IP.
      case "unban", "unbanip" -> List.of(CommandArgSpec.required(
          "player", null, SuggestionSpec.knownPlayers(null)));
      case "freeze" -> List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)));
      case "setjail" -> List.of(CommandArgSpec.required("name", null, SuggestionSpec.none()));
      // Jail names are suggested from SuggestionSource.JAIL_NAMES with no literals and no
      // permission filter; jail and togglejail build the same spec inline.
      case "deljail" -> List.of(CommandArgSpec.required(
          "jail", null, new SuggestionSpec(SuggestionSource.JAIL_NAMES, List.of(), null)));
      case "jail" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.required("jail", null, new SuggestionSpec(
              SuggestionSource.JAIL_NAMES, List.of(), null)));
      case "unjail" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)));
      // togglejail's optional time suggests 5m to 1d and leaves out the 7d offered for tempban.
      case "togglejail" -> List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("jail", null, new SuggestionSpec(
              SuggestionSource.JAIL_NAMES, List.of(), null)),
          CommandArgSpec.optional("time", null, SuggestionSpec.literals(List.of("5m", "15m", "1h", "1d"), null)));
      // warn's optional second position suggests the literals history and list.
      case "warn" -> List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("history", null, SuggestionSpec.literals(List.of("history", "list"), null)));
      case "notes" -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("action", null, SuggestionSpec.literals(List.of("list", "add", "remove"), null)));
      // The first argument of unnote may be an id or a player, and its known-player suggestions
      // cover only the player form.
      case "unnote" -> List.of(CommandArgSpec.required("idOrPlayer", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("id", null, SuggestionSpec.none()));
      // Reached only by a name that has a usage case but no case here; it falls back to a single
      // required player.
      default -> List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)));
    };
    // Only six names get aliases, such as pardon for unban and both remjail and rmjail for
    // deljail; all others get an empty list.
    List<String> aliases = switch (name) {
      case "unban" -> List.of("pardon");
      case "ipban" -> List.of("banip");
      case "unbanip" -> List.of("pardonip");
      case "setjail" -> List.of("createjail");
      case "deljail" -> List.of("remjail", "rmjail");
      case "togglejail" -> List.of("tjail");
      default -> List.of();
    };
    // The usage fills both usage slots, and the fallback prefix marks descriptions for names
    // missing from DESCRIPTIONS.
    return new CommandSpec(name, "allium", "moderation", aliases,
        describe(name, "Persisted, audited moderation: " + name), usage, usage,
        "allium." + name, null, args, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  }

  /**
   * Target suggestions come from knownOrOnlinePlayers with no leading permission, followed by
   * allium.invsee.offline and allium.moderation.bypass. ENDERCHEST uses the same shape with its
   * others permission in front.
   */
  public static final CommandSpec INVSEE = new CommandSpec("invsee", "allium", "moderation",
      List.of(), "Inspect (and optionally edit) another player's inventory", "/invsee <player>",
      "/invsee <player>", "allium.invsee", null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownOrOnlinePlayers(
          null, "allium.invsee.offline", "allium.moderation.bypass"))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to echest and ec. The optional player is tagged with allium.enderchest.others and
   * suggested through knownOrOnlinePlayers, with the offline and bypass strings after the others
   * permission.
   */
  public static final CommandSpec ENDERCHEST = new CommandSpec("enderchest", "allium", "moderation",
      List.of("echest", "ec"), "Open your own or inspect another player's ender chest",
      "/enderchest [player]", "/enderchest <player>", "allium.enderchest", "allium.enderchest.others",
      List.of(CommandArgSpec.optional("player", "allium.enderchest.others",
          SuggestionSpec.knownOrOnlinePlayers(
              "allium.enderchest.others", "allium.enderchest.offline", "allium.moderation.bypass"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Opt-in toggle under cmdspy and cspy; the optional state suggests on and off.
   */
  public static final CommandSpec COMMANDSPY = new CommandSpec("commandspy", "allium", "moderation",
      List.of("cmdspy", "cspy"), "Opt in or out of seeing other players' commands",
      "/commandspy [on|off]", "/commandspy [on|off]", "allium.commandspy", null,
      List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional player is untagged and suggested from online players; the spec has no others
   * permission.
   */
  public static final CommandSpec SPY = new CommandSpec("spy", "allium", "moderation", List.of(),
      "Inspect and toggle message, local chat, and command spying for a player",
      "/spy [player]", "/spy [player]", "allium.spy", null,
      List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required target is suggested from online players; no others permission is set.
   */
  public static final CommandSpec SPECTATE = new CommandSpec("spectate", "allium", "moderation",
      List.of(), "Spectate a player using the configured spectate commands",
      "/spectate <player>", "/spectate <player>", "allium.spectate", null,
      List.of(CommandArgSpec.required(
          "player", null, SuggestionSpec.onlinePlayers(null))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Declares no argument specs, so the player-plus-text form and the plain message form are told
   * apart only by whatever parses the input.
   */
  public static final CommandSpec REPORT = new CommandSpec("report", "allium", "moderation",
      List.of(), "Report a player, or anything else, to staff",
      "/report <player> <what happened> | /report <message>",
      "/report <player> <what happened> | /report <message>", "allium.report", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Standalone escalate; its permission, allium.escalate, is the same one the escalate node under
   * /allium uses.
   */
  public static final CommandSpec ESCALATE = new CommandSpec("escalate", "allium", "moderation",
      List.of(), "Hand an issue up to senior staff",
      "/escalate <target> <reason>", "/escalate <target> <reason>", "allium.escalate", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to helpme and declares no argument specs for its message.
   */
  public static final CommandSpec HELPOP = new CommandSpec("helpop", "allium", "moderation",
      List.of("helpme"), "Send a help request to online staff",
      "/helpop <message>", "/helpop <message>", "allium.helpop", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * No top-level permission; each child gets allium.xray. plus its name from xrayNode. The second
   * usage leaves alerts out. Only alerts and stats declare arguments; the other nodes carry their
   * hints in the usage text alone.
   */
  public static final CommandSpec XRAY = new CommandSpec("xray", "allium", "xray", List.of(),
      "Inspect ore discoveries and mining activity", "/xray <alerts|blocks|log|stats|top|reload>",
      "/xray <blocks|log|stats|top|reload>", null, null, List.of(), List.of(
      xrayNode("alerts", "[on|off]", List.of(
          CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)))),
      xrayNode("blocks", "[ore]", List.of()),
      xrayNode("log", "[block|player <player>] [ore] [page]", List.of()),
      xrayNode("stats", "[player]", List.of(
          CommandArgSpec.optional("player", null, SuggestionSpec.knownPlayers(null)))),
      xrayNode("top", "[mined|found] [ore] [page]", List.of()),
      xrayNode("reload", "", List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Joins the usage from the name and a hint, adding a space only for a non-empty hint.
   * xrayNode("reload", "", ...) yields /xray reload with no trailing space and permission
   * allium.xray.reload. stats yields /xray stats [player]. Nodes built here take no aliases and no
   * children.
   */
  private static CommandNodeSpec xrayNode(
      String name, String usageArgs, List<CommandArgSpec> args) {
    String usage = "/xray " + name + (usageArgs.isEmpty() ? "" : " " + usageArgs);
    return new CommandNodeSpec(name, List.of(), "allium.xray." + name, usage, args, List.of());
  }

  /**
   * The hand-written moderation specs come first, followed by every generated discipline spec in
   * DISCIPLINE_SPECS order, collected into an unmodifiable list.
   */
  public static final List<CommandSpec> MODERATION_SPECS = java.util.stream.Stream.concat(
      java.util.stream.Stream.of(VANISH, MUTE, UNMUTE, MUTES, INVSEE, ENDERCHEST, COMMANDSPY,
          SPY, SPECTATE, REPORT, ESCALATE, HELPOP),
      DISCIPLINE_SPECS.stream()).toList();

  /**
   * Generates the four chat commands inline. Only channel reaches the default alias branch, so it
   * alone gets the shortcut aliases such as g, global, l, local and staffchat.
   */
  public static final List<CommandSpec> CHAT_SPECS =
      java.util.stream.Stream.of("nick", "channel", "delmsg", "action").map(name -> {
        List<String> aliases = switch (name) {
          case "nick" -> List.of("nickname");
          case "delmsg" -> List.of("deletemsg");
          case "action" -> List.of("me", "describe");
          default -> List.of("g", "global", "shout", "l", "local", "a", "ac", "amsg", "staffchat");
        };
        // action is the only one whose usage shows an argument. The others use the bare /name, and
        // the constructor call repeats the same ternary for the second usage slot.
        String usage = name.equals("action") ? "/action <message>" : "/" + name;
        // Permissions: delmsg gets null, action gets allium.me, and nick and channel get allium.
        // plus their name. Each command declares one optional catch-all argument with a null
        // suggestion spec: message for action, arguments otherwise. All four names have
        // DESCRIPTIONS entries, so the Allium chat fallback is not used for them.
        return new CommandSpec(name, "allium", "chat", aliases,
            describe(name, "Allium chat: " + name), usage, name.equals("action") ? "/action <message>" : "/" + name,
            switch (name) { case "delmsg" -> null; case "action" -> "allium.me"; default -> "allium." + name; },
            null,
            List.of(CommandArgSpec.optional(name.equals("action") ? "message" : "arguments", null, null)),
            List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
      }).toList();

  /**
   * The optional player has no permission tag, but its online-player suggestions are filtered by
   * allium.clearchat.others.
   */
  public static final CommandSpec CLEAR_CHAT = new CommandSpec("clearchat", "allium", "chat",
      List.of(), "Clear the chat window for everyone or one player", "/clearchat [player]",
      "/clearchat [player]", "allium.clearchat", "allium.clearchat.others",
      List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers("allium.clearchat.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to nickgui. It takes allium.nick.others as its others permission, and the optional
   * player uses the same string as tag and suggestion filter.
   */
  public static final CommandSpec EDITNICK = new CommandSpec("editnick", "allium", "chat",
      List.of("nickgui"), "Open the nickname customization GUI",
      "/editnick [player]", "/editnick [player]", "allium.editnick", "allium.nick.others",
      List.of(CommandArgSpec.optional("player", "allium.nick.others", SuggestionSpec.onlinePlayers(
          "allium.nick.others"))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Shared money suggestions with k and M suffix forms. It must stay above ECONOMY_SPECS: pay
   * names it directly, which needs an earlier declaration to compile. ecoNode also reads it
   * through a method call during that initializer, where a later declaration would still be null.
   */
  private static final List<String> MONEY_AMOUNTS =
      List.of("1", "10", "100", "1k", "100k", "1M");

  /**
   * Percent suggestions shared by the tax impose and refund nodes; it must precede ECONOMY_SPECS
   * for the same reason as MONEY_AMOUNTS.
   */
  private static final List<String> TAX_PERCENTS =
      List.of("5", "10", "25", "50", "100");

  /**
   * Fills in the fixed parts of an economy command: category economy, permission allium. plus the
   * name, the same usage in both slots and an empty outcome map. The description comes from
   * DESCRIPTIONS with Allium economy: plus the name as fallback. payconfirmtoggle has no entry, so
   * its description is Allium economy: payconfirmtoggle.
   */
  private static CommandSpec economySpec(
      String name, List<String> aliases, String usage, String othersPermission,
      List<CommandArgSpec> arguments, List<CommandNodeSpec> subcommands) {
    return new CommandSpec(name, "allium", "economy", aliases,
        describe(name, "Allium economy: " + name), usage, usage, "allium." + name, othersPermission,
        arguments, subcommands, CommandMessageKeys.ofOutcomes(Map.of()));
  }

  /**
   * Builds one /eco child with a required player and, when withAmount is true, a required amount
   * suggested from MONEY_AMOUNTS. ecoNode("give", true) yields usage /eco give <player> <amount>,
   * and ecoNode("open", false) yields /eco open <player>. Every node built here shares permission
   * allium.eco, unlike the reservations and resolve nodes, which are written out with
   * allium.eco.admin.
   */
  private static CommandNodeSpec ecoNode(String name, boolean withAmount) {
    ArrayList<CommandArgSpec> args = new ArrayList<>();
    args.add(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)));
    // The amount is appended after the player, so positional order matches the usage string built
    // below.
    if (withAmount) args.add(CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null)));
    return new CommandNodeSpec(name, List.of(), "allium.eco",
        "/eco " + name + " <player>" + (withAmount ? " <amount>" : ""), args, List.of());
  }

  /**
   * balance sets no spec-level others permission; its optional player is tagged with
   * allium.balance.others instead. paytoggle, payconfirmtoggle and cheque fill the others slot.
   * pay suggests recipients through knownOrOnlinePlayers with allium.pay.offline. The aliases
   * payon, payoff, payconfirmon and payconfirmoff are the labels that payToggleAlias and
   * payConfirmAlias turn into states. The resolve node takes four required arguments: kind,
   * workflow, decision and reason.
   */
  public static final List<CommandSpec> ECONOMY_SPECS = List.of(
      economySpec("balance", List.of("bal"), "/balance [player]", null,
          List.of(CommandArgSpec.optional("player", "allium.balance.others", SuggestionSpec.knownPlayers("allium.balance.others"))), List.of()),
      economySpec("pay", List.of(), "/pay <player> <amount>", null,
          List.of(
              CommandArgSpec.required("player", null, SuggestionSpec.knownOrOnlinePlayers(null, "allium.pay.offline")),
              CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null))), List.of()),
      economySpec("paytoggle", List.of("payon", "payoff"), "/paytoggle [on|off] [player]",
          "allium.paytoggle.others",
          List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
              CommandArgSpec.optional("player", "allium.paytoggle.others", SuggestionSpec.knownPlayers("allium.paytoggle.others"))), List.of()),
      economySpec("payconfirmtoggle", List.of("payconfirm", "payconfirmon", "payconfirmoff"),
          "/payconfirmtoggle [on|off] [player]", "allium.payconfirmtoggle.others",
          List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
              CommandArgSpec.optional("player", "allium.payconfirmtoggle.others", SuggestionSpec.knownPlayers("allium.payconfirmtoggle.others"))), List.of()),
      economySpec("eco", List.of("money"), "/eco <give|take|set|open|reservations|resolve> ...", null, List.of(), List.of(
          ecoNode("give", true),
          ecoNode("take", true),
          ecoNode("set", true),
          ecoNode("open", false),
          new CommandNodeSpec("reservations", List.of(), "allium.eco.admin",
              "/eco reservations [player]",
              List.of(CommandArgSpec.optional("player", null, SuggestionSpec.knownPlayers(null))),
              List.of()),
          new CommandNodeSpec("resolve", List.of(), "allium.eco.admin",
              "/eco resolve <KIT|MAIL|REPAIR|CHEQUE> <workflow> <capture|release> <reason>",
              List.of(
                  CommandArgSpec.required("kind", null,
                      SuggestionSpec.literals(List.of("KIT", "MAIL", "REPAIR", "CHEQUE"), null)),
                  CommandArgSpec.required("workflow", null, SuggestionSpec.none()),
                  CommandArgSpec.required("decision", null,
                      SuggestionSpec.literals(List.of("capture", "release"), null)),
                  CommandArgSpec.required("reason", null, SuggestionSpec.none())),
              List.of()))),
      economySpec("baltop", List.of("balancetop"), "/baltop [page]", null,
          List.of(CommandArgSpec.optional("page", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()),
      economySpec("cheque", List.of(), "/cheque <amount> [player]", "allium.cheque.others",
          List.of(CommandArgSpec.required("amount", null, SuggestionSpec.literals(MONEY_AMOUNTS, null)),
              CommandArgSpec.optional("player", "allium.cheque.others", SuggestionSpec.onlinePlayers("allium.cheque.others"))), List.of()),
      economySpec("tax", List.of(), "/tax [balance|impose|history|refund]", null, List.of(), List.of(
          new CommandNodeSpec("balance", List.of("bal"), "allium.tax.balance", "/tax balance", List.of(), List.of()),
          new CommandNodeSpec("impose", List.of(), "allium.tax.impose", "/tax impose <player|*|*> <percent>",
              List.of(CommandArgSpec.required("target", null, SuggestionSpec.knownPlayers(null)),
                  CommandArgSpec.required("percent", null, SuggestionSpec.literals(TAX_PERCENTS, null))), List.of()),
          new CommandNodeSpec("history", List.of(), "allium.tax.history", "/tax history [player] [page]",
              List.of(CommandArgSpec.optional("player", null, SuggestionSpec.knownPlayers(null)),
                  CommandArgSpec.optional("page", null, SuggestionSpec.literals(List.of("1", "2"), null))), List.of()),
          new CommandNodeSpec("refund", List.of(), "allium.tax.refund", "/tax refund <id|player> [percent] [confirm]",
              List.of(CommandArgSpec.required("target", null, SuggestionSpec.knownPlayers(null)),
                  CommandArgSpec.optional("percent", null, SuggestionSpec.literals(TAX_PERCENTS, null)),
                  CommandArgSpec.optional("confirm", null, SuggestionSpec.literals(List.of("confirm"), null))), List.of()))));

  /**
   * Uses allium.home.bed as its permission. It must be declared above TRAVEL_SPECS, which names it
   * directly.
   */
  public static final CommandSpec BED = new CommandSpec("bed", "allium", "travel", List.of(),
      "Teleport to your bed", "/bed", "/bed", "allium.home.bed", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The ten generated home and warp specs come first, in this order, then BED is appended.
   */
  public static final List<CommandSpec> TRAVEL_SPECS =
      java.util.stream.Stream.concat(
          java.util.stream.Stream.of("sethome", "home", "delhome", "renamehome", "homes", "setwarp",
                  "warp", "warpinfo", "delwarp", "warps")
              .map(CoreCommandSpecs::travelSpec),
          java.util.stream.Stream.of(BED)).toList();

  /**
   * Derives a home or warp command from three flags: hasWarp for any name containing warp,
   * plainList for homes and warps, and startsWithSet for sethome and setwarp. Examples: sethome
   * gets /sethome [name] [confirm], an optional name suggested from HOME_NAMES and an optional
   * confirm literal. setwarp gets /setwarp <name> [confirm] with a required name from WARP_NAMES.
   * delhome gets /delhome [name].
   */
  private static CommandSpec travelSpec(String name) {
    final boolean hasWarp = name.contains("warp");
    final boolean plainList = name.equals("homes") || name.equals("warps");
    final boolean startsWithSet = name.startsWith("set");
    final String usage = switch (name) {
      case "homes" -> "/homes [player]";
      case "warps" -> "/warps";
      case "warp" -> "/warp <name> [player]";
      case "warpinfo" -> "/warpinfo <name>";
      case "renamehome" -> "/renamehome <home> <newhome>";
      // The default branch chooses <name> or [name] by hasWarp and adds [confirm] only for set
      // names; delwarp therefore becomes /delwarp <name>.
      default -> "/" + name + (hasWarp ? " <name>" : " [name]")
          + (startsWithSet ? " [confirm]" : "");
    };
    // Only five names get a spec-level others permission; sethome, setwarp, warpinfo, delwarp and
    // warps get null.
    final String othersPermission = switch (name) {
      case "home" -> "allium.home.others";
      case "homes" -> "allium.homes.others";
      case "delhome" -> "allium.delhome.others";
      case "renamehome" -> "allium.renamehome.others";
      case "warp" -> "allium.warp.others";
      default -> null;
    };
    final ArrayList<CommandArgSpec> arguments = new ArrayList<>();
    // homes gets only this optional player. plainList then skips the name block, so warps ends
    // with no arguments at all.
    if (name.equals("homes")) {
      arguments.add(CommandArgSpec.optional("player", "allium.homes.others",
          SuggestionSpec.knownPlayers("allium.homes.others")));
    }
    if (!plainList) {
      // warpinfo and delwarp also take WARP_NAMES because their names contain warp; renamehome's
      // old name comes from HOME_NAMES.
      SuggestionSpec kind = new SuggestionSpec(
          hasWarp ? SuggestionSource.WARP_NAMES : SuggestionSource.HOME_NAMES,
          List.of(), null);
      // The name is required for every warp command and for renamehome, whose newhome follows it;
      // for home, delhome and sethome it is optional.
      arguments.add((hasWarp || name.equals("renamehome"))
          ? CommandArgSpec.required("name", null, kind)
          : CommandArgSpec.optional("name", null, kind));
      // Arguments are appended in positional order: name, then confirm for set names, then the
      // target player for warp, then newhome for renamehome.
      if (startsWithSet) {
        arguments.add(CommandArgSpec.optional(
            "confirm", null, SuggestionSpec.literals(List.of("confirm"), null)));
      }
      if (name.equals("warp")) {
        arguments.add(CommandArgSpec.optional("player", "allium.warp.others",
            SuggestionSpec.onlinePlayers("allium.warp.others")));
      }
      if (name.equals("renamehome")) {
        arguments.add(CommandArgSpec.required("newhome", null, SuggestionSpec.none()));
      }
    }
    List<String> aliases = switch (name) {
      case "sethome" -> List.of("createhome");
      case "delhome" -> List.of("remhome", "rmhome");
      case "setwarp" -> List.of("createwarp");
      case "delwarp" -> List.of("remwarp", "rmwarp");
      default -> List.of();
    };
    // Only warp gets a different second usage, /warp <name> <player>. The permission is always
    // allium. plus the name, and missing descriptions fall back to Allium homes and warps: plus
    // the name.
    return new CommandSpec(name, "allium", "travel", aliases,
        describe(name, "Allium homes and warps: " + name), usage,
        name.equals("warp") ? "/warp <name> <player>" : usage, "allium." + name, othersPermission,
        arguments, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  }

  /**
   * Argument lists are supplied per call, while teleportSpec derives usage, aliases and
   * permissions from the name alone, so the two are set independently. tpaccept's usage hint is
   * [requester] while its argument is named player. tpaall, tpauto and jump have no DESCRIPTIONS
   * entry and take teleportSpec's fallback text plus the name. tppos suggests ~ for every
   * coordinate and rotation, and its world has no suggestions.
   */
  public static final List<CommandSpec> TELEPORT_SPECS = List.of(
      teleportSpec("tpa", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tpahere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tpaall", List.of(CommandArgSpec.optional(
          "player", "allium.tpaall.others", SuggestionSpec.onlinePlayers("allium.tpaall.others")))),
      teleportSpec("tpaccept", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tpdeny", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tpacancel", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tptoggle", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
          CommandArgSpec.optional("player", "allium.tptoggle.others", SuggestionSpec.onlinePlayers("allium.tptoggle.others")))),
      teleportSpec("tpauto", List.of(CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
          CommandArgSpec.optional("player", "allium.tpauto.others", SuggestionSpec.onlinePlayers("allium.tpauto.others")))),
      teleportSpec("back", List.of()), teleportSpec("spawn", List.of()),
      teleportSpec("setspawn", List.of(CommandArgSpec.optional("group", null, SuggestionSpec.literals(List.of("default"), null)))),
      teleportSpec("world", List.of(
          CommandArgSpec.optional("world", null, SuggestionSpec.none()),
          CommandArgSpec.optional("player", "allium.world.others", SuggestionSpec.onlinePlayers("allium.world.others")))),
      teleportSpec("tp", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.optional("target", "allium.tp.others", SuggestionSpec.onlinePlayers("allium.tp.others")))),
      teleportSpec("tpo", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.optional("target", "allium.tpo", SuggestionSpec.onlinePlayers("allium.tpo")))),
      teleportSpec("tpohere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tpall", List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("there", List.of(CommandArgSpec.optional(
          "targets", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("tppet", List.of(CommandArgSpec.optional(
          "player", "allium.tppet.others", SuggestionSpec.onlinePlayers("allium.tppet.others")))),
      teleportSpec("tpent", List.of(CommandArgSpec.optional(
          "player", "allium.tpmob.others", SuggestionSpec.onlinePlayers("allium.tpmob.others")))),
      teleportSpec("tpoffline", List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)))),
      teleportSpec("tppos", List.of(
          CommandArgSpec.required("x", null, SuggestionSpec.literals(List.of("~"), null)),
          CommandArgSpec.required("y", null, SuggestionSpec.literals(List.of("~"), null)),
          CommandArgSpec.required("z", null, SuggestionSpec.literals(List.of("~"), null)),
          CommandArgSpec.optional("yaw", null, SuggestionSpec.literals(List.of("~"), null)),
          CommandArgSpec.optional("pitch", null, SuggestionSpec.literals(List.of("~"), null)),
          CommandArgSpec.optional("world", null, SuggestionSpec.none()))),
      teleportSpec("tphere", List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)))),
      teleportSpec("jump", List.of()), teleportSpec("top", List.of()),
      teleportSpec("bottom", List.of()));

  /**
   * Builds a teleport command from its name and given arguments. teleportSpec("tpent", args)
   * yields usage /tpent [player], the aliases tpentity, tpmob, teleportmob, tpm and tpe,
   * permission allium.tpmob and no others permission. Its description comes from DESCRIPTIONS. The
   * same usage string fills both usage slots.
   */
  private static CommandSpec teleportSpec(String name, List<CommandArgSpec> arguments) {
    final String argHint = switch (name) {
      case "tpa", "tpahere", "tpohere", "tpoffline" -> " <player>";
      case "tpo" -> " <player> [target]";
      case "tpall", "tpacancel", "tppet", "tpent", "tpaall" -> " [player]";
      case "there", "tphere" -> " [players|selectors...]";
      case "tpaccept", "tpdeny" -> " [requester]";
      case "tpauto", "tptoggle" -> " [on|off] [player]";
      case "setspawn" -> " [group]";
      case "world" -> " [world] [player]";
      case "tppos" -> " <x> <y> <z> [yaw] [pitch] [world]";
      case "tp" -> " <player> [target] | /tp <x> <y> <z> [yaw] [pitch] [world]";
      // back, spawn, jump, top and bottom fall to the empty hint, so their usage is just /name.
      default -> "";
    };
    final String usage = "/" + name + argHint;
    final List<String> aliases = switch (name) {
      case "jump" -> List.of("j", "jumpto");
      case "back" -> List.of("return");
      case "tpa" -> List.of("call", "tpask");
      case "tpaccept" -> List.of("tpyes");
      case "tpdeny" -> List.of("tpno");
      case "tpacancel" -> List.of("tpcancel");
      case "tp" -> List.of("tp2p", "tele");
      case "tpent" -> List.of("tpentity", "tpmob", "teleportmob", "tpm", "tpe");
      case "tpoffline" -> List.of("otp", "offlinetp", "tpoff");
      case "tphere" -> List.of("here", "s");
      case "there" -> List.of("tpthere");
      default -> List.of();
    };
    // Only four names set a spec-level others permission. tp, tpo, tppet and tpent instead tag
    // individual arguments, for example target with allium.tp.others.
    final String othersPermission = switch (name) {
      case "tptoggle" -> "allium.tptoggle.others";
      case "tpauto" -> "allium.tpauto.others";
      case "tpaall" -> "allium.tpaall.others";
      case "world" -> "allium.world.others";
      default -> null;
    };
    return new CommandSpec(name, "allium", "teleport", aliases,
        describe(name, "Allium safe teleport: " + name), usage, usage,
        name.equals("tpoffline") ? "allium.tp.offline"
            : name.equals("there") ? "allium.tpthere"
                : name.equals("tpent") ? "allium.tpmob"
                    : "allium." + name,
        othersPermission, arguments, List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  }

  /**
   * The optional scope suggests hand and all.
   */
  public static final CommandSpec REPAIR = new CommandSpec("repair", "allium", "essentials",
      List.of("fix"), "Repair the held item or all damaged items", "/repair [hand|all]",
      "/repair [hand|all]", "allium.repair", null,
      List.of(CommandArgSpec.optional("scope", null, SuggestionSpec.literals(List.of("hand", "all"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Opens a disposal inventory under trash and dispose; no arguments.
   */
  public static final CommandSpec DISPOSAL = new CommandSpec("disposal", "allium", "essentials",
      List.of("trash", "dispose"), "Open a disposal inventory", "/disposal", "/disposal",
      "allium.disposal", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Virtual crafting table under three aliases; no arguments.
   */
  public static final CommandSpec WORKBENCH = new CommandSpec("workbench", "allium", "essentials",
      List.of("craft", "wb", "wbench"), "Open a virtual crafting table", "/workbench", "/workbench",
      "allium.workbench", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Virtual anvil with no aliases or arguments.
   */
  public static final CommandSpec ANVIL = new CommandSpec("anvil", "allium", "essentials",
      List.of(), "Open a virtual anvil", "/anvil", "/anvil", "allium.anvil", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The four written-out constants come first, then five workstation specs.
   */
  public static final List<CommandSpec> UTILITY_SPECS = List.of(
      REPAIR, DISPOSAL, WORKBENCH, ANVIL,
      workstation("grindstone", "grindstone"),
      workstation("cartographytable", "cartography table", "carttable"),
      workstation("stonecutter", "stonecutter"),
      workstation("loom", "loom"),
      workstation("smithing", "smithing table", "smithingtable"));

  /**
   * Builds an argument-less workstation command with description Open a virtual plus the label,
   * usage /name in both slots and permission allium. plus the name. workstation("smithing",
   * "smithing table", "smithingtable") yields /smithing, alias smithingtable, permission
   * allium.smithing and description Open a virtual smithing table. loom passes no aliases and gets
   * an empty list.
   */
  private static CommandSpec workstation(String name, String label, String... aliases) {
    return new CommandSpec(name, "allium", "essentials", List.of(aliases),
        "Open a virtual " + label, "/" + name, "/" + name, "allium." + name, null,
        List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
  }

  /**
   * The first argument is either a kind or a speed, so its suggestions mix walk, fly, reset and
   * numbers. The second is either a speed or a player. The optional third is a player tagged with
   * allium.speed.others. The four walk and fly aliases registered here are the labels speedAlias
   * converts into a kind. The set outcome maps to player.speed-set.
   */
  public static final CommandSpec SPEED = new CommandSpec("speed", "allium", "essentials",
      List.of("wspeed", "walkspeed", "flyspeed", "fspeed"), "Change walk or fly speed (0-10 or reset)",
      "/speed [walk|fly] <0..10|reset> [player]", "/speed [walk|fly] <0..10|reset> <player>",
      "allium.speed", "allium.speed.others", List.of(
      CommandArgSpec.required("typeOrSpeed", null,
          SuggestionSpec.literals(List.of("walk", "fly", "reset", "1", "2", "5", "10"), null)),
      CommandArgSpec.optional("speedOrPlayer", null,
          SuggestionSpec.literals(List.of("reset", "1", "2", "5", "10"), null)),
      CommandArgSpec.optional("player", "allium.speed.others",
          SuggestionSpec.onlinePlayers("allium.speed.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "player.speed-set")));

  /**
   * The required scale suggests values from 0 to 16; the optional player is tagged with
   * allium.scale.others.
   */
  public static final CommandSpec SCALE = new CommandSpec("scale", "allium", "essentials",
      List.of(), "Set the scale of a player or selected mobs", "/scale <0..16> [player]",
      "/scale <0..16> <player>", "allium.scale", "allium.scale.others", List.of(
      CommandArgSpec.required("scale", null,
          SuggestionSpec.literals(List.of("0", "0.1", "0.5", "1", "2", "4", "8", "16"), null)),
      CommandArgSpec.optional("player", "allium.scale.others",
          SuggestionSpec.onlinePlayers("allium.scale.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to pong; one optional player tagged with allium.ping.others.
   */
  public static final CommandSpec PING = new CommandSpec("ping", "allium", "essentials",
      List.of("pong"), "Check your ping or another player's ping", "/ping [player]",
      "/ping <player>", "allium.ping", "allium.ping.others",
      List.of(CommandArgSpec.optional("player", "allium.ping.others",
          SuggestionSpec.onlinePlayers("allium.ping.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Registered as coords but permissioned as allium.getpos and allium.getpos.others, with getpos
   * among its five aliases.
   */
  public static final CommandSpec COORDS = new CommandSpec("coords", "allium", "essentials",
      List.of("getpos", "whereami", "getloc", "getlocation", "position"),
      "Show your position or another player's", "/coords [player]", "/coords <player>",
      "allium.getpos", "allium.getpos.others",
      List.of(CommandArgSpec.optional("player", "allium.getpos.others",
          SuggestionSpec.onlinePlayers("allium.getpos.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required colour has no suggestions, although the usage lists rainbow, off and spectator as
   * values.
   */
  public static final CommandSpec GLOW = new CommandSpec("glow", "allium", "essentials",
      List.of(), "Set your glow colour, or another player's",
      "/glow <color|rainbow|off|spectator> [player]", "/glow <color|rainbow|off|spectator> <player>",
      "allium.glow", "allium.glow.others", List.of(
      CommandArgSpec.required("color", null, SuggestionSpec.none()),
      CommandArgSpec.optional("player", "allium.glow.others", SuggestionSpec.onlinePlayers("allium.glow.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Shows facing direction under alias direction; no arguments.
   */
  public static final CommandSpec COMPASS = new CommandSpec("compass", "allium", "essentials",
      List.of("direction"), "Show the direction you are facing", "/compass", "/compass",
      "allium.compass", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to extinguish; one optional player tagged with allium.ext.others.
   */
  public static final CommandSpec EXT = new CommandSpec("ext", "allium", "essentials",
      List.of("extinguish"), "Extinguish fire on yourself or another player", "/ext [player]",
      "/ext <player>", "allium.ext", "allium.ext.others",
      List.of(CommandArgSpec.optional("player", "allium.ext.others",
          SuggestionSpec.onlinePlayers("allium.ext.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required player is untagged, and the optional seconds suggests 5, 10 or 30.
   */
  public static final CommandSpec BURN = new CommandSpec("burn", "allium", "essentials",
      List.of(), "Set a player on fire for a duration in seconds", "/burn <player> [seconds]",
      "/burn <player> [seconds]", "allium.burn", null, List.of(
      CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
      CommandArgSpec.optional("seconds", null, SuggestionSpec.literals(List.of("5", "10", "30"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Four aliases. The optional player is untagged and no others permission is set, unlike most
   * player-targeting commands here.
   */
  public static final CommandSpec SMITE = new CommandSpec("smite", "allium", "essentials",
      List.of("lightning", "strike", "shock", "thor"),
      "Strike a player or the block you are looking at with visual lightning",
      "/smite [player]", "/smite <player>", "allium.smite", null,
      List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Arguments are state then player; only player is tagged with allium.nv.others.
   */
  public static final CommandSpec NV = new CommandSpec("nv", "allium", "essentials",
      List.of("nightvision"), "Toggle night vision for yourself or another player",
      "/nv [on|off] [player]", "/nv [on|off] <player>", "allium.nv",
      "allium.nv.others", List.of(
      CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
      CommandArgSpec.optional("player", "allium.nv.others", SuggestionSpec.onlinePlayers("allium.nv.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The usage accepts * and ** group targets plus item and maxCount. The only declared argument is
   * the optional player, suggested from online players.
   */
  public static final CommandSpec CLEARINVENTORY = new CommandSpec("clearinventory", "allium", "essentials",
      List.of("clear", "ci", "clean", "clearinvent"),
      "Clear inventory items for yourself, a player, or a group",
      "/clearinventory [player|*|**] [item] [maxCount]", "/clearinventory <player|*|**> [item] [maxCount]",
      "allium.clearinventory", "allium.clearinventory.others", List.of(
          CommandArgSpec.optional("player", "allium.clearinventory.others",
              SuggestionSpec.onlinePlayers("allium.clearinventory.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Four aliases and no state argument, so any on/off meaning of the on and off aliases is decided
   * outside this spec.
   */
  public static final CommandSpec CLEAR_CONFIRM_TOGGLE = new CommandSpec("clearinventoryconfirmtoggle", "allium", "essentials",
      List.of("clearconfirm", "clearconfirmon", "clearconfirmoff", "clearinventoryconfirmoff"),
      "Toggle inventory clear confirmation", "/clearinventoryconfirmtoggle",
      "/clearinventoryconfirmtoggle", "allium.clearinventoryconfirmtoggle", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional amount suggests only 64. The second usage also allows max and makes the player
   * required.
   */
  public static final CommandSpec MORE = new CommandSpec("more", "allium", "essentials",
      List.of(), "Refill the held item stack", "/more [amount] [player]", "/more <amount|max> <player>",
      "allium.more", "allium.more.others", List.of(
      CommandArgSpec.optional("amount", null, SuggestionSpec.literals(List.of("64"), null)),
      CommandArgSpec.optional("player", "allium.more.others", SuggestionSpec.onlinePlayers("allium.more.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Argument-less command acting on the held item.
   */
  public static final CommandSpec HAT = new CommandSpec("hat", "allium", "essentials",
      List.of(), "Wear the held item on your head", "/hat", "/hat", "allium.hat", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three aliases. The owner is suggested from known players, while the recipient is suggested
   * from online players and tagged with allium.skull.others.
   */
  public static final CommandSpec SKULL = new CommandSpec("skull", "allium", "essentials",
      List.of("head", "playerhead", "playerskull"), "Give yourself or another player a player skull",
      "/skull [owner] [player]", "/skull <owner> <player>", "allium.skull", "allium.skull.others",
      List.of(CommandArgSpec.optional("owner", null, SuggestionSpec.knownPlayers(null)),
          CommandArgSpec.optional("player", "allium.skull.others",
              SuggestionSpec.onlinePlayers("allium.skull.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three aliases; one optional player tagged with allium.itemdb.others.
   */
  public static final CommandSpec ITEMDB = new CommandSpec("itemdb", "allium", "essentials",
      List.of("iteminfo", "itemno"), "Inspect the held item ID, durability, and Allium identity",
      "/itemdb [player]", "/itemdb <player>", "allium.itemdb", "allium.itemdb.others",
      List.of(CommandArgSpec.optional("player", "allium.itemdb.others",
          SuggestionSpec.onlinePlayers("allium.itemdb.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Registered with five runtime-stat aliases such as tps and mem; no arguments.
   */
  public static final CommandSpec GC = new CommandSpec("gc", "allium", "essentials",
      List.of("uptime", "lag", "tps", "mem", "memory"),
      "Display runtime uptime, memory, disk, TPS, and world counts", "/gc", "/gc",
      "allium.gc", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional action suggests set, add and pause together with the day, noon, night and
   * midnight shortcuts. The set outcome maps to utility.time-set, the key DAY and NIGHT also use.
   */
  public static final CommandSpec TIME = new CommandSpec("time", "allium", "essentials",
      List.of(), "View, set, add, or pause world time", "/time [set|add|pause] [value] [world|*]",
      "/time [set|add|pause] [value] <world|*>", "allium.time", null, List.of(
      CommandArgSpec.optional("action", null,
          SuggestionSpec.literals(List.of("set", "add", "pause", "day", "noon", "night", "midnight"), null)),
      CommandArgSpec.optional("value", null,
          SuggestionSpec.literals(List.of("day", "noon", "sunset", "night", "midnight", "sunrise"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));

  /**
   * Requires allium.time.set rather than allium.time. It declares no argument for the world shown
   * in its usage.
   */
  public static final CommandSpec DAY = new CommandSpec("day", "allium", "essentials",
      List.of(), "Set world time to day", "/day [world|*]", "/day <world|*>", "allium.time.set",
      null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));

  /**
   * Mirrors DAY with the same allium.time.set permission and utility.time-set key.
   */
  public static final CommandSpec NIGHT = new CommandSpec("night", "allium", "essentials",
      List.of(), "Set world time to night", "/night [world|*]", "/night <world|*>", "allium.time.set",
      null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.time-set")));

  /**
   * Answers to rain, storm, sun and sky. The required condition suggests clear, rain and thunder.
   * The optional duration suggests 60, 300 or 600. The set outcome maps to utility.weather-set.
   */
  public static final CommandSpec WEATHER = new CommandSpec("weather", "allium", "essentials",
      List.of("rain", "storm", "sun", "sky"), "Change world weather",
      "/weather <clear|sun|rain|storm|thunder> [duration] [world|*]",
      "/weather <clear|sun|rain|storm|thunder> [duration] <world|*>", "allium.weather", null, List.of(
      CommandArgSpec.required("condition", null, SuggestionSpec.literals(List.of("clear", "rain", "thunder"), null)),
      CommandArgSpec.optional("duration", null,
          SuggestionSpec.literals(List.of("60", "300", "600"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of("set", "utility.weather-set")));

  /**
   * Level suggestions include 0 alongside 1, 3 and 5. The optional player is tagged with
   * allium.enchant.others.
   */
  public static final CommandSpec ENCHANT = new CommandSpec("enchant", "allium", "essentials",
      List.of(), "Apply or remove an enchantment on the held item",
      "/enchant <enchantment> <level> [player]", "/enchant <enchantment> <level> <player>",
      "allium.enchant", "allium.enchant.others", List.of(
      CommandArgSpec.required("enchantment", null, SuggestionSpec.none()),
      CommandArgSpec.required("level", null,
          SuggestionSpec.literals(List.of("0", "1", "3", "5"), null)),
      CommandArgSpec.optional("player", "allium.enchant.others",
          SuggestionSpec.onlinePlayers("allium.enchant.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required name suggests only the clear literal; any other text is free input.
   */
  public static final CommandSpec RENAME = new CommandSpec("rename", "allium", "essentials",
      List.of("itemname", "iname", "itemrename", "irename"), "Rename the item in your hand",
      "/rename <name|clear>", "/rename <name|clear>", "allium.rename", null,
      List.of(CommandArgSpec.required("name", null, SuggestionSpec.literals(List.of("clear"), null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to iflag, if and ie. Only the attribute node, which also answers to attributes,
   * carries its own permission; hide, show and list take none.
   */
  public static final CommandSpec ITEMFLAG = new CommandSpec("itemflag", "allium", "essentials",
      List.of("iflag", "if", "ie"), "Edit tooltip flags and attribute modifiers on the item in your hand",
      "/itemflag <hide|show|list|attribute>", "/itemflag <hide|show|list|attribute>", "allium.itemflag", null,
      List.of(), List.of(
      new CommandNodeSpec("hide", List.of(), null, "/itemflag hide <flag|all> [on|off]", List.of(), List.of()),
      new CommandNodeSpec("show", List.of(), null, "/itemflag show <flag|all>", List.of(), List.of()),
      new CommandNodeSpec("list", List.of(), null, "/itemflag list", List.of(), List.of()),
      new CommandNodeSpec("attribute", List.of("attributes"), "allium.itemflag.attribute",
          "/itemflag attribute <add|remove|list>", List.of(), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Seven argument-less-permission child nodes. set, insert and remove require a line number
   * suggested as 1 to 3, and the text forms have no argument spec.
   */
  public static final CommandSpec LORE = new CommandSpec("lore", "allium", "essentials",
      List.of("itemlore", "ilore"), "Edit the lore of the item in your hand",
      "/lore <add|set|insert|remove|clear|copy|paste>",
      "/lore <add|set|insert|remove|clear|copy|paste>", "allium.lore", null,
      List.of(), List.of(
      new CommandNodeSpec("add", List.of(), null, "/lore add <text>", List.of(), List.of()),
      new CommandNodeSpec("set", List.of(), null, "/lore set <line> <text>",
          List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()),
      new CommandNodeSpec("insert", List.of(), null, "/lore insert <line> <text>",
          List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()),
      new CommandNodeSpec("remove", List.of(), null, "/lore remove <line>",
          List.of(CommandArgSpec.required("line", null, SuggestionSpec.literals(List.of("1", "2", "3"), null))), List.of()),
      new CommandNodeSpec("clear", List.of(), null, "/lore clear", List.of(), List.of()),
      new CommandNodeSpec("copy", List.of(), null, "/lore copy", List.of(), List.of()),
      new CommandNodeSpec("paste", List.of(), null, "/lore paste", List.of(), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Required player and amount shared by the xp give, take and set nodes; amounts with an L suffix
   * sit among the suggestions. It must be declared above XP, which names it directly.
   */
  private static final List<CommandArgSpec> XP_CHANGE_ARGS = List.of(
      CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
      CommandArgSpec.required("amount", null,
          SuggestionSpec.literals(List.of("10", "100", "1L", "5L", "30L"), null)));

  /**
   * The top level takes an optional player tagged with allium.xp.others. give, also add, and take,
   * also remove, carry their own permissions. set and reset share allium.xp.set, with reset taking
   * only a required player.
   */
  public static final CommandSpec XP = new CommandSpec("xp", "allium", "essentials",
      List.of("exp"), "Show or change experience",
      "/xp [player] | /xp <give|take|set> <player> <amount>[L] | /xp reset <player>",
      "/xp <player> | /xp <give|take|set> <player> <amount>[L] | /xp reset <player>",
      "allium.xp", "allium.xp.others", List.of(
      CommandArgSpec.optional("player", "allium.xp.others", SuggestionSpec.onlinePlayers("allium.xp.others"))),
      List.of(
      new CommandNodeSpec("give", List.of("add"), "allium.xp.give", "/xp give <player> <amount>[L]",
          XP_CHANGE_ARGS, List.of()),
      new CommandNodeSpec("take", List.of("remove"), "allium.xp.take", "/xp take <player> <amount>[L]",
          XP_CHANGE_ARGS, List.of()),
      new CommandNodeSpec("set", List.of(), "allium.xp.set", "/xp set <player> <amount>[L]",
          XP_CHANGE_ARGS, List.of()),
      new CommandNodeSpec("reset", List.of(), "allium.xp.set", "/xp reset <player>", List.of(
          CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null))), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The others permission and the player argument's tag are both allium.xpbottle.other. The
   * required amount suggests plain numbers, L-suffixed values and all.
   */
  public static final CommandSpec XPBOTTLE = new CommandSpec("xpbottle", "allium", "essentials",
      List.of("bottle", "expbottle"), "Convert experience into a redeemable XP bottle",
      "/xpbottle <amount|amountL|all> [player]", "/xpbottle <amount|amountL|min-max> <player>",
      "allium.xpbottle", "allium.xpbottle.other", List.of(
      CommandArgSpec.required("amount", null,
          SuggestionSpec.literals(List.of("100", "500", "10L", "30L", "all"), null)),
      CommandArgSpec.optional("player", "allium.xpbottle.other",
          SuggestionSpec.onlinePlayers("allium.xpbottle.other"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * One optional section argument without suggestions; the page appears only in usage.
   */
  public static final CommandSpec CUSTOMTEXT = new CommandSpec("customtext", "allium", "essentials",
      List.of(), "Show a page of the server's custom text", "/customtext [section] [page]",
      "/customtext [section] [page]", "allium.customtext", null,
      List.of(CommandArgSpec.optional("section", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Same shape as CUSTOMTEXT under allium.motd.
   */
  public static final CommandSpec MOTD = new CommandSpec("motd", "allium", "essentials", List.of(),
      "Show the message of the day", "/motd [section] [page]", "/motd [section] [page]",
      "allium.motd", null,
      List.of(CommandArgSpec.optional("section", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * One optional chapter argument without suggestions; the page appears only in usage.
   */
  public static final CommandSpec RULES = new CommandSpec("rules", "allium", "essentials", List.of(),
      "Show the server rules", "/rules [chapter] [page]", "/rules [chapter] [page]",
      "allium.rules", null,
      List.of(CommandArgSpec.optional("chapter", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to about, ifo and news; same chapter shape as RULES.
   */
  public static final CommandSpec INFO = new CommandSpec("info", "allium", "essentials",
      List.of("about", "ifo", "news"), "Show the server info pages", "/info [chapter] [page]",
      "/info [chapter] [page]", "allium.info", null,
      List.of(CommandArgSpec.optional("chapter", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional target player is untagged, while the second usage makes it required.
   */
  public static final CommandSpec INFORM = new CommandSpec("inform", "allium", "essentials",
      List.of(), "Show a player the info pages", "/inform [player] [chapter] [page]",
      "/inform <player> [chapter] [page]", "allium.inform", null,
      List.of(CommandArgSpec.optional("player", null, SuggestionSpec.onlinePlayers(null))), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to bc and bcast; the required message is unsuggested.
   */
  public static final CommandSpec BROADCAST = new CommandSpec("broadcast", "allium", "essentials",
      List.of("bc", "bcast"), "Send a message to everyone online", "/broadcast <message>",
      "/broadcast <message>", "allium.broadcast", null,
      List.of(CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to esudo. Both the player and the command are required; the command has no
   * suggestions.
   */
  public static final CommandSpec SUDO = new CommandSpec("sudo", "allium", "essentials",
      List.of("esudo"), "Make a player run a command or say something in chat",
      "/sudo <player> <command|c:message>", "/sudo <player> <command|c:message>", "allium.sudo", null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.onlinePlayers(null)),
          CommandArgSpec.required("command", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Both the world and the message are required and unsuggested.
   */
  public static final CommandSpec BROADCASTWORLD = new CommandSpec("broadcastworld", "allium", "essentials",
      List.of("bcw", "bcastw", "shoutworld"), "Broadcast a message to a world",
      "/broadcastworld <world> <message>", "/broadcastworld <world> <message>",
      "allium.broadcastworld", null, List.of(
      CommandArgSpec.required("world", null, SuggestionSpec.none()),
      CommandArgSpec.required("message", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Requires allium.broadcasts.admin. The send and next nodes carry no permissions of their own or
   * argument specs.
   */
  public static final CommandSpec BROADCASTS = new CommandSpec("broadcasts", "allium", "essentials",
      List.of(), "Show the timed broadcasts, or send one now", "/broadcasts [send <name>|next]",
      "/broadcasts [send <name>|next]", "allium.broadcasts.admin", null,
      List.of(), List.of(
      new CommandNodeSpec("send", List.of(), null, "/broadcasts send <name>", List.of(), List.of()),
      new CommandNodeSpec("next", List.of(), null, "/broadcasts next", List.of(), List.of())),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required mob has no suggestions. The optional amount suggests 1 to 10, and the player is
   * tagged with allium.spawnmob.others.
   */
  public static final CommandSpec SPAWNMOB = new CommandSpec("spawnmob", "allium", "essentials",
      List.of("mob"), "Spawn one or more mobs at your target block or a player",
      "/spawnmob <mob>[:data][,<mount>[:data]] [amount] [player]",
      "/spawnmob <mob>[:data][,<mount>[:data]] <amount> <player>", "allium.spawnmob",
      "allium.spawnmob.others", List.of(
      CommandArgSpec.required("mob", null, SuggestionSpec.none()),
      CommandArgSpec.optional("amount", null, SuggestionSpec.literals(List.of("1", "2", "5", "10"), null)),
      CommandArgSpec.optional("player", "allium.spawnmob.others",
          SuggestionSpec.onlinePlayers("allium.spawnmob.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Three aliases and no argument specs; the item and number appear only in the usage.
   */
  public static final CommandSpec RECIPE = new CommandSpec("recipe", "allium", "essentials",
      List.of("formula", "method", "recipes"), "Show how an item is made",
      "/recipe [item] [number]", "/recipe <item> [number]", "allium.recipe", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The first usage includes the splash option that the second leaves out. No argument specs are
   * declared.
   */
  public static final CommandSpec POTION = new CommandSpec("potion", "allium", "essentials",
      List.of("elixer", "elixir"), "Edit or apply custom effects on the held potion",
      "/potion <clear|apply|effect:<effect> power:<power> duration:<seconds> "
          + "[splash:<true|false>]>",
      "/potion <clear|apply|effect:<effect> power:<power> duration:<seconds>>",
      "allium.potion", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The second usage condenses the colour, fade, shape and effect options into meta. No argument
   * specs are declared.
   */
  public static final CommandSpec FIREWORK = new CommandSpec("firework", "allium", "essentials",
      List.of(), "Edit or launch the held firework rocket",
      "/firework <color:<colors> [fade:<colors>] [shape:<shape>] [effect:<effects>]"
          + "|power <0-4>|clear|fire [amount]>",
      "/firework <meta|power <0-4>|clear|fire [amount]>", "allium.firework", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Sets both permission slots but declares no argument specs, so list, reset and time forms get
   * no suggestions.
   */
  public static final CommandSpec PTIME = new CommandSpec("ptime", "allium", "essentials",
      List.of("playertime"), "View, set, freeze, or reset a player's client time",
      "/ptime [list|reset|@<time>|<time>] [player|*]",
      "/ptime <list|reset|@<time>|<time>> [player|*]", "allium.ptime", "allium.ptime.others",
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Same shape as PTIME for client weather, also with no argument specs.
   */
  public static final CommandSpec PWEATHER = new CommandSpec("pweather", "allium", "essentials",
      List.of("playerweather"), "View, set, or reset a player's client weather",
      "/pweather [list|reset|sun|storm] [player|*]",
      "/pweather <list|reset|sun|storm> [player|*]", "allium.pweather", "allium.pweather.others",
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The others permission and the player's tag are both allium.pvp.other; state precedes player.
   */
  public static final CommandSpec PVP = new CommandSpec("pvp", "allium", "essentials",
      List.of(), "Toggle player-versus-player combat", "/pvp [on|off] [player]",
      "/pvp [on|off] <player>", "allium.pvp", "allium.pvp.other", List.of(
      CommandArgSpec.optional("state", null, SuggestionSpec.literals(List.of("on", "off"), null)),
      CommandArgSpec.optional("player", "allium.pvp.other", SuggestionSpec.onlinePlayers("allium.pvp.other"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the general utility commands, including REALNAME from the chat category, in this order.
   */
  public static final List<CommandSpec> PARITY_UTILITY_SPECS = List.of(
      SPEED, SCALE, PING, COORDS, COMPASS, GLOW, EXT, BURN, SMITE, NV, CLEARINVENTORY, CLEAR_CONFIRM_TOGGLE,
      MORE, HAT, SKULL, ITEMDB, GC, TIME, DAY, NIGHT, WEATHER, PTIME, PWEATHER,
      ENCHANT, RENAME, LORE, ITEMFLAG, XP, XPBOTTLE, INFO, INFORM, CUSTOMTEXT, MOTD, RULES,
      BROADCAST, BROADCASTWORLD, BROADCASTS, REALNAME, SPAWNMOB, RECIPE, POTION, FIREWORK,
      PVP, SUDO);

  /**
   * Groups the heal, feed, fly, slow-fall, god and gamemode specs built at the top of the class.
   */
  public static final List<CommandSpec> ESSENTIALS_PROOF_SPECS = List.of(
      HEAL, FEED, FLY, TOGGLE_SLOW_FALL, GOD, GAMEMODE);

  /**
   * Four aliases and no arguments.
   */
  public static final CommandSpec LIST = new CommandSpec("list", "allium", "info",
      List.of("online", "who", "playerlist", "plist"), "List online players", "/list",
      "/list", "allium.list", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to alts; the required player is suggested from known players.
   */
  public static final CommandSpec SEEN = new CommandSpec("seen", "allium", "info", List.of("alts"),
      "Show when a player was last seen and first joined", "/seen <player>", "/seen <player>",
      "allium.seen", null, List.of(CommandArgSpec.required("player", null,
      SuggestionSpec.knownPlayers(null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The required player is suggested from known players; no others permission.
   */
  public static final CommandSpec WHOIS = new CommandSpec("whois", "allium", "info", List.of(),
      "Inspect player UUID, name history, and staff-only location", "/whois <player>",
      "/whois <player>", "allium.whois", null,
      List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The optional radius suggests 50 to 500.
   */
  public static final CommandSpec NEAR = new CommandSpec("near", "allium", "info", List.of("nearby"),
      "List nearby visible players", "/near [radius]", "/near [radius]", "allium.near", null,
      List.of(CommandArgSpec.optional("radius", null, SuggestionSpec.literals(
          List.of("50", "100", "200", "500"), null))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * One optional player tagged with allium.playtime.others, suggested from online players.
   */
  public static final CommandSpec PLAYTIME = new CommandSpec("playtime", "allium", "info", List.of(),
      "Show how long you (or another player) have played", "/playtime [player]", "/playtime <player>",
      "allium.playtime", "allium.playtime.others",
      List.of(CommandArgSpec.optional("player", "allium.playtime.others",
          SuggestionSpec.onlinePlayers("allium.playtime.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to away; the optional message is unsuggested.
   */
  public static final CommandSpec AFK = new CommandSpec("afk", "allium", "info", List.of("away"),
      "Toggle AFK status with an optional message", "/afk [message]", "/afk [message]", "allium.afk",
      null, List.of(CommandArgSpec.optional("message", null, SuggestionSpec.none())), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the info commands; AFK comes before PLAYTIME here.
   */
  public static final List<CommandSpec> INFO_SPECS = List.of(LIST, SEEN, WHOIS, NEAR, AFK,
      PLAYTIME);

  /**
   * Children are built by streaming add, remove and check into nodes that all use
   * allium.altexempt. add yields usage /altexempt add <player> [reason] with an optional reason
   * argument. remove and check take only the required player.
   */
  public static final CommandSpec ALTEXEMPT = new CommandSpec("altexempt", "allium", "alts",
      List.of(), "Exempt an account from alt detection, or check its exemption",
      "/altexempt <add|remove|check> <player> [reason]", "/altexempt <add|remove|check> <player> [reason]",
      "allium.altexempt", null, List.of(), List.of("add", "remove", "check").stream()
          .map(action -> new CommandNodeSpec(action, List.of(), "allium.altexempt",
              "/altexempt " + action + " <player>" + (action.equals("add") ? " [reason]" : ""),
              action.equals("add")
                  ? List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null)),
                  CommandArgSpec.optional("reason", null, SuggestionSpec.none()))
                  : List.of(CommandArgSpec.required("player", null, SuggestionSpec.knownPlayers(null))),
              List.of())).toList(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Wraps the single alt-exemption command.
   */
  public static final List<CommandSpec> ALTS_SPECS = List.of(ALTEXEMPT);

  /**
   * One optional player suggested from known players and tagged with allium.restore.others.
   */
  public static final CommandSpec RESTORE = new CommandSpec("restore", "allium", "restore", List.of(),
      "Browse inventory snapshots and restore them", "/restore [player]", "/restore <player>",
      "allium.restore", "allium.restore.others",
      List.of(CommandArgSpec.optional("player", "allium.restore.others",
          SuggestionSpec.knownPlayers("allium.restore.others"))),
      List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Wraps the single restore command.
   */
  public static final List<CommandSpec> RESTORE_SPECS = List.of(RESTORE);

  /**
   * Nine aliases and no argument specs or nodes; the long first usage lists every action while the
   * second keeps a shorter set.
   */
  public static final CommandSpec POWERTOOL = new CommandSpec("powertool", "allium", "tools",
      List.of("pt", "tool", "tools", "powertools", "ptt", "powertooltoggle", "pttoggle", "powertoollist", "ptlist"),
      "Create, edit, save, bind, enable/disable and give interactive powertool items",
      "/pt <add|set|remove|clear|cooldown|perm|uses|cancel|sneak|hand|fish|info|save|delete|bind|enable|disable|get|give|list|toggle|reload|help> [args...]",
      "/pt <enable|disable|give|list|delete|reload|help> [args...]", "allium.powertool", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to vouchers and needs allium.voucher.give; no argument specs are declared.
   */
  public static final CommandSpec VOUCHER = new CommandSpec("voucher", "allium", "tools",
      List.of("vouchers"),
      "Give and list vouchers: powertools named voucher_<name>. /vouchers is /voucher list",
      "/voucher <give|list|reload> [player] [voucher] [amount]",
      "/voucher <give|list|reload> [player] [voucher] [amount]", "allium.voucher.give", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Declares no argument specs for the optional player in its usage.
   */
  public static final CommandSpec UNRESTRAIN = new CommandSpec("unrestrain", "allium", "tools",
      List.of(), "Free every restrained player, or one player", "/unrestrain [player]",
      "/unrestrain [player]", "allium.unrestrain", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the three tool commands.
   */
  public static final List<CommandSpec> TOOLS_SPECS = List.of(POWERTOOL, VOUCHER, UNRESTRAIN);

  /**
   * Uses allium.gamemode.creative.manage, the same permission as the creativemanager node under
   * /allium. Its two usage strings differ in shape.
   */
  public static final CommandSpec CREATIVEMANAGER = new CommandSpec("creativemanager", "allium", "creative",
      List.of("cm"), "Manage creative-mode flags for players and permission groups",
      "/creativemanager [gui|active|player <player> [action]|group <group> [action]]",
      "/creativemanager <player|group> <name> <list|check|add|remove> [flag]",
      "allium.gamemode.creative.manage", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Wraps the single creative-manager command.
   */
  public static final List<CommandSpec> CREATIVE_SPECS = List.of(CREATIVEMANAGER);

  /**
   * Two aliases; sets both permission slots but declares no argument specs.
   */
  public static final CommandSpec RTP = new CommandSpec("rtp", "allium", "rtp",
      List.of("tpr", "tprandom"), "Teleport to a random safe spot",
      "/rtp [location] [player]", "/rtp [location] <player>", "allium.rtp",
      "allium.rtp.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to settprandom. The first usage includes center among the properties and the second
   * does not; no argument specs are declared.
   */
  public static final CommandSpec SETTPR = new CommandSpec("settpr", "allium", "rtp",
      List.of("settprandom"), "Set a random teleport location's centre, range, shape and heights",
      "/settpr <location> <center|minrange|maxrange|shape|miny|maxy|world|remove> [value]",
      "/settpr <location> <minrange|maxrange|shape|miny|maxy|world|remove> [value]",
      "allium.settpr", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the two random-teleport commands.
   */
  public static final List<CommandSpec> RTP_SPECS = List.of(RTP, SETTPR);

  /**
   * Answers to price; argument forms live only in the usage strings.
   */
  public static final CommandSpec WORTH = new CommandSpec("worth", "allium", "worth",
      List.of("price"), "Show what items sell for", "/worth [hand|inventory|blocks|item] [amount]",
      "/worth <item> [amount]", "allium.worth", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Both usage slots share the hand/inventory/all/blocks/item form; no argument specs are
   * declared.
   */
  public static final CommandSpec SELL = new CommandSpec("sell", "allium", "worth",
      List.of(), "Sell items for their worth", "/sell <hand|inventory|all|blocks|item> [-][amount][s]",
      "/sell <hand|inventory|all|blocks|item> [-][amount][s]", "allium.sell", null,
      List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The first usage allows hand, the second names an item; no argument specs are declared.
   */
  public static final CommandSpec SETWORTH = new CommandSpec("setworth", "allium", "worth",
      List.of(), "Set what an item sells for", "/setworth [hand|item] <price>",
      "/setworth <item> <price>", "allium.setworth", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the three worth commands.
   */
  public static final List<CommandSpec> WORTH_SPECS = List.of(WORTH, SELL, SETWORTH);

  /**
   * Answers to grenade and tnt; no arguments.
   */
  public static final CommandSpec ANTIOCH = new CommandSpec("antioch", "allium", "explosions",
      List.of("grenade", "tnt"), "Throw primed TNT where you look", "/antioch", "/antioch",
      "allium.antioch", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Two aliases. Type, speed and ride appear only in the usage.
   */
  public static final CommandSpec FIREBALL = new CommandSpec("fireball", "allium", "explosions",
      List.of("fireentity", "fireskull"), "Throw a fireball or another projectile",
      "/fireball [type] [speed] [ride]", "/fireball [type] [speed] [ride]",
      "allium.fireball", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Answers to beecannon; no arguments.
   */
  public static final CommandSpec BEEZOOKA = new CommandSpec("beezooka", "allium", "explosions",
      List.of("beecannon"), "Throw an exploding bee", "/beezooka", "/beezooka",
      "allium.beezooka", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * No aliases or arguments.
   */
  public static final CommandSpec KITTYCANNON = new CommandSpec("kittycannon", "allium",
      "explosions", List.of(), "Throw an exploding kitten", "/kittycannon",
      "/kittycannon", "allium.kittycannon", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * The players in its usage have no argument spec.
   */
  public static final CommandSpec NUKE = new CommandSpec("nuke", "allium", "explosions",
      List.of(), "Rain TNT on players; it breaks no blocks", "/nuke [player...]",
      "/nuke [player...]", "allium.nuke", null, List.of(), List.of(),
      CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Sets both permission slots; player and power appear only in the usage.
   */
  public static final CommandSpec EXPLODE = new CommandSpec("explode", "allium", "explosions",
      List.of(), "Drop an exploding fireball on yourself or a player",
      "/explode [player] [power]", "/explode <player> [power]", "allium.explode",
      "allium.explode.others", List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

  /**
   * Groups the six explosion commands.
   */
  public static final List<CommandSpec> EXPLOSION_SPECS = List.of(
      ANTIOCH, FIREBALL, BEEZOOKA, KITTYCANNON, NUKE, EXPLODE);

  /**
   * Private so the holder of these static specs is never instantiated.
   */
  private CoreCommandSpecs() {}
}
