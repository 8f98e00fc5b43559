/*
 * Serves the info, rules, motd and custom text files from the plugin data folder as paged chat
 * output, shows the motd to players shortly after they join, and runs a repeating broadcast timer
 * over the sections of broadcasts.txt. Commands enter through handles and execute, which route to
 * show for the text files and to broadcasts for the timer controls. Both load a file through read,
 * which may swap in a per-player variant, and print through send, which fills in placeholders.
 * reload must run before the timer or the broadcasts command is used, since it builds the rotation
 * and sets interval, minimum and scheduled. Tab completion follows the same routing.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.broadcast.BroadcastRotation;
import codes.castled.allium.customtext.CustomTextDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

final class LegacyTextModule implements Listener {
    private static final String BROADCASTS = "broadcasts.txt";
    private static final String RECEIVE = "allium.broadcasts.receive";
    /**
     * Matches opening or closing click, hover, gradient and rainbow tags, with optional colon
     * arguments that may be quoted, plus hex colour tags such as <#ff00aa>; the possessive
     * quantifier stops the argument scan from backtracking.
     */
    private static final Pattern FORMAT_TAG = Pattern.compile("<(?:/?(?:click|hover|gradient|rainbow)(?::(?:\"[^\"]*\"|'[^']*'|[^\"'<>])*+)?|#[0-9a-fA-F]{6})>",
            Pattern.CASE_INSENSITIVE);

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyModerationModule moderation;
    /**
     * Set by reload; the timer and the broadcasts command both read and advance this one instance.
     */
    private BroadcastRotation rotation;
    private BukkitTask timer;
    private long interval;
    private int minimum;
    private boolean scheduled;

    LegacyTextModule(JavaPlugin plugin, LegacyConfigManager config, LegacyModerationModule moderation) {
        this.plugin = plugin;
        this.config = config;
        this.moderation = moderation;
    }

    void reload() {
        // Cancelling first means a second reload never leaves the old timer running beside the new
        // one.
        stop();
        FileConfiguration values = config.raw();
        // Clamped to 10..86400 seconds, so a configured 5 becomes 10 and 100000 becomes 86400.
        interval = Math.max(10L, Math.min(86400L, values.getLong("broadcasts.interval-seconds", 300L)));
        // Negative values become 0, which lets the timer fire even when nobody visible is online.
        minimum = Math.max(0, values.getInt("broadcasts.minimum-players", 1));
        scheduled = values.getBoolean("broadcasts.enabled", false);
        // A missing or unparseable order falls back to sequential.
        BroadcastRotation.Order order = BroadcastRotation.Order.parse(values.getString("broadcasts.order"))
                .orElse(BroadcastRotation.Order.SEQUENTIAL);
        // A new rotation is built on every reload, so whatever position the previous one held is
        // dropped.
        rotation = new BroadcastRotation(order, ThreadLocalRandom.current());
        if (scheduled) {
            // The first delay and the period are both interval * 20 ticks, so 300 seconds gives
            // 6000 ticks.
            timer = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                // Vanished players do not count toward the minimum, so with minimum 1 a server
                // holding only vanished players gets no broadcasts.
                long visible = plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> !moderation.isVanished(p.getUniqueId())).count();
                if (visible >= minimum) {
                    // The file is reread on every tick so edits apply without a reload; if it
                    // cannot be read, read returns null and broadcastNames turns that into an
                    // empty list.
                    CustomTextDocument document = read(BROADCASTS, null);
                    rotation.next(broadcastNames(document)).ifPresent(name -> announce(document, name));
                }
            }, interval * 20L, interval * 20L);
        }
    }

    void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!config.raw().getBoolean("motd.show-on-join", true)) {
            return;
        }
        Player joined = event.getPlayer();
        UUID playerId = joined.getUniqueId();
        // The delay is clamped to 0..200 ticks.
        long delay = Math.max(0L, Math.min(200L, config.raw().getLong("motd.join-delay-ticks", 10L)));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Looking the player up again and comparing identity with joined skips the message if
            // they left, or left and rejoined as a new Player, before the delay ran; the config
            // flag is checked again in case it changed meanwhile.
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || player != joined || !player.isOnline() || !player.hasPermission("allium.motd")
                    || !config.raw().getBoolean("motd.show-on-join", true)) {
                return;
            }
            CustomTextDocument document = read("motd.txt", player);
            if (document != null) {
                // Only the first page of the motd index is sent on join.
                send(player, CustomTextDocument.page(document.index(), 1).lines());
            }
        }, delay);
    }

    boolean handles(String command) {
        // Claims the four text-file commands plus inform and broadcasts; file returns null for
        // anything else.
        return file(command) != null || "inform".equals(command) || "broadcasts".equals(command);
    }

    boolean execute(CommandSender sender, String command, String[] args) {
        if ("broadcasts".equals(command)) {
            return broadcasts(sender, args);
        }
        if ("inform".equals(command)) {
            // inform takes a target player and then at most a section and a page for info.txt.
            if (args.length < 1 || args.length > 3) {
                return false;
            }
            Player player = visiblePlayer(sender, args[0]);
            if (player == null) {
                sender.sendMessage("That player is not online.");
                return true;
            }
            // The target is the viewer, so their personal info file is chosen and they receive the
            // text, while errors go back to the sender.
            return show(player, sender, "info", Arrays.copyOfRange(args, 1, args.length));
        }
        return show(sender, sender, command, args);
    }

    private boolean show(CommandSender viewer, CommandSender sender, String command, String[] args) {
        // At most a section and a page; a second argument that is not a page number gives the
        // usage message.
        if (args.length > 2 || (args.length == 2 && !isPage(args[1]))) {
            return false;
        }
        String filename = file(command);
        CustomTextDocument document = read(filename, viewer);
        if (document == null) {
            sender.sendMessage(filename + " could not be read. Check the console.");
            return true;
        }
        String section = args.length == 0 ? null : args[0];
        // isPage allows only up to six digits, so parseInt cannot overflow here.
        int page = args.length == 2 ? Integer.parseInt(args[1]) : 1;
        // A lone number means a page of the index unless the document has a section with that
        // name; for example, "/rules 2" shows index page 2 when no section is called 2.
        if (args.length == 1 && isPage(section) && !document.section(section).isPresent()) {
            page = Integer.parseInt(section);
            section = null;
        }
        List<String> lines = section == null ? document.index() : document.section(section).orElse(null);
        // A named section that is missing or empty is reported to the sender.
        if (lines == null || (section != null && lines.isEmpty())) {
            sender.sendMessage("No text was found for '" + section + "'.");
            return true;
        }
        // Reaching here means the index itself is empty, so the primary section names are listed
        // in its place.
        if (lines.isEmpty()) {
            List<String> names = primaryNames(document);
            viewer.sendMessage(names.isEmpty() ? filename + " has nothing to show yet."
                    : "Sections: " + String.join(", ", names));
            return true;
        }
        CustomTextDocument.Page shown = CustomTextDocument.page(lines, page);
        send(viewer, shown.lines());
        if (shown.pages() > 1) {
            // The footer command uses the section's primary name, so an alias typed by the player
            // turns into the main name; get() relies on the section having been found above.
            String path = "/" + command + " " + (section == null ? "" : document.primaryName(section).get() + " ");
            // The Prev and Next commands are null on the first and last page respectively.
            LegacyCompat.sendHelpFooter(viewer,
                    "Prev", shown.page() > 1 ? path + (shown.page() - 1) : null,
                    "Page " + shown.page() + "/" + shown.pages(),
                    "Next", shown.page() < shown.pages() ? path + (shown.page() + 1) : null);
        }
        return true;
    }

    private boolean broadcasts(CommandSender sender, String[] args) {
        CustomTextDocument document = read(BROADCASTS, null);
        List<String> names = broadcastNames(document);
        if (args.length == 0) {
            sender.sendMessage("Timed broadcasts " + (scheduled ? "on" : "off") + " (" + interval + "s, "
                    + rotation.order().name().toLowerCase(Locale.ROOT) + ", minimum players " + minimum + ").");
            sender.sendMessage("Broadcasts: " + (names.isEmpty() ? "-" : String.join(", ", names)));
            return true;
        }
        String name;
        if (args.length == 1 && "next".equalsIgnoreCase(args[0])) {
            // This advances the same rotation the timer uses, so a manual next also shifts what
            // the timer sends next.
            name = rotation.next(names).orElse(null);
        } else if (args.length == 2 && "send".equalsIgnoreCase(args[0])) {
            // The argument may be a section name or an alias, resolved to its primary name.
            name = document == null ? null : document.primaryName(args[1]).orElse(null);
        } else {
            return false;
        }
        // announce returns false for an empty section, which is reported the same as a missing
        // one.
        if (name == null || !announce(document, name)) {
            sender.sendMessage("No matching broadcast was found.");
        } else {
            sender.sendMessage("Sent broadcast '" + name + "'.");
        }
        return true;
    }

    private boolean announce(CustomTextDocument document, String name) {
        // A missing section is treated as empty.
        List<String> lines = document.section(name).orElse(Collections.emptyList());
        if (lines.isEmpty()) {
            return false;
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.hasPermission(RECEIVE)) {
                send(player, lines);
            }
        }
        // The console always gets a copy, whatever the permissions.
        send(plugin.getServer().getConsoleSender(), lines);
        return true;
    }

    /**
     * Suggestions come from the same files the sender would read, so a player's personal variant
     * shapes their own suggestions.
     */
    List<String> complete(CommandSender sender, String command, String[] args) {
        if ("broadcasts".equals(command)) {
            if (args.length == 1) {
                return filter(Arrays.asList("send", "next"), args[0]);
            }
            if (args.length == 2 && "send".equalsIgnoreCase(args[0])) {
                CustomTextDocument document = read(BROADCASTS, null);
                // Unlike the status listing, this suggests every section name, aliases and empty
                // sections included.
                return document == null ? Collections.emptyList() : filter(document.sectionNames(), args[1]);
            }
        } else if ("inform".equals(command)) {
            if (args.length == 1) {
                List<String> names = new ArrayList<>();
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    // Players hidden from a player sender are not suggested; the console sees all.
                    if (canSee(sender, player)) {
                        names.add(player.getName());
                    }
                }
                return filter(names, args[0]);
            }
            if (args.length == 2) {
                Player player = visiblePlayer(sender, args[0]);
                if (player != null) {
                    return completeSection(player, "info.txt", args[1]);
                }
            }
        } else if (args.length == 1) {
            // For text-file commands only the first argument, the section, is completed.
            return completeSection(sender, file(command), args[0]);
        }
        return Collections.emptyList();
    }

    private List<String> completeSection(CommandSender viewer, String filename, String prefix) {
        CustomTextDocument document = read(filename, viewer);
        return document == null ? Collections.emptyList() : filter(document.sectionNames(), prefix);
    }

    private Player visiblePlayer(CommandSender sender, String name) {
        Player player = plugin.getServer().getPlayerExact(name);
        // The same visibility rule applies, so inform cannot reach a player hidden from the sender
        // by typing their name.
        return player == null || !canSee(sender, player) ? null : player;
    }

    private boolean canSee(CommandSender sender, Player player) {
        // Non-player senders, such as the console, can see everyone.
        return !(sender instanceof Player) || ((Player) sender).canSee(player);
    }

    private CustomTextDocument read(String filename, CommandSender viewer) {
        File file = new File(plugin.getDataFolder(), filename);
        // Fall back to the older customtext.txt name when custom.txt is missing.
        if ("custom.txt".equals(filename) && !file.exists()) {
            File old = new File(file.getParentFile(), "customtext.txt");
            if (old.isFile()) {
                file = old;
            }
        }
        if (viewer instanceof Player) {
            String playerName = viewer.getName().toLowerCase(Locale.ROOT);
            // The lowercased name must be 1 to 32 letters, digits, underscores, dots or dashes
            // before it goes into a file name, so it cannot carry path separators.
            if (playerName.matches("[a-z0-9_.-]{1,32}")) {
                // For viewer Steve reading rules.txt this checks rules_steve.txt; it is built from
                // filename, so after the customtext.txt fallback it still looks for
                // custom_steve.txt.
                File personal = new File(file.getParentFile(), filename.replace(".txt", "_" + playerName + ".txt"));
                if (personal.isFile()) {
                    file = personal;
                }
            }
        }
        try {
            return CustomTextDocument.parse(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
            // The failure is logged and null returned; callers then report it or skip their
            // output.
            return null;
        }
    }

    private void send(CommandSender receiver, List<String> lines) {
        // Placeholder values are worked out once per call, not per line.
        String displayName = receiver instanceof Player ? ((Player) receiver).getDisplayName() : receiver.getName();
        String online = Integer.toString(plugin.getServer().getOnlinePlayers().size());
        String max = Integer.toString(plugin.getServer().getMaxPlayers());
        for (String line : lines) {
            String trimmed = line.trim();
            // A line that looks like a JSON object goes to sendJson; if that returns false, the
            // line falls through and is sent as text.
            if (trimmed.startsWith("{\"") && trimmed.endsWith("}") && LegacyCompat.sendJson(receiver, trimmed)) {
                continue;
            }
            // Strip MiniMessage-style tags; these commands send plain legacy text.
            String text = FORMAT_TAG.matcher(line)
                    .replaceAll("")
                    .replace("{server}", plugin.getServer().getName())
                    .replace("{online}", online)
                    .replace("{max}", max)
                    .replace("{displayname}", displayName)
                    .replace("{player}", receiver.getName());
            receiver.sendMessage(LegacyCompat.color(text));
        }
    }

    /**
     * Only primary names whose sections have lines, so aliases and empty sections never enter the
     * rotation.
     */
    private static List<String> broadcastNames(CustomTextDocument document) {
        if (document == null) {
            return Collections.emptyList();
        }
        return primaryNames(document).stream()
                .filter(name -> !document.section(name).get().isEmpty())
                .collect(Collectors.toList());
    }

    private static List<String> primaryNames(CustomTextDocument document) {
        return document.sectionNames().stream()
                .filter(name -> document.primaryName(name).get().equals(name))
                .collect(Collectors.toList());
    }

    private static List<String> filter(List<String> names, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match, capped at 64 suggestions.
        return names.stream().filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lower)).limit(64).collect(Collectors.toList());
    }

    private static boolean isPage(String raw) {
        // One to six digits, so the largest accepted value is 999999.
        return raw.matches("[0-9]{1,6}");
    }

    /**
     * Commands outside the four text files map to null, which handles relies on to reject them.
     */
    private static String file(String command) {
        switch (command) {
            case "info": return "info.txt";
            case "rules": return "rules.txt";
            case "motd": return "motd.txt";
            case "customtext": return "custom.txt";
            default: return null;
        }
    }
}
