/*
 * Loads plugin text files and sends them to command senders with keywords and PlaceholderAPI
 * placeholders filled in. A sender's file name comes from fileNameFor, its parsed document from a
 * per-name cache, and send escapes the lines and fills them on the sender's owner thread. On
 * Folia, placeholders are expanded first; a roster is collected only if a line needs it, and
 * rendering is then scheduled back for the sender. The document cache, the rename-failure flag and
 * the unique-player count are shared mutable state, reached only through synchronized methods.
 */
package codes.castled.allium.text;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.GcCommand;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.AlliumPlaceholders;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Sends a text file with its <tt>{keyword}</tt> placeholders filled in from the live server.
 *
 * <p>Every file is parsed into a {@link CustomTextDocument}. A player may get a variant of the
 * file named after them or their group.
 *
 * <p>On Folia, lines that use <tt>{online}</tt> or <tt>{playerlist}</tt> are rendered only after
 * a roster of online players has been collected; other lines are rendered at once.
 */
public final class TextFile {

  /**
   * A keyword with an optional parameter and fallback: <tt>{online}</tt>, <tt>{playerlist}</tt>
   * and <tt>{playerlist:admin:None}</tt>. The parameter is the group, the fallback the text shown
   * when nothing matches. Only <tt>playerlist</tt> takes parameters.
   */
  private static final Pattern KEYWORD = Pattern.compile(
      "\\{([A-Za-z][A-Za-z0-9_]*)(?::([^{}:]*))?(?::([^{}]*))?}");

  /**
   * unique() recounts only when more than this many milliseconds have passed, so a gap of exactly
   * 60000 still reuses the old count.
   */
  private static final long UNIQUE_REFRESH_MILLIS = 60_000L;

  /**
   * A parse together with the file's lastModified and length at read time; a cached parse is
   * reused only while both still match.
   */
  private record Loaded(CustomTextDocument document, long modified, long size) {
  }

  /**
   * Keyed by the base or variant file name, and touched only inside the synchronized
   * document(String).
   */
  private final Map<String, Loaded> loaded = new HashMap<>();

  private final PluginStart plugin;

  private final String fileName;

  private final @Nullable String legacyName;

  /** Whether the one-time file move has already been tried and failed. */
  private boolean renameFailed;

  /** {@link Long#MIN_VALUE} means the offline players have not been counted yet. */
  private long uniqueCountedAt = Long.MIN_VALUE;

  /**
   * Meaningful only once uniqueCountedAt is no longer Long.MIN_VALUE.
   */
  private int uniqueCount;

  public TextFile(PluginStart plugin, String fileName) {
    // With no legacy name, installDefault never renames and only installs the bundled file.
    this(plugin, fileName, null);
  }

  /**
   * @param legacyName an older name for the file; a file found under it is renamed to
   *                   {@code fileName} instead of the bundled default being installed
   */
  public TextFile(PluginStart plugin, String fileName, @Nullable String legacyName) {
    this.plugin = plugin;
    this.fileName = fileName;
    this.legacyName = legacyName;
  }

  public String fileName() {
    return fileName;
  }

  /**
   * Installs the bundled default file, or renames a file under the legacy name rather than
   * leaving it next to the shipped default.
   */
  public synchronized void installDefault() {
    File target = file(fileName);
    if (target.exists()) {
      return;
    }
    // While a legacy file exists, the bundled default is never saved, even after the rename has
    // failed.
    if (legacyName != null && file(legacyName).isFile()) {
      // After one failed move, later calls return at once instead of retrying and logging again.
      if (renameFailed) {
        return;
      }
      try {
        Files.move(file(legacyName).toPath(), target.toPath());
        plugin.logger()
            .info("Renamed " + legacyName + " to " + fileName + ", Essentials' name for it.");
      } catch (IOException | RuntimeException e) {
        renameFailed = true;
        plugin.logger().warning(
            "Could not rename " + legacyName + " to " + fileName + " (" + e.getMessage()
                + "); rename it by hand.");
      }
      return;
    }
    try {
      // Passing false keeps the call from overwriting a file; a missing resource surfaces as
      // IllegalArgumentException.
      plugin.saveResource(fileName, false);
    } catch (IllegalArgumentException e) {
      plugin.logger().warning("The bundled " + fileName + " is missing from the jar.");
    }
  }

