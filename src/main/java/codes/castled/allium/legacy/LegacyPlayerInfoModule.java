/*
 * Tracks per-player information across joins and quits and serves the player-facing info and
 * social commands on top of it. Join, quit, move and chat listeners update in-memory maps keyed by
 * UUID (names, session starts, accrued playtime, quit times, locations, nicknames, AFK reasons,
 * ignore sets, mailboxes), and the command handlers read and change those same maps. Most maps are
 * loaded from player-info-legacy.yml by loadInfo, and saveInfo rewrites the whole file after each
 * lasting change and on every quit, while AFK reasons and open sessions live only in memory.
 * enable must run before the listeners fire so that already-online players get sessions, and
 * disable closes every open session before its final save. Commands enter through handles,
 * onCommand and onTabComplete, and nickname editing and alt tracking are handed to the editor and
 * alts helpers built in the constructor.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player information, privacy, social tools and the nickname editor: /list,
 * /seen, /whois, /near, /playtime, /afk, /ignore+/unignore, /mail,
 * /nick+/editnick, /altexempt, /realname.
 */
final class LegacyPlayerInfoModule implements Listener {

    /**
     * Owning plugin, used for the server handle, the data folder holding the YAML file, and the
     * logger.
     */
    private final JavaPlugin plugin;
    /**
     * Consulted for vanish and mute state in /list, /seen, /near and /whois; this module only
     * reads that state.
     */
    private final LegacyModerationModule moderation;
    /**
     * Read only by /whois to show the target's balance.
     */
    private final LegacyEconomyModule economy;
    /**
     * Source of prefixed and keyed message output; it is also handed to the editor and alts
     * helpers.
     */
    private final LegacyMessageManager messages;

    // last-known names
    private final Map<UUID, String> lastNames = new HashMap<>();
    // playtime: sessions are open while online; closed time accumulates here
    private final Map<UUID, Long> sessionStart = new HashMap<>();
    /**
     * Holds the playtime of closed sessions only. recordQuit folds a session in when it closes,
     * and totalPlaytimeMs adds the still-open session on top.
     */
    private final Map<UUID, Long> savedPlaytimeMs = new HashMap<>();
    /**
     * Set by recordQuit to the quit time; /seen prefers it over the server's last-played value.
     */
    private final Map<UUID, Long> lastSeenMs = new HashMap<>(); // quit time
    /**
     * Holds a cloned location taken at quit, and saveInfo writes it under last-location in the
     * YAML file.
     */
    private final Map<UUID, Location> lastLocations = new HashMap<>();
    /**
     * Kept exactly as typed, with color codes; applyNick and /whois pass it through
     * LegacyCompat.color when it is shown.
     */
    private final Map<UUID, String> nicknames = new HashMap<>(); // raw (color-coded) nicknames
    /**
     * Built in the constructor with a reference back to this module, so it can call the editor
     * facade methods further down.
     */
    private final LegacyNicknameEditor editor;
    /**
     * Receives resolvePlayer as its name lookup, so it resolves names the same way the commands in
     * this module do.
     */
    private final LegacyAlts alts;
    /**
     * A present key means the player is AFK, and the value may be an empty string when no reason
     * was given. Never written to disk.
     */
    private final Map<UUID, String> afkReasons = new ConcurrentHashMap<>();
    /**
     * Maps a recipient's UUID to the set of senders they ignore. /unignore removes empty sets, so
     * a missing key and an empty set both mean nobody is ignored.
     */
    private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
    /**
     * Each entry is a preformatted "sender: text" line, and both /mail send and systemMail cap a
     * mailbox at 50 entries.
     */
    private final Map<UUID, List<String>> mailboxes = new HashMap<>();

    /**
     * Only wires the collaborators; no data is loaded until enable or reload runs.
     */
    LegacyPlayerInfoModule(JavaPlugin plugin, LegacyModerationModule moderation,
                           LegacyEconomyModule economy, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.moderation = moderation;
        this.economy = economy;
        this.messages = messages;
        this.editor = new LegacyNicknameEditor(this, messages);
        // The method reference calls resolvePlayer on each use, so alts always sees the current
        // contents of lastNames, including names loaded later by loadInfo.
        this.alts = new LegacyAlts(plugin, messages, this::resolvePlayer);
    }

    /**
     * All single-line feedback goes through the prefixed sender, while multi-line output such as
     * the /whois card and the mailbox listing calls sendMessage directly, so those lines carry no
     * prefix.
     */
    private void send(CommandSender recipient, String message) {
        messages.sendPrefixed(recipient, message);
    }