  /**
   * The file this sender reads: for a player, a variant named after them if one exists, else one
   * named after their group if one exists; otherwise the base file.
   *
   * @return the file to read, by name
   */
  public String fileNameFor(CommandSender sender) {
    // Non-player senders always get the base name. For rules.txt and player Steve in group Admin,
    // rules_steve.txt is tried, then rules_admin.txt, then rules.txt; the group is looked up only
    // when the name variant is absent.
    if (sender instanceof Player player) {
      // The player's own variant wins over their group's.
      String nameVariant = variant(player.getName());
      if (nameVariant != null && file(nameVariant).isFile()) {
        return nameVariant;
      }
      String groupVariant = variant(PlayerMeta.of(plugin, player).group());
      if (groupVariant != null && file(groupVariant).isFile()) {
        return groupVariant;
      }
    }
    return fileName;
  }

  /**
   * The name of this file's variant for {@code key}: {@code rules.txt} and {@code Group} become
   * {@code rules_group.txt}.
   *
   * <p>The key is trimmed, lowercased, anything outside {@code [a-z0-9_-]} replaced with
   * {@code _}, and cut to 64 characters.
   */
  @Nullable String variant(@Nullable String key) {
    // A null result makes fileNameFor skip this variant.
    if (key == null || key.isBlank()) {
      return null;
    }
    // For example, " Mod Team! " becomes "mod_team_". Different keys can map to the same variant,
    // since "a b" and "a.b" both become "a_b".
    String safe = key.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    if (safe.length() > 64) {
      safe = safe.substring(0, 64);
    }
    // The last dot is used, so rules.v2.txt gives rules.v2_steve.txt, and a name without a dot,
    // motd, gives motd_steve.
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? fileName + "_" + safe
        : fileName.substring(0, dot) + "_" + safe + fileName.substring(dot);
  }

  /** The base file's document, or {@code null} when it does not exist. */
  public @Nullable CustomTextDocument document() {
    return document(fileName);
  }

  /** This sender's own file's document, or {@code null} when it does not exist. */
  public @Nullable CustomTextDocument document(CommandSender sender) {
    return document(fileNameFor(sender));
  }

  /**
   * A file's document by name, or {@code null} when absent. The base file is installed first if
   * missing, and a file is re-read only when its modification time or size changed.
   */
  private synchronized @Nullable CustomTextDocument document(String name) {
    File file = file(name);
    // Only the base file is ever installed; a missing variant just yields null.
    if (name.equals(fileName) && !file.isFile()) {
      installDefault();
    }
    // Read before the existence check so that a deleted file also drops its cache entry.
    Loaded cached = loaded.get(name);
    if (!file.isFile()) {
      loaded.remove(name);
      return null;
    }
    long modified = file.lastModified();
    long size = file.length();
    if (cached != null && modified == cached.modified() && size == cached.size()) {
      return cached.document();
    }
    try {
      // A file that is not valid UTF-8 fails here with an IOException, which the catch below logs.
      CustomTextDocument parsed = CustomTextDocument.parse(
          Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
      loaded.put(name, new Loaded(parsed, modified, size));
      return parsed;
    } catch (IOException | RuntimeException e) {
      // The previous good parse wins; a first read that fails has nothing to fall back to.
      plugin.logger().warning("Could not read " + name + ": " + e.getMessage());
      return cached == null ? null : cached.document();
    }
  }

  private File file(String name) {
    // Every name resolves inside the plugin's data folder; variant names contain no path
    // separators after sanitizing.
    return new File(plugin.getDataFolder(), name);
  }

  /**
   * Sends the lines to the sender on its owner thread: with keywords filled in when
   * {@code placeholders} is set, otherwise only escaped.
   */
  public void send(CommandSender sender,
      List<String> body, boolean placeholders) {
    send(sender, body, placeholders, () -> {
    });
  }

  /**
   * {@link #send(CommandSender, List, boolean)}, then {@code whenSent} once the lines have been
   * sent.
   */
  public void send(CommandSender sender,
      List<String> body, boolean placeholders, Runnable whenSent) {
    // On Folia the player may leave before this runs; nothing is sent then and whenSent is never
    // called.
    BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
      if (BukkitServerThread.isFolia() && sender instanceof Player player && !player.isOnline()) {
        return;
      }
      if (placeholders) {
        // The supplier is always true because the lines are rendered immediately, with no later
        // point at which they could stop being wanted.
        delivery(body).send(sender, () -> true, whenSent);
      } else {
        // The escape itself is the per-line transform here, so keywords and placeholders stay as
        // written.
        sendLines(sender, body, InteractiveText::escape);
        whenSent.run();
      }
    });
  }

  /**
   * Escaped lines that can be sent later; the supplier passed to {@link Delivery#send} decides
   * whether they are still wanted.
   */
  public Delivery delivery(List<String> body) {
    // Escaping happens once, when the Delivery is built, and each Delivery gets its own roster.
    return new Delivery(body.stream().map(InteractiveText::escape).toList());
  }

  /** A file body with the roster used for one delivery. */
  public final class Delivery {

    private final List<String> lines;

    private final TextRoster roster;

    private Delivery(List<String> lines) {
      this.lines = lines;
      this.roster = new TextRoster(plugin);
    }

    public void send(CommandSender sender, BooleanSupplier active) {
      send(sender, active, () -> {
      });
    }

    private void send(CommandSender sender, BooleanSupplier active, Runnable whenSent) {
      // Checked before any work, and again after the asynchronous roster arrives.
      if (!active.getAsBoolean()) {
        return;
      }
      // Off Folia, fill expands placeholders and keywords line by line, counting online players
      // straight from the server.
      if (!BukkitServerThread.isFolia()) {
        sendLines(sender, lines, line -> fill(sender, line));
        whenSent.run();
        return;
      }
      // Placeholders are expanded now, before any roster wait, so a placeholder whose value
      // contains {online} also triggers collection below.
      List<String> preserved = lines.stream()
          .map(line -> expandPlaceholders(sender, line)).toList();
      // Without roster keywords, entries stay null and keyword falls back to the live server for
      // everything else.
      if (!preserved.stream().anyMatch(TextFile::needsRoster)) {
        render(sender, preserved, null, whenSent);
        return;
      }
      // The roster is collected asynchronously and the rendering is scheduled back for the sender
      // with no delay; the second runnable does nothing.
      roster.collect().thenAccept(entries -> BukkitServerThread.runFor(plugin, plugin.getScheduler(),
          sender, () -> {
            // Drops the delivery if the player logged off or the caller stopped wanting it while
            // the roster was being collected.
            if ((!(sender instanceof Player player) || player.isOnline()) && active.getAsBoolean()) {
              render(sender, preserved, roster.visibleTo(sender, entries), whenSent);
            }
          }, () -> {
      }, 0L));
    }
  }

  private static boolean needsRoster(String line) {
    Matcher matcher = KEYWORD.matcher(line);
    while (matcher.find()) {
      // && binds tighter than ||, so any playerlist counts, but online counts only without a
      // parameter; "{online:x}" is left as written and needs no roster.
      if (matcher.group(1).equalsIgnoreCase("playerlist")
          || matcher.group(1).equalsIgnoreCase("online") && matcher.group(2) == null) {
        return true;
      }
    }
    return false;
  }

  private void render(CommandSender sender, List<String> preserved,
      @Nullable List<TextRoster.Entry> entries, Runnable whenSent) {
    sendLines(sender, preserved, line -> fillKeywords(sender, line, entries));
    whenSent.run();
  }

  private void sendLines(CommandSender sender,
      List<String> source, UnaryOperator<String> keywords) {
    for (String raw : source) {
      String filled = keywords.apply(raw);
      // A blank line is sent as a lone space.
      if (sender instanceof Player player && player.spigot() != null) {
        // Only an empty string becomes the single space; a line of spaces is passed to components
        // unchanged.
        player.spigot().sendMessage(filled.isEmpty()
            ? new BaseComponent[] {new TextComponent(" ")}
            : InteractiveText.components(filled));
      } else {
        // No Spigot chat means no hover or click; send the formatted text instead.
        FormattedText fallback = InteractiveText.formatted(filled);
        // An empty formatted line is still sent as an empty message, which keeps the line spacing
        // of the file.
        if (fallback.isEmpty()) {
          sender.sendMessage("");
        } else {
          TextSender.send(sender, fallback);
        }
      }
    }
  }

  /** One line with PlaceholderAPI placeholders expanded first and keywords filled afterward. */
  String fill(CommandSender sender, String line) {
    // Placeholders go first, so a placeholder whose value contains a keyword such as {player} is
    // filled too.
    return fillKeywords(sender, expandPlaceholders(sender, line), null);
  }

  private String expandPlaceholders(CommandSender sender, String line) {
    // The '%' test skips PlaceholderAPI for lines that cannot contain its placeholders; only
    // players are expanded.
    if (line.indexOf('%') >= 0 && sender instanceof Player player
        && plugin.getServer().getPluginManager() != null
        && plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      try {
        return Papi.apply(player, line);
      } catch (LinkageError | RuntimeException ignored) {
        return line;
      }
    }
    return line;
  }

  private String fillKeywords(CommandSender sender, String line,
      @Nullable List<TextRoster.Entry> preloadedEntries) {
    // A line without '{' cannot match KEYWORD and is returned as is.
    if (line.indexOf('{') < 0) {
      return line;
    }
    Player viewer = sender instanceof Player online ? online : null;
    Matcher matcher = KEYWORD.matcher(line);
    StringBuilder out = new StringBuilder();
    // A one-element holder shared by every keyword on the line, so PlayerMeta.of runs at most once
    // per line.
    PlayerMeta.Value[] meta = new PlayerMeta.Value[1];
    while (matcher.find()) {
      // Lowercased, so {Online} and {ONLINE} both match.
      String keyword = matcher.group(1).toLowerCase(Locale.ROOT);
      // "{playerlist:admin:None}" gives group admin and fallback None, and "{playerlist::None}"
      // gives an empty group, which means all groups. Any other keyword with a parameter yields
      // null and stays literal.
      String value = keyword.equals("playerlist")
          ? playerList(sender, matcher.group(2), matcher.group(3), preloadedEntries)
          : matcher.group(2) != null ? null
          : keyword(sender, viewer, keyword, meta, preloadedEntries);
      // Unknown keywords stay as written; angle brackets are stripped from filled values.
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null
          ? matcher.group()
          : value.replace("<", "").replace(">", "")));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  private @Nullable String keyword(CommandSender sender, @Nullable Player viewer,
      String keyword, PlayerMeta.Value[] meta,
      @Nullable List<TextRoster.Entry> preloadedEntries) {
    Server server = plugin.getServer();
    return switch (keyword) {
      case "player", "username" -> sender.getName();
      case "displayname" -> viewer == null ? sender.getName() : viewer.getDisplayName();
      // Without a nickname, the display name, then the sender's name.
      case "nickname" -> {
        String nick = placeholder(viewer, "nickname");
        yield nick.isEmpty() && viewer != null ? viewer.getDisplayName()
            : nick.isEmpty() ? sender.getName() : nick;
      }
      case "prefix", "suffix", "group" -> {
        if (viewer == null) {
          yield "";
        }
        // Filled only when a prefix, suffix or group keyword actually appears.
        if (meta[0] == null) {
          meta[0] = PlayerMeta.of(plugin, viewer);
        }
        yield switch (keyword) {
          case "prefix" -> meta[0].prefix();
          case "suffix" -> meta[0].suffix();
          default -> meta[0].group();
        };
      }
      case "balance" -> placeholder(viewer, "balance_display");
      case "mails" -> placeholder(viewer, "mail_unread");
      case "playtime" -> placeholder(viewer, "playtime");
      case "world", "worldname" -> viewer != null && viewer.getWorld() != null
          ? viewer.getWorld().getName() : "";
      case "coords" -> {
        if (viewer == null) {
          yield "";
        }
        Location where = viewer.getLocation();
        // Block coordinates, for example "12, 64, -7".
        yield where.getBlockX() + ", " + where.getBlockY() + ", " + where.getBlockZ();
      }
      case "worldtime12" -> placeholder(viewer, "world_time");
      case "worldtime24" -> placeholder(viewer, "world_time_24");
      case "worlddate" -> placeholder(viewer, "world_date");
      // Preloaded entries were already cut down by visibleTo, so their size is the count this
      // sender may see.
      case "online" -> preloadedEntries != null ? Integer.toString(preloadedEntries.size())
          : Long.toString(server.getOnlinePlayers().stream()
              .filter(player -> PlayerNameVisibility.canSee(sender, player)).count());
      case "max", "maxplayers" -> Integer.toString(server.getMaxPlayers());
      case "unique" -> Integer.toString(unique());
      case "worlds" -> server.getWorlds().stream().map(WorldInfo::getName)
          .collect(Collectors.joining(", "));
      // Uses the JVM's default locale and time zone.
      case "time" -> DateFormat.getTimeInstance(DateFormat.MEDIUM)
          .format(new Date());
      case "date" -> DateFormat.getDateInstance(DateFormat.MEDIUM)
          .format(new Date());
      case "tps" -> GcCommand.tps();
      case "uptime" -> GcCommand.formatDuration(
          ManagementFactory.getRuntimeMXBean().getUptime());
      // Empty for a sender that is not a player.
      case "ip", "address" -> {
        // "ip" gives the numeric address and falls back to the host string when the address is
        // unresolved; "address" always uses getHostString, which does no reverse lookup.
        InetSocketAddress address = viewer == null ? null : viewer.getAddress();
        yield address == null ? ""
            : keyword.equals("ip") && address.getAddress() != null
                ? address.getAddress().getHostAddress() : address.getHostString();
      }
      // Lists only enabled plugins, sorted without regard to case; a missing plugin manager gives
      // an empty list.
      case "plugins" -> Arrays.stream(
              server.getPluginManager() == null ? new Plugin[0] : server.getPluginManager().getPlugins())
          .filter(Plugin::isEnabled).map(Plugin::getName)
          .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
      case "version" -> server.getVersion();
      case "server" -> server.getName();
      // Unknown keywords are left as written.
      default -> null;
    };
  }

  /**
   * The names of the online players the sender can see, optionally of one group, or
   * {@code emptyLine} when there are none and one is given.
   */
  private String playerList(CommandSender sender, @Nullable String groupFilter,
      @Nullable String emptyLine, @Nullable List<TextRoster.Entry> preloadedEntries) {
    // An empty or all-space group means every visible player.
    String wanted = groupFilter == null ? "" : groupFilter.trim();
    // Preloaded entries keep the roster's order and names. The live branch checks visibility,
    // compares each player's group, sorts by name and strips formatting from display names.
    String names = preloadedEntries != null ? preloadedEntries.stream()
        .filter(entry -> wanted.isEmpty() || wanted.equalsIgnoreCase(entry.group()))
        .map(TextRoster.Entry::displayName)
        .collect(Collectors.joining(", "))
        : plugin.getServer().getOnlinePlayers().stream()
        .filter(online -> PlayerNameVisibility.canSee(sender, online))
        .filter(online -> wanted.isEmpty()
            || wanted.equalsIgnoreCase(PlayerMeta.of(plugin, online).group()))
        .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
        .map(online -> TextFormatter.stripFormatting(online.getDisplayName()))
        .collect(Collectors.joining(", "));
    // With nobody listed, "{playerlist}" becomes "" while "{playerlist::Nobody}" becomes "Nobody".
    return names.isEmpty() && emptyLine != null ? emptyLine : names;
  }

  /** An Allium placeholder for the player, or "" when there is no player or value. */
  private String placeholder(@Nullable Player viewer, String keyword) {
    AlliumPlaceholders placeholders = plugin.getPlaceholders();
    // Returning "" rather than null means the keyword is replaced by nothing instead of being left
    // as written.
    if (viewer == null || placeholders == null) {
      return "";
    }
    String value = placeholders.request(viewer, keyword);
    return value == null ? "" : value;
  }

  /** The number of offline players, recounted at most once a minute. */
  private synchronized int unique() {
    long now = System.currentTimeMillis();
    // The sentinel test must come first: now minus Long.MIN_VALUE overflows to a negative number,
    // so the elapsed-time test alone would never trigger the first count.
    if (uniqueCountedAt == Long.MIN_VALUE || now - uniqueCountedAt > UNIQUE_REFRESH_MILLIS) {
      OfflinePlayer[] players = plugin.getServer().getOfflinePlayers();
      // A null array counts as zero players.
      uniqueCount = players == null ? 0 : players.length;
      uniqueCountedAt = now;
    }
    return uniqueCount;
  }

  /**
   * Holds the only reference to PlaceholderAPI, reached only after the enabled check in
   * expandPlaceholders.
   */
  private static final class Papi {

    static String apply(Player player, String line) {
      return PlaceholderAPI.setPlaceholders(player, line);
    }
  }
}