    /**
     * Loads disk state first, because loadInfo clears lastNames and would otherwise wipe the names
     * recorded for online players in the loop below.
     */
    void enable() {
        loadInfo();
        alts.load();
        long now = System.currentTimeMillis();
        // Players who are already online fire no join event, so their sessions are opened here,
        // all with the same timestamp.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            sessionStart.put(p.getUniqueId(), now);
            lastNames.put(p.getUniqueId(), p.getName());
            applyNick(p);
        }
    }

    /** Re-read persisted info data from disk. */
    void reload() {
        // Unlike enable, this keeps open sessions and AFK reasons, because loadInfo never clears
        // sessionStart or afkReasons. lastNames is cleared and refilled from disk, so a name
        // cached since the last save is gone until that player joins or quits again.
        loadInfo();
        alts.load();
    }

    LegacyAlts alts() {
        return alts;
    }

    /** Append a linked-accounts line when alt detection is enabled. */
    private void sendAlts(CommandSender sender, UUID id) {
        // Both this check and the empty-list check below add nothing silently, so callers can call
        // the method right after their own permission check.
        if (!alts.enabled()) {
            return;
        }
        List<String> linked = alts.linkedNames(id);
        if (!linked.isEmpty()) {
            // The key selects a configurable message with the given default, and {accounts} is
            // replaced by the comma-joined names, for example "Alt1, Alt2".
            messages.send(sender, "info.whois.alts", "&7Alt accounts: &f{accounts}",
                    "{accounts}", String.join(", ", linked));
        }
    }

    /**
     * Closes every session before the single save so that the playtime, last-seen time and name of
     * each online player reach disk. The save must come after the loop.
     */
    void disable() {
        long now = System.currentTimeMillis();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            recordQuit(p, now);
        }
        saveInfo();
        // Clearing this memory-only state means a later enable starts with nobody AFK and opens
        // fresh sessions.
        afkReasons.clear();
        sessionStart.clear();
    }

    /** Does {@code recipient} ignore {@code sender}? */
    boolean isIgnoring(UUID recipient, UUID sender) {
        // Returns false for recipients with no ignore entry. The direction matters: isIgnoring(a,
        // b) says nothing about whether b ignores a.
        Set<UUID> set = ignores.get(recipient);
        return set != null && set.contains(sender);
    }

    String nicknameOf(UUID id) {
        // Returns the raw color-coded nickname, or null when none is set.
        return nicknames.get(id);
    }

    // -- editor support: queries over cached/known player data --

    /** Last-known names of every player seen this session or on disk. */
    Map<UUID, String> knownPlayerNames() {
        // The view is backed by the live map, so it reflects later joins and reloads, but callers
        // cannot change it.
        return Collections.unmodifiableMap(lastNames);
    }

    /** Epoch ms a player was last seen (0 if unknown). */
    long lastSeenOf(UUID id) {
        // Also returns 0 for a stored quit time that was not positive, since loadInfo never loads
        // such values.
        Long seen = lastSeenMs.get(id);
        return seen != null ? seen : 0L;
    }

    /** Resolve a <u>cached/known</u> player name to a UUID without any remote lookup. */
    UUID findKnownPlayerId(String name) {
        // Scans every cached name case-insensitively. If two UUIDs are cached under the same name,
        // for example "steve" and "Steve", the result is null rather than either one.
        UUID match = null;
        for (Map.Entry<UUID, String> entry : lastNames.entrySet()) {
            if (!name.equalsIgnoreCase(entry.getValue())) {
                continue;
            }
            if (match != null) {
                return null; // ambiguous
            }
            match = entry.getKey();
        }
        return match;
    }

    // -- join / quit / move / chat --

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        // Refreshes the cached name so that a renamed account resolves by its current name.
        lastNames.put(id, p.getName());
        // Opens the session, and recordQuit later closes it into savedPlaytimeMs.
        sessionStart.put(id, System.currentTimeMillis());
        // Reapplies any stored nickname to the new display name, and does nothing when none is
        // set.
        applyNick(p);

        // Only notifies the player; the mail stays stored until /mail clear removes it.
        List<String> mail = mailboxes.get(id);
        if (mail != null && !mail.isEmpty()) {
            send(p, ChatColor.LIGHT_PURPLE + "You have "
                    + ChatColor.WHITE + mail.size() + ChatColor.LIGHT_PURPLE + " unread mail message(s). Use "
                    + ChatColor.WHITE + "/mail read" + ChatColor.LIGHT_PURPLE + ".");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Saves on every quit, so if the process dies only the sessions still open at that moment
        // are lost.
        recordQuit(event.getPlayer(), System.currentTimeMillis());
        saveInfo();
    }

    /**
     * MONITOR priority combined with ignoreCancelled means only moves that are not cancelled clear
     * AFK.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Returns early for events with a missing from or to location, because the
        // block-coordinate calls below need both.
        if (event.getTo() == null || event.getFrom() == null) {
            return;
        }
        // Any horizontal translation clears AFK (head turning etc. does not).
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            clearAfkIfActive(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        // AFK is cleared for every sender, including exempt ones, before the early return below.
        clearAfkIfActive(sender);
        // Senders with this permission reach every recipient, including players who ignore them.
        if (sender.hasPermission("allium.chat.ignoreexempt")) {
            return;
        }
        // Removing through the iterator edits the event's recipient set in place without a
        // ConcurrentModificationException.
        Iterator<Player> it = event.getRecipients().iterator();
        while (it.hasNext()) {
            Player recipient = it.next();
            if (isIgnoring(recipient.getUniqueId(), sender.getUniqueId())) {
                it.remove();
            }
        }
    }

    // -- commands --

    boolean handles(String name) {
        // Must list the same names as the switch in onCommand; a name accepted here but missing
        // there falls through to false.
        switch (name) {
            case "list": case "seen": case "whois": case "near": case "playtime":
            case "afk": case "ignore": case "unignore": case "mail": case "nick":
            case "editnick": case "realname": case "altexempt":
                return true;
            default:
                return false;
        }
    }

    /**
     * Every handler sends its own feedback and returns true, so only an unknown name yields false.
     */
    boolean onCommand(CommandSender sender, String name, String[] args) {
        switch (name) {
            case "list": return handleList(sender);
            case "seen": return handleSeen(sender, args);
            case "whois": return handleWhois(sender, args);
            case "near": return handleNear(sender, args);
            case "playtime": return handlePlaytime(sender, args);
            case "afk": return handleAfk(sender, args);
            case "ignore": return handleIgnore(sender, args, true);
            case "unignore": return handleIgnore(sender, args, false);
            case "mail": return handleMail(sender, args);
            case "nick": return handleNick(sender, args);
            // The editor receives findOnline as its lookup, so /editnick can only target players
            // who are online.
            case "editnick": return editor.command(sender, args, this::findOnline);
            case "altexempt": return alts.command(sender, args);
            case "realname": return handleRealName(sender, args);
            default: return false;
        }
    }

    /**
     * args.length counts the argument being completed, so 1 means the first argument, and prefix
     * is the text typed for it so far.
     */
    List<String> onTabComplete(CommandSender sender, String name, String[] args, String prefix) {
        switch (name) {
            case "seen": case "whois": case "playtime": case "ignore": case "unignore":
                return args.length == 1 ? onlinePlayers(prefix) : Collections.emptyList();
            case "nick":
                // For /nick the player is the second argument, after the nickname.
                return args.length == 2 ? onlinePlayers(prefix) : Collections.emptyList();
            case "altexempt":
                return alts.complete(sender, args, prefix);
            case "editnick":
                // Only senders who may edit other players' nicknames get name suggestions.
                return (args.length == 1 && sender.hasPermission("allium.nick.others"))
                        ? onlinePlayers(prefix) : Collections.emptyList();
            case "mail":
                if (args.length == 1) {
                    // Offers the three subcommands, so a prefix of "se" yields only "send".
                    return filter(Arrays.asList("read", "send", "clear"), prefix);
                }
                if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
                    return onlinePlayers(prefix);
                }
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    // -- /list --
    private boolean handleList(CommandSender sender) {
        // Every handler starts with its permission check and returns true after the denial, so
        // Bukkit shows no usage text of its own.
        if (!sender.hasPermission("allium.list")) {
            send(sender, ChatColor.RED + "You do not have permission to use /list.");
            return true;
        }
        // Vanished players are hidden unless the viewer may see them. Because of this, the [V] tag
        // added below only ever appears for such viewers.
        boolean seeVanished = sender.hasPermission("allium.vanish.see");
        List<String> visible = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (moderation.isVanished(p.getUniqueId()) && !seeVanished) {
                continue;
            }
            String label = p.getName();
            if (afkReasons.containsKey(p.getUniqueId())) {
                // Switching back to white after the gray tag keeps the following separator and
                // names white.
                label += ChatColor.GRAY + " [AFK]" + ChatColor.WHITE;
            }
            if (moderation.isVanished(p.getUniqueId())) {
                label += ChatColor.GRAY + " [V]" + ChatColor.WHITE;
            }
            visible.add(label);
        }
        // Each label starts with the player's name and the tags only follow it, so this sort
        // orders the list by name.
        Collections.sort(visible);
        // The count covers only the players shown, for example "Online (3/20)" when one of four
        // online players is hidden; the maximum comes from the server.
        send(sender, ChatColor.LIGHT_PURPLE + "Online (" + visible.size() + "/"
                + plugin.getServer().getMaxPlayers() + "): " + ChatColor.WHITE
                + (visible.isEmpty() ? "none" : joinList(visible, ", ")));
        return true;
    }

    // -- /seen --
    private boolean handleSeen(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.seen")) {
            send(sender, ChatColor.RED + "You do not have permission to use /seen.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/seen <player>");
            return true;
        }

        // An online target who is vanished, when the sender cannot see vanished players, falls
        // through to the offline branch and is reported by the last recorded quit time, as if
        // offline.
        Player online = findOnline(args[0]);
        if (online != null && (!moderation.isVanished(online.getUniqueId())
                || sender.hasPermission("allium.vanish.see"))) {
            // Falls back to the current time, which gives a zero duration, when no session was
            // ever opened for this player.
            long start = sessionStart.containsKey(online.getUniqueId())
                    ? sessionStart.get(online.getUniqueId()) : System.currentTimeMillis();
            send(sender, ChatColor.GREEN + online.getName() + " is online (for "
                    + LegacyCompat.formatDuration(System.currentTimeMillis() - start) + ").");
            if (sender.hasPermission("allium.seen.alts")) {
                sendAlts(sender, online.getUniqueId());
            }
            return true;
        }

        // A null result means no online, cached or previously played account matches the name.
        OfflinePlayer op = resolvePlayer(args[0]);
        if (op == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' has never joined.");
            return true;
        }
        // This module's own quit time wins; otherwise the server's last-played value is used, and
        // a value of 0 or less leads to the no-record message.
        long last = lastSeenMs.containsKey(op.getUniqueId())
                ? lastSeenMs.get(op.getUniqueId()) : op.getLastPlayed();
        if (last <= 0L) {
            send(sender, ChatColor.RED + "No last-seen record for '" + args[0] + "'.");
            return true;
        }
        // An OfflinePlayer's name can be null, so the name as typed is shown instead.
        String name = op.getName() != null ? op.getName() : args[0];
        // The difference is clamped at zero, so a clock set backwards never prints a negative
        // duration.
        send(sender, ChatColor.GRAY + name + " was last seen " + ChatColor.WHITE
                + LegacyCompat.formatDuration(Math.max(0L, System.currentTimeMillis() - last))
                + ChatColor.GRAY + " ago.");
        if (sender.hasPermission("allium.seen.alts")) {
            sendAlts(sender, op.getUniqueId());
        }
        return true;
    }

    // -- /whois --
    private boolean handleWhois(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.whois")) {
            send(sender, ChatColor.RED + "You do not have permission to use /whois.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/whois <player>");
            return true;
        }
        // Offline targets, names findOnline cannot match, and vanished targets the sender cannot
        // see get the /seen output instead.
        // handleSeen applies its own allium.seen check, so the sender needs that permission as
        // well.
        Player target = findOnline(args[0]);
        if (target == null || (moderation.isVanished(target.getUniqueId())
                && !sender.hasPermission("allium.vanish.see"))) {
            // offline whois degrades to the /seen card
            return handleSeen(sender, args);
        }

        UUID id = target.getUniqueId();
        // The card uses sendMessage directly, so none of its lines carry the module prefix.
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "=== Whois: " + target.getName() + " ===");
        sender.sendMessage(ChatColor.GRAY + "UUID: " + ChatColor.WHITE + id);
        if (nicknames.containsKey(id)) {
            sender.sendMessage(ChatColor.GRAY + "Nick: " + ChatColor.WHITE
                    + LegacyCompat.color(nicknames.get(id)));
        }
        // Locale.US keeps a dot as the decimal separator whatever the server's default locale, for
        // example "17.5/20.0".
        sender.sendMessage(ChatColor.GRAY + "Health: " + ChatColor.WHITE
                + String.format(Locale.US, "%.1f/%.1f", target.getHealth(),
                        LegacyCompat.maxHealth(target))
                + ChatColor.GRAY + " | Food: " + ChatColor.WHITE + target.getFoodLevel() + "/20"
                + ChatColor.GRAY + " | GM: " + ChatColor.WHITE + target.getGameMode());

        Location loc = target.getLocation();
        sender.sendMessage(ChatColor.GRAY + "Location: " + ChatColor.WHITE
                + loc.getWorld().getName() + " (" + loc.getBlockX() + ", " + loc.getBlockY()
                + ", " + loc.getBlockZ() + ")");
        // Playtime here includes the target's current session, because totalPlaytimeMs adds the
        // open session.
        sender.sendMessage(ChatColor.GRAY + "Balance: " + ChatColor.GREEN
                + LegacyCompat.formatMoney(economy.getBalance(id))
                + ChatColor.GRAY + " | Playtime: " + ChatColor.WHITE
                + LegacyCompat.formatDuration(totalPlaytimeMs(id)));
        sender.sendMessage(ChatColor.GRAY + "AFK: "
                + (afkReasons.containsKey(id) ? ChatColor.YELLOW + "Yes" : ChatColor.GREEN + "No")
                + ChatColor.GRAY + " | Muted: "
                + (moderation.isMuted(id) ? ChatColor.RED + "Yes" : ChatColor.GREEN + "No")
                + ChatColor.GRAY + " | Vanished: "
                + (moderation.isVanished(id) ? ChatColor.YELLOW + "Yes" : ChatColor.GREEN + "No"));

        // Both address levels are checked for null before the host address is read.
        if (sender.hasPermission("allium.whois.ip") && target.getAddress() != null
                && target.getAddress().getAddress() != null) {
            sender.sendMessage(ChatColor.GRAY + "IP: " + ChatColor.WHITE
                    + target.getAddress().getAddress().getHostAddress());
        }
        // Alt accounts are gated by allium.whois.extra here, unlike the allium.seen.alts gate used
        // in /seen.
        if (sender.hasPermission("allium.whois.extra")) {
            sendAlts(sender, id);
        }
        return true;
    }

    // -- /near --
    private boolean handleNear(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /near.");
            return true;
        }
        if (!sender.hasPermission("allium.near")) {
            send(sender, ChatColor.RED + "You do not have permission to use /near.");
            return true;
        }
        // The default radius is 200. A parsed value is clamped to the range 1 to 2000, so "5000"
        // becomes 2000 and "0" becomes 1.
        double radius = 200.0;
        if (args.length >= 1) {
            try {
                radius = Math.max(1.0, Math.min(2000.0, Double.parseDouble(args[0])));
            } catch (NumberFormatException e) {
                send(sender, ChatColor.RED + "Invalid radius '" + args[0] + "'.");
                return true;
            }
        }
        Player self = (Player) sender;
        boolean seeVanished = self.hasPermission("allium.vanish.see");
        // Squared distances are compared to avoid a square root per player, and the root is only
        // taken for players who are listed: a dSq of 2500 shows as "50m".
        double rSq = radius * radius;
        List<String> found = new ArrayList<>();
        // Only players in the sender's own world are considered, so distanceSquared is never
        // called across worlds.
        for (Player other : self.getWorld().getPlayers()) {
            if (other.equals(self)) {
                continue;
            }
            if (moderation.isVanished(other.getUniqueId()) && !seeVanished) {
                continue;
            }
            double dSq = other.getLocation().distanceSquared(self.getLocation());
            if (dSq <= rSq) {
                found.add(other.getName() + ChatColor.GRAY
                        + " (" + Math.round(Math.sqrt(dSq)) + "m)" + ChatColor.WHITE);
            }
        }
        // The radius is rounded for display, so an argument of 12.6 is shown as "13m".
        send(sender, ChatColor.LIGHT_PURPLE + "Players within " + Math.round(radius) + "m: "
                + ChatColor.WHITE + (found.isEmpty() ? "none" : joinList(found, ", ")));
        return true;
    }

    // -- /playtime --
    private boolean handlePlaytime(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.playtime")) {
            send(sender, ChatColor.RED + "You do not have permission to use /playtime.");
            return true;
        }
        OfflinePlayer target;
        if (args.length >= 1) {
            target = resolvePlayer(args[0]);
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
                return true;
            }
        } else if (sender instanceof Player) {
            // A Player is also an OfflinePlayer, so the sender can be used directly as the target.
            target = (Player) sender;
        } else {
            LegacyUsageCards.invalid(sender, "/playtime <player>");
            return true;
        }
        // Falls back to the typed name when the resolved account has no name.
        String name = target.getName() != null ? target.getName() : args[0];
        send(sender, ChatColor.GREEN + name + "'s playtime: " + ChatColor.WHITE
                + LegacyCompat.formatDuration(totalPlaytimeMs(target.getUniqueId())));
        return true;
    }

    // -- /afk --
    private boolean handleAfk(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can toggle AFK.");
            return true;
        }
        if (!sender.hasPermission("allium.afk")) {
            send(sender, ChatColor.RED + "You do not have permission to use /afk.");
            return true;
        }
        Player p = (Player) sender;
        // The map doubles as the toggle: if a key was present, removing it ends AFK; otherwise a
        // new entry starts it.
        if (afkReasons.remove(p.getUniqueId()) != null) {
            plugin.getServer().broadcastMessage(
                    ChatColor.GRAY + "* " + p.getName() + " is no longer AFK.");
        } else {
            // The remaining words become the reason, so "/afk eating dinner" stores "eating
            // dinner". With no words an empty reason is stored, and the broadcast ends with a
            // plain period.
            String reason = args.length > 0 ? joinArgs(args, 0) : "";
            afkReasons.put(p.getUniqueId(), reason);
            String suffix = reason.isEmpty() ? "." : " (" + reason + ").";
            plugin.getServer().broadcastMessage(
                    ChatColor.GRAY + "* " + p.getName() + " is now AFK" + suffix);
        }
        return true;
    }

    // -- /ignore and /unignore --
    private boolean handleIgnore(CommandSender sender, String[] args, boolean add) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can ignore other players.");
            return true;
        }
        // Adding and removing each need their own permission.
        String perm = add ? "allium.ignore" : "allium.unignore";
        if (!sender.hasPermission(perm)) {
            send(sender, ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        Player self = (Player) sender;
        if (args.length < 1) {
            // With no argument, the command lists the sender's current ignores instead of changing
            // them.
            Set<UUID> list = ignores.get(self.getUniqueId());
            if (list == null || list.isEmpty()) {
                send(sender, ChatColor.GRAY + "You are not ignoring anyone.");
            } else {
                List<String> names = new ArrayList<>();
                for (UUID u : list) {
                    String n = lastNames.get(u);
                    // Falls back to the UUID text for ignored players whose name was never cached.
                    names.add(n != null ? n : u.toString());
                }
                send(sender, ChatColor.GRAY + "Ignoring: " + ChatColor.WHITE
                        + joinList(names, ", "));
            }
            return true;
        }
        // Targets may be offline, since resolvePlayer accepts cached names and any account the
        // server reports as having played.
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        if (target.getUniqueId().equals(self.getUniqueId())) {
            send(sender, ChatColor.RED + "You cannot ignore yourself.");
            return true;
        }
        String targetName = target.getName() != null ? target.getName() : args[0];
        // Adding an ignore twice changes nothing because the set drops duplicates, but the file is
        // still rewritten and the success message still shown.
        Set<UUID> set = ignores.get(self.getUniqueId());
        if (add) {
            if (set == null) {
                set = ConcurrentHashMap.newKeySet();
                ignores.put(self.getUniqueId(), set);
            }
            set.add(target.getUniqueId());
            saveInfo();
            send(sender, ChatColor.GREEN + "Now ignoring " + targetName + ".");
        } else {
            // remove returns false when the UUID was not in the set, so this one test covers both
            // "no set at all" and "set without this target".
            if (set == null || !set.remove(target.getUniqueId())) {
                send(sender, ChatColor.RED + "You are not ignoring " + targetName + ".");
                return true;
            }
            // Dropping the empty set means saveInfo writes no ignores key, and isIgnoring finds no
            // entry for this player.
            if (set.isEmpty()) {
                ignores.remove(self.getUniqueId());
            }
            saveInfo();
            send(sender, ChatColor.GREEN + "No longer ignoring " + targetName + ".");
        }
        return true;
    }

    // -- /mail --
    private boolean handleMail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.mail")) {
            send(sender, ChatColor.RED + "You do not have permission to use /mail.");
            return true;
        }
        // With no arguments the command defaults to reading. The subcommand is lowercased with
        // Locale.ROOT, so "READ" matches whatever the server's locale.
        String sub = args.length == 0 ? "read" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "read":
                // Only players have mailboxes, so a console that asks to read gets the send usage
                // instead.
                if (!(sender instanceof Player)) {
                    LegacyUsageCards.invalid(sender, "/mail send <player> <message>");
                    return true;
                }
                List<String> mail = mailboxes.get(((Player) sender).getUniqueId());
                if (mail == null || mail.isEmpty()) {
                    send(sender, ChatColor.GRAY + "Your mailbox is empty.");
                    return true;
                }
                send(sender, ChatColor.LIGHT_PURPLE + "Mailbox (" + mail.size() + "):");
                for (int i = 0; i < mail.size(); i++) {
                    // Entries are numbered from 1 and stay stored after reading.
                    sender.sendMessage(ChatColor.GRAY + "" + (i + 1) + ". "
                            + ChatColor.WHITE + mail.get(i));
                }
                return true;
            case "send":
                // Needs the subcommand, the recipient and at least one word of text.
                if (args.length < 3) {
                    LegacyUsageCards.invalid(sender, "/mail send <player> <message>");
                    return true;
                }
                OfflinePlayer target = resolvePlayer(args[1]);
                if (target == null) {
                    send(sender, ChatColor.RED + "Player '" + args[1] + "' not found.");
                    return true;
                }
                // The ignore check applies only to player senders, so mail from the console is
                // never blocked by it.
                if (sender instanceof Player && isIgnoring(target.getUniqueId(),
                        ((Player) sender).getUniqueId())) {
                    send(sender, ChatColor.RED + "That player is ignoring you.");
                    return true;
                }
                // Joins every word from the third argument on, keeping the message's spaces
                // between words.
                String text = joinArgs(args, 2);
                List<String> list = mailboxes.get(target.getUniqueId());
                if (list == null) {
                    list = new ArrayList<>();
                    mailboxes.put(target.getUniqueId(), list);
                }
                // At 50 stored entries a new message is refused. Reading does not remove mail, so
                // only /mail clear frees space.
                if (list.size() >= 50) {
                    send(sender, ChatColor.RED + "That player's mailbox is full.");
                    return true;
                }
                // The sender's name is stored inside the text, for example "Alex: hi".
                list.add(sender.getName() + ": " + text);
                saveInfo();
                String targetName = target.getName() != null ? target.getName() : args[1];
                send(sender, ChatColor.GREEN + "Sent mail to " + targetName + ".");
                // Online recipients get an immediate notice; offline recipients hear about it from
                // the join message.
                if (target.isOnline() && target.getPlayer() != null) {
                    send(target.getPlayer(), ChatColor.LIGHT_PURPLE + "New mail from "
                            + ChatColor.WHITE + sender.getName() + ChatColor.LIGHT_PURPLE
                            + ". Use " + ChatColor.WHITE + "/mail read" + ChatColor.LIGHT_PURPLE + ".");
                }
                return true;
            case "clear":
                if (!(sender instanceof Player)) {
                    send(sender, ChatColor.RED + "Only players can clear their mailbox.");
                    return true;
                }
                // Removes the whole mailbox, and saveInfo then writes no mail key for this player.
                mailboxes.remove(((Player) sender).getUniqueId());
                saveInfo();
                send(sender, ChatColor.GREEN + "Cleared your mailbox.");
                return true;
            default:
                LegacyUsageCards.invalid(sender, "/mail <read|send|clear>");
                return true;
        }
    }

    // -- /nick (admin gate: allium.nick; self by default, others with allium.nick.others) --
    private boolean handleNick(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.nick")) {
            send(sender, ChatColor.RED + "You do not have permission to use /nick.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/nick <nickname|off> [player]");
            return true;
        }
        Player target;
        // A second argument names another player, who must be online; that needs the extra
        // allium.nick.others permission.
        if (args.length >= 2) {
            if (!sender.hasPermission("allium.nick.others")) {
                send(sender, ChatColor.RED + "You do not have permission to change other players' nicknames.");
                return true;
            }
            target = findOnline(args[1]);
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[1] + "' is not online.");
                return true;
            }
        } else {
            if (!(sender instanceof Player)) {
                LegacyUsageCards.invalid(sender, "/nick <nickname|off> <player>");
                return true;
            }
            target = (Player) sender;
        }
        // "off" and "reset" work as keywords, so neither can be set as a literal nickname through
        // /nick.
        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("reset")) {
            nicknames.remove(target.getUniqueId());
            target.setDisplayName(target.getName());
            saveInfo();
            send(sender, ChatColor.GREEN + "Reset nickname for " + target.getName() + ".");
            return true;
        }
        String raw = args[0];
        // Length is measured after LegacyCompat.color and ChatColor.stripColor, so codes that
        // color turns into formatting do not count toward the 1 to 32 visible-character limit,
        // while the raw form is what gets stored.
        String plain = ChatColor.stripColor(LegacyCompat.color(raw));
        if (plain.isEmpty() || plain.length() > 32) {
            send(sender, ChatColor.RED + "Nickname must be 1-32 visible characters.");
            return true;
        }
        nicknames.put(target.getUniqueId(), raw);
        // Applies the nickname immediately, then saves, so both the live display name and the file
        // are updated.
        applyNick(target);
        saveInfo();
        send(sender, ChatColor.GREEN + "Set nickname for " + target.getName()
                + " to " + LegacyCompat.color(raw) + ChatColor.GREEN + ".");
        return true;
    }

    /** Drop a system message in another player's mailbox. */
    boolean systemMail(UUID target, String from, String text) {
        // Uses the same 50-entry cap and format as /mail send but skips the ignore check. It
        // returns false when the mailbox is full, so callers can tell that nothing was delivered.
        List<String> list = mailboxes.get(target);
        if (list == null) {
            // The assignment inside put creates and registers the mailbox in one step.
            mailboxes.put(target, list = new ArrayList<>());
        }
        if (list.size() >= 50) {
            return false;
        }
        list.add(from + ": " + text);
        saveInfo();
        return true;
    }

    // -- nickname editor facade --

    LegacyNicknameEditor editor() {
        return editor;
    }

    /** Set or clear a nickname through the editor GUI. */
    void setNicknameFromEditor(Player viewer, UUID targetId, String targetName, String raw) {
        // The target may be offline, in which case the nickname is still stored and applyNick
        // applies it on their next join.
        Player target = plugin.getServer().getPlayer(targetId);
        // A null raw value means the nickname is reset rather than set.
        if (raw == null) {
            nicknames.remove(targetId);
            if (target != null) {
                target.setDisplayName(target.getName());
            }
            saveInfo();
            send(viewer, ChatColor.GREEN + "Reset nickname for " + targetName + ".");
            return;
        }
        // Repeats the visible-length check from /nick, so both paths accept the same nicknames.
        String plain = ChatColor.stripColor(LegacyCompat.color(raw));
        if (plain.isEmpty() || plain.length() > 32) {
            send(viewer, ChatColor.RED + "Nickname must be 1-32 visible characters.");
            return;
        }
        nicknames.put(targetId, raw);
        if (target != null) {
            applyNick(target);
        }
        saveInfo();
        send(viewer, ChatColor.GREEN + "Set nickname for " + targetName
                + " to " + LegacyCompat.color(raw) + ChatColor.GREEN + ".");
    }

    // -- /realname --
    private boolean handleRealName(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.realname")) {
            send(sender, ChatColor.RED + "You do not have permission to use /realname.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/realname <nickname>");
            return true;
        }
        // Matches case-insensitively as a substring against both the color-stripped display name
        // and the account name, so "bo" matches a display name "Bobby" and an account "Robo".
        String needle = args[0].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            String plainDisplay = ChatColor.stripColor(p.getDisplayName())
                    .toLowerCase(Locale.ROOT);
            if (plainDisplay.contains(needle) || p.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(p.getDisplayName() + ChatColor.GRAY + " -> "
                        + ChatColor.WHITE + p.getName());
            }
        }
        if (matches.isEmpty()) {
            send(sender, ChatColor.RED + "No online player matches '" + args[0] + "'.");
            return true;
        }
        for (String m : matches) {
            send(sender, m);
        }
        return true;
    }

    // -- helpers --

    private void applyNick(Player p) {
        // Only sets the display name; callers reset it to the account name when a nickname is
        // cleared. The trailing RESET stops the nickname's colors carrying over into the text
        // after it.
        String nick = nicknames.get(p.getUniqueId());
        if (nick != null && !nick.isEmpty()) {
            p.setDisplayName(LegacyCompat.color(nick) + ChatColor.RESET);
        }
    }

    private void clearAfkIfActive(Player p) {
        // Removing the entry both tests and clears AFK, so the broadcast goes out only when the
        // player really was AFK.
        if (afkReasons.remove(p.getUniqueId()) != null) {
            plugin.getServer().broadcastMessage(
                    ChatColor.GRAY + "* " + p.getName() + " is no longer AFK.");
        }
    }

    /** Accrued playtime plus the still-open current session, if any. */
    private long totalPlaytimeMs(UUID id) {
        // For example, 3,600,000 ms saved plus a session that started 600,000 ms ago gives
        // 4,200,000 ms. The clamp means a clock set backwards adds nothing.
        long base = savedPlaytimeMs.containsKey(id) ? savedPlaytimeMs.get(id) : 0L;
        Long start = sessionStart.get(id);
        if (start != null) {
            base += Math.max(0L, System.currentTimeMillis() - start);
        }
        return base;
    }

    /**
     * Called by both onQuit and disable with the time passed in. Because the session start is
     * removed, a second call for the same player adds no more playtime.
     */
    private void recordQuit(Player p, long now) {
        UUID id = p.getUniqueId();
        lastNames.put(id, p.getName());
        lastSeenMs.put(id, now);
        // The location is stored only when it has a world, and cloning keeps the stored value
        // separate from the Location object returned.
        if (p.getLocation() != null && p.getLocation().getWorld() != null) {
            lastLocations.put(id, p.getLocation().clone());
        }
        Long start = sessionStart.remove(id);
        if (start != null) {
            long prev = savedPlaytimeMs.containsKey(id) ? savedPlaytimeMs.get(id) : 0L;
            // For example, 1,000 ms already saved and a 5,000 ms session store 6,000 ms.
            savedPlaytimeMs.put(id, prev + Math.max(0L, now - start));
        }
        // AFK ends with the session, without any broadcast.
        afkReasons.remove(id);
    }

    private Player findOnline(String name) {
        // Tries the exact name first, then Bukkit's getPlayer, which can match a name prefix, so
        // "ste" may find "Steve" when no exact match exists.
        Player p = plugin.getServer().getPlayerExact(name);
        return p != null ? p : plugin.getServer().getPlayer(name);
    }

    /**
     * Resolve a name to an offline/online player. Known (cached) names resolve
     * without any remote lookup; only names we have never seen fall through to
     * Bukkit.
     */
    private OfflinePlayer resolvePlayer(String name) {
        // Online players win over cached ones, including prefix matches found by findOnline.
        Player p = findOnline(name);
        if (p != null) {
            return p;
        }
        // The first cached match wins. Unlike findKnownPlayerId, duplicate names are not treated
        // as ambiguous here, and the map's iteration order decides which UUID is used.
        for (Map.Entry<UUID, String> e : lastNames.entrySet()) {
            if (e.getValue() != null && e.getValue().equalsIgnoreCase(name)) {
                return plugin.getServer().getOfflinePlayer(e.getKey());
            }
        }
        // As a last resort the server is asked. The account only counts if it has played before or
        // has a quit time recorded here; otherwise the result is null.
        OfflinePlayer op = plugin.getServer().getOfflinePlayer(name);
        return (op != null && (op.hasPlayedBefore() || lastSeenMs.containsKey(op.getUniqueId())))
                ? op : null;
    }

    // -- persistence --

    private void loadInfo() {
        // Clears every persisted map first, so a reload replaces state instead of merging it. A
        // missing file or a missing players section leaves all of them empty.
        lastNames.clear();
        savedPlaytimeMs.clear();
        lastSeenMs.clear();
        lastLocations.clear();
        nicknames.clear();
        ignores.clear();
        mailboxes.clear();
        File file = new File(plugin.getDataFolder(), "player-info-legacy.yml");
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        // Keys are UUID strings; a malformed key throws IllegalArgumentException, which the outer
        // catch turns into skipping that player.
        for (String key : players.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection s = players.getConfigurationSection(key);
                if (s == null) {
                    continue;
                }
                String n = s.getString("name");
                if (n != null) {
                    lastNames.put(id, n);
                }
                // Values of 0 or less are not loaded, so lastSeenOf and /seen fall back as they do
                // for unknown players.
                long pt = s.getLong("playtime-ms", 0L);
                if (pt > 0) {
                    savedPlaytimeMs.put(id, pt);
                }
                long ls = s.getLong("last-seen", 0L);
                if (ls > 0) {
                    lastSeenMs.put(id, ls);
                }
                Location loc = LegacyCompat.readLocation(plugin.getServer(),
                        s.getConfigurationSection("last-location"));
                if (loc != null) {
                    lastLocations.put(id, loc);
                }
                String nick = s.getString("nick");
                if (nick != null && !nick.isEmpty()) {
                    nicknames.put(id, nick);
                }
                // getStringList returns an empty list for an absent key, so players without
                // ignores skip this block.
                List<String> ign = s.getStringList("ignores");
                if (!ign.isEmpty()) {
                    Set<UUID> set = ConcurrentHashMap.newKeySet();
                    for (String u : ign) {
                        try {
                            set.add(UUID.fromString(u));
                        } catch (IllegalArgumentException ignored) {
                            // skip malformed entries
                        }
                    }
                    if (!set.isEmpty()) {
                        ignores.put(id, set);
                    }
                }
                List<String> mail = s.getStringList("mail");
                if (!mail.isEmpty()) {
                    // The list is copied into an ArrayList so that /mail send and systemMail can
                    // append to it.
                    mailboxes.put(id, new ArrayList<>(mail));
                }
            } catch (IllegalArgumentException ignored) {
                // skip malformed UUID keys
            }
        }
    }

    /**
     * Rebuilds the whole file from memory on every call, so anything removed from the maps
     * disappears from disk. The set of UUIDs is the union of the other maps' keys and leaves
     * lastLocations out, so a location is written only for a player who is also in another map.
     */
    private void saveInfo() {
        File file = new File(plugin.getDataFolder(), "player-info-legacy.yml");
        YamlConfiguration yml = new YamlConfiguration();
        Set<UUID> all = new HashSet<>();
        all.addAll(lastNames.keySet());
        all.addAll(savedPlaytimeMs.keySet());
        all.addAll(lastSeenMs.keySet());
        all.addAll(nicknames.keySet());
        all.addAll(ignores.keySet());
        all.addAll(mailboxes.keySet());
        for (UUID id : all) {
            // Each player's data sits under players.<uuid>, with fields such as
            // players.<uuid>.name.
            String path = "players." + id;
            if (lastNames.containsKey(id)) {
                yml.set(path + ".name", lastNames.get(id));
            }
            if (savedPlaytimeMs.containsKey(id)) {
                yml.set(path + ".playtime-ms", savedPlaytimeMs.get(id));
            }
            if (lastSeenMs.containsKey(id)) {
                yml.set(path + ".last-seen", lastSeenMs.get(id));
            }
            if (lastLocations.containsKey(id)) {
                LegacyCompat.writeLocation(yml.createSection(path + ".last-location"),
                        lastLocations.get(id));
            }
            if (nicknames.containsKey(id)) {
                yml.set(path + ".nick", nicknames.get(id));
            }
            Set<UUID> ign = ignores.get(id);
            if (ign != null && !ign.isEmpty()) {
                List<String> str = new ArrayList<>();
                for (UUID u : ign) {
                    str.add(u.toString());
                }
                yml.set(path + ".ignores", str);
            }
            List<String> mail = mailboxes.get(id);
            if (mail != null && !mail.isEmpty()) {
                yml.set(path + ".mail", mail);
            }
        }
        // A failed save is only logged. Memory keeps the full state, so the next successful save
        // writes everything.
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save player-info-legacy.yml: " + e.getMessage());
        }
    }

    // -- tab completion helpers --

    private List<String> onlinePlayers(String prefix) {
        List<String> out = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Compares the lowercased name with the prefix and returns the names as they are
            // spelled, sorted.
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(p.getName());
            }
        }
        Collections.sort(out);
        return out;
    }

    private static List<String> filter(List<String> candidates, String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            // Keeps each candidate whose lowercased form starts with the prefix, preserving the
            // input order.
            if (c.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Joins args from start with single spaces, so ["send", "Alex", "hi", "there"] from 2 gives
     * "hi there", and a start at or past the end gives an empty string.
     */
    private static String joinArgs(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Joins with the separator only between elements, so an empty list gives an empty string;
     * callers show "none" for that case themselves.
     */
    private static String joinList(List<String> list, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
