/*
 * Runs staff moderation: vanish, freeze, mutes, bans, kicks, jails, warnings and notes, plus
 * social and command spying. One Bukkit listener object holds all state, and its event handlers
 * enforce what the command handlers record. enable and reload read the stored file, and disable
 * saves it and makes vanished players visible again. handles names the commands that onCommand
 * dispatches, and onTabComplete completes their arguments. Mutes, jail locations, jailed players
 * and notes are rewritten in full to moderation-legacy.yml after every change (never while that
 * file could not be read), while vanish, freeze and spy state lives only in memory. Timed mutes
 * and jails expire when they are next looked up; no scheduled task does this.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as an event listener. The event handlers below read the same sets and maps that the
 * command handlers change, so a command takes effect on the next event without any extra wiring.
 */
final class LegacyModerationModule implements Listener {
    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;

    /**
     * Immutable record of one mute. expiresAt is an epoch-millisecond deadline, and 0 means
     * permanent. name is kept so that lists can show players who are offline or were never seen by
     * the server.
     */
    static final class MuteEntry {
        final String name;
        final long expiresAt;
        final String reason;

        MuteEntry(String name, long expiresAt, String reason) {
            this.name = name;
            this.expiresAt = expiresAt;
            // A null or empty reason becomes the default text, so an entry loaded with a blank
            // stored reason still shows something in the muted message.
            this.reason = reason != null && !reason.isEmpty() ? reason : "Muted by staff.";
        }

        /**
         * Permanent mutes (expiresAt 0) never expire. The comparison is inclusive: with expiresAt
         * 1000, the mute is active at now 999 and expired at now 1000.
         */
        boolean isExpired(long now) {
            return expiresAt > 0 && now >= expiresAt;
        }
    }

    /**
     * Record of one jailing: the lower-case jail key, an optional deadline (0 means indefinite)
     * and where to send the player on release. returnLocation is null when the player was offline
     * when jailed, or when the stored location could not be read.
     */
    static final class JailRecord {
        final String name;
        final String jailName;
        final long expiresAt;
        final Location returnLocation;

        JailRecord(String name, String jailName, long expiresAt, Location returnLocation) {
            this.name = name;
            this.jailName = jailName;
            this.expiresAt = expiresAt;
            this.returnLocation = returnLocation;
        }

        /**
         * Follows the same inclusive rule as MuteEntry.isExpired, with 0 meaning the jailing never
         * ends by itself.
         */
        boolean isExpired(long now) {
            return expiresAt > 0 && now >= expiresAt;
        }
    }

    /**
     * These sets are runtime-only and keyed by UUID. saveModeration never writes them, so they are
     * empty after a restart. onQuit drops vanish and spy entries but not frozen ones, so a frozen
     * player is still frozen after relogging until disable clears the set.
     */
    private final Set<UUID> vanished = new HashSet<>();
    private final Set<UUID> frozen = new HashSet<>();
    private final Set<UUID> socialSpy = new HashSet<>();
    private final Set<UUID> commandSpy = new HashSet<>();
    /**
     * Persisted state. mutes, jailed and notes are keyed by UUID. jails is keyed by lower-case
     * name and keeps insertion order, which sets the order /jails lists them in and which jail
     * /togglejail picks when none is named.
     */
    private final Map<UUID, MuteEntry> mutes = new ConcurrentHashMap<>();
    private final Map<String, Location> jails = new LinkedHashMap<>();
    private final Map<UUID, JailRecord> jailed = new HashMap<>();
    private final Map<UUID, List<String>> notes = new HashMap<>();
    /** False while moderation-legacy.yml could not be read, so it is never overwritten then. */
    private boolean writable;

    LegacyModerationModule(JavaPlugin plugin, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * Sends a reply through the message manager's prefixed format. Nearly every reply in this
     * class goes through this method.
     */
    private void send(CommandSender recipient, String message) {
        messages.sendPrefixed(recipient, message);
    }

    void enable() {
        loadModeration();
    }

    /**
     * Every change is saved at once, so reloading mainly picks up edits made to the file directly.
     * Vanish, freeze and spy state is left untouched.
     */
    void reload() {
        loadModeration();
    }

    /**
     * Saves first so the file matches memory. It then shows every vanished player to every other
     * online player again, so no one stays hidden once the module is off. Only the runtime sets
     * are cleared here; the persisted maps stay in memory until the next load.
     */
    void disable() {
        saveModeration();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            for (UUID hiddenId : vanished) {
                Player hidden = plugin.getServer().getPlayer(hiddenId);
                if (hidden != null && !hidden.equals(online)) {
                    LegacyCompat.showPlayer(plugin, online, hidden);
                }
            }
        }
        vanished.clear();
        frozen.clear();
        socialSpy.clear();
        commandSpy.clear();
    }

    boolean isVanished(UUID id) {
        return vanished.contains(id);
    }

    boolean isJailed(UUID id) {
        return isJailedActive(id);
    }

    /**
     * Checks expiry on demand. An expired entry is removed and the file rewritten before false is
     * returned, so callers never act on a stale mute. Permanent entries stay until /unmute.
     */
    boolean isMuted(UUID id) {
        MuteEntry entry = mutes.get(id);
        if (entry == null) {
            return false;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            mutes.remove(id);
            saveModeration();
            return false;
        }
        return true;
    }

    /**
     * Relays a private message to every online spy except the two players in the conversation. The
     * permission is checked again at send time, so a spy who loses allium.socialspy stops getting
     * copies while still in the set. UUIDs of offline spies give a null from getPlayer and are
     * skipped.
     */
    void notifySocialSpy(CommandSender from, CommandSender to, String message) {
        String formatted = ChatColor.DARK_GRAY + "[SocialSpy] " + ChatColor.GRAY + from.getName() + " -> "
                + to.getName() + ": " + ChatColor.WHITE + message;
        for (UUID spyId : socialSpy) {
            Player spy = plugin.getServer().getPlayer(spyId);
            if (spy != null && !spy.equals(from) && !spy.equals(to) && spy.hasPermission("allium.socialspy")) {
                spy.sendMessage(formatted);
            }
        }
    }

    /**
     * Runs at HIGHEST and ignores chat that is already cancelled, so only messages that other
     * handlers let through need cancelling. An expired mute is dropped from memory and the message
     * goes through as normal.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        MuteEntry entry = mutes.get(p.getUniqueId());
        if (entry == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (entry.isExpired(now)) {
            mutes.remove(p.getUniqueId());
            return;
        }
        event.setCancelled(true);
        // The remaining time is the deadline minus now; a mute ending 90,000 ms from now passes
        // 90000 to formatDuration. Permanent mutes show "(permanent)" instead.
        String remaining = entry.expiresAt > 0 ? " (" + LegacyCompat.formatDuration(entry.expiresAt - now)
                + " remaining)" : " (permanent)";
        send(p, ChatColor.RED + "You are muted" + remaining + ": " + entry.reason);
    }

    /**
     * At MONITOR, the joining player stops seeing anyone already vanished unless they hold
     * allium.vanish.see; handleVanish covered players who were online earlier. A pending jail is
     * then enforced: an expired record releases the player, otherwise they are teleported to the
     * jail if it still exists.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joining = event.getPlayer();
        for (UUID hiddenId : vanished) {
            Player hidden = plugin.getServer().getPlayer(hiddenId);
            if (hidden != null && !hidden.equals(joining) && !joining.hasPermission("allium.vanish.see")) {
                LegacyCompat.hidePlayer(plugin, joining, hidden);
            }
        }
        JailRecord record = jailed.get(joining.getUniqueId());
        if (record != null) {
            if (record.isExpired(System.currentTimeMillis())) {
                releaseFromJail(joining.getUniqueId(), joining);
                return;
            }
            Location jailLoc = jails.get(record.jailName);
            if (jailLoc != null) {
                joining.teleport(jailLoc);
                send(joining, ChatColor.RED + "You are jailed in '" + record.jailName + "'.");
            }
        }
    }

    /**
     * Vanish and spy toggles end when the player leaves, so someone who rejoins is visible and no
     * longer spying. Mutes, jails and freezes are kept.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        vanished.remove(id);
        socialSpy.remove(id);
        commandSpy.remove(id);
    }

    /**
     * The freeze check comes before the jail check and returns early, so a player who is both
     * frozen and jailed is handled by the freeze alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        if (event.getTo() == null || event.getFrom() == null) {
            return;
        }
        if (frozen.contains(p.getUniqueId())) {
            // Only position is compared, so a frozen player can still turn their head. The
            // replacement uses a clone of the old position with the new yaw and pitch, which
            // leaves the event's from location unchanged.
            if (event.getFrom().getX() != event.getTo().getX()
                    || event.getFrom().getY() != event.getTo().getY()
                    || event.getFrom().getZ() != event.getTo().getZ()) {
                Location stayed = event.getFrom().clone();
                stayed.setYaw(event.getTo().getYaw());
                stayed.setPitch(event.getTo().getPitch());
                event.setTo(stayed);
            }
            return;
        }
        JailRecord record = jailed.get(p.getUniqueId());
        if (record == null) {
            return;
        }
        if (record.isExpired(System.currentTimeMillis())) {
            releaseFromJail(p.getUniqueId(), p);
            return;
        }
        Location jailLoc = jails.get(record.jailName);
        // Pulls the player back when they are in another world or more than 8 blocks from the
        // jail, since 64 is 8 squared. A destination 9 blocks away gives 81 > 64 and is reset;
        // exactly 8 blocks gives 64 and is allowed. The world test comes first because Bukkit
        // refuses distanceSquared across worlds.
        if (jailLoc != null && jailLoc.getWorld() != null
                && (!jailLoc.getWorld().equals(event.getTo().getWorld())
                || jailLoc.distanceSquared(event.getTo()) > 64)) {
            event.setTo(jailLoc);
        }
    }

    /**
     * isJailedActive also releases an overdue jail, so the first block broken after the deadline
     * is allowed and the player is released at that moment.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (frozen.contains(id) || isJailedActive(id)) {
            event.setCancelled(true);
            send(event.getPlayer(), ChatColor.RED + "You cannot break blocks right now.");
        }
    }

    /**
     * Uses the same rule as onBlockBreak: frozen or actively jailed players cannot place blocks,
     * and an overdue jail is released instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (frozen.contains(id) || isJailedActive(id)) {
            event.setCancelled(true);
            send(event.getPlayer(), ChatColor.RED + "You cannot place blocks right now.");
        }
    }

    /**
     * Only a damager that is itself a Player is checked. Hits from frozen or actively jailed
     * players are cancelled without any message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player) {
            UUID id = event.getDamager().getUniqueId();
            if (frozen.contains(id) || isJailedActive(id)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Jailed players may only run commands whose lower-cased text begins with /helpop. Any other
     * command is cancelled, and the early return keeps it away from command spies. All other
     * commands, staff commands included, are echoed to every online command spy except the issuer,
     * and only while the spy still holds allium.commandspy.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player p = event.getPlayer();
        String msg = event.getMessage();
        if (isJailedActive(p.getUniqueId())
                && !msg.toLowerCase(Locale.ROOT).startsWith("/helpop")) {
            event.setCancelled(true);
            send(p, ChatColor.RED + "You cannot run commands while jailed (use /helpop for staff).");
            return;
        }
        String formatted = ChatColor.DARK_GRAY + "[CommandSpy] " + ChatColor.GRAY + p.getName()
                + ": " + ChatColor.WHITE + msg;
        for (UUID spyId : commandSpy) {
            Player spy = plugin.getServer().getPlayer(spyId);
            if (spy != null && !spy.equals(p) && spy.hasPermission("allium.commandspy")) {
                spy.sendMessage(formatted);
            }
        }
    }

    /**
     * This list must match the cases in onCommand exactly. A name in only one of the two switches
     * is either never routed here or falls through to the false default.
     */
    boolean handles(String name) {
        switch (name) {
            case "vanish":
            case "mute":
            case "unmute":
            case "mutes":
            case "kick":
            case "kickall":
            case "ban":
            case "tempban":
            case "unban":
            case "banlist":
            case "ipban":
            case "tempbanip":
            case "unbanip":
            case "freeze":
            case "setjail":
            case "deljail":
            case "jails":
            case "jail":
            case "unjail":
            case "togglejail":
            case "jailedplayers":
            case "warn":
            case "notes":
            case "unnote":
            case "invsee":
            case "socialspy":
            case "commandspy":
            case "spy":
                return true;
            default:
                return false;
        }
    }

    /**
     * Names are compared case-sensitively with the lower-case cases below. Every handler returns
     * true, even after a permission or usage error, because each one has already told the sender
     * what went wrong.
     */
    boolean onCommand(CommandSender sender, String name, String[] args) {
        switch (name) {
            case "vanish": return handleVanish(sender, args);
            case "mute": return handleMute(sender, args);
            case "unmute": return handleUnmute(sender, args);
            case "mutes": return handleMutes(sender);
            case "kick": return handleKick(sender, args);
            case "kickall": return handleKickAll(sender, args);
            case "ban": return handleBan(sender, args, false, false);
            case "tempban": return handleBan(sender, args, true, false);
            case "unban": return handleUnban(sender, args, false);
            case "banlist": return handleBanList(sender);
            case "ipban": return handleBan(sender, args, false, true);
            case "tempbanip": return handleBan(sender, args, true, true);
            case "unbanip": return handleUnban(sender, args, true);
            case "freeze": return handleFreeze(sender, args);
            case "setjail": return handleSetJail(sender, args);
            case "deljail": return handleDelJail(sender, args);
            case "jails": return handleJails(sender);
            case "jail": return handleJail(sender, args);
            case "unjail": return handleUnjail(sender, args);
            case "togglejail": return handleToggleJail(sender, args);
            case "jailedplayers": return handleJailedPlayers(sender);
            case "warn": return handleWarn(sender, args);
            case "notes": return handleNotes(sender, args);
            case "unnote": return handleUnnote(sender, args);
            case "invsee": return handleInvsee(sender, args);
            case "socialspy": return handleSocialSpy(sender);
            case "commandspy": return handleCommandSpy(sender);
            case "spy": return handleSpyAll(sender);
            default: return false;
        }
    }

    /**
     * args.length is the argument being completed: position 1 offers online player names, and
     * position 2 of /jail and /togglejail offers jail names. prefix is compared against
     * lower-cased player names and lower-case jail keys, so a prefix containing capitals matches
     * nothing.
     */
    List<String> onTabComplete(CommandSender sender, String name, String[] args, String prefix) {
        switch (name) {
            case "vanish":
            case "mute":
            case "unmute":
            case "kick":
            case "ban":
            case "tempban":
            case "ipban":
            case "tempbanip":
            case "freeze":
            case "unjail":
            case "warn":
            case "notes":
            case "unnote":
            case "invsee":
                return args.length == 1 ? onlinePlayers(prefix) : Collections.emptyList();
            case "deljail":
                return args.length == 1 ? filterJails(prefix) : Collections.emptyList();
            case "jail":
            case "togglejail":
                if (args.length == 1) {
                    return onlinePlayers(prefix);
                }
                if (args.length == 2) {
                    return filterJails(prefix);
                }
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Toggles vanish for the sender, or for a named online player if the sender holds
     * allium.vanish.others; the console must always name a player. The result of removing the UUID
     * sets the direction. If it was present, the target is shown to everyone. If not, the UUID is
     * added and the target is hidden from everyone who lacks allium.vanish.see.
     */
    private boolean handleVanish(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.vanish")) {
            send(sender, ChatColor.RED + "You do not have permission to use /vanish.");
            return true;
        }
        Player target;
        if (args.length >= 1) {
            if (!sender.hasPermission("allium.vanish.others")) {
                send(sender, ChatColor.RED + "You do not have permission to vanish other players.");
                return true;
            }
            target = findOnline(args[0]);
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
                return true;
            }
        } else {
            if (!(sender instanceof Player)) {
                LegacyUsageCards.invalid(sender, "/vanish <player>");
                return true;
            }
            target = (Player) sender;
        }

        boolean nowVanished;
        if (vanished.remove(target.getUniqueId())) {
            nowVanished = false;
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (!online.equals(target)) {
                    LegacyCompat.showPlayer(plugin, online, target);
                }
            }
        } else {
            nowVanished = true;
            vanished.add(target.getUniqueId());
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (!online.equals(target) && !online.hasPermission("allium.vanish.see")) {
                    LegacyCompat.hidePlayer(plugin, online, target);
                }
            }
        }
        String state = nowVanished ? "enabled" : "disabled";
        send(target, ChatColor.GREEN + "Vanish " + state + ".");
        // The sender gets a second confirmation only when they toggled someone other than
        // themselves.
        if (!target.equals(sender)) {
            send(sender, ChatColor.GREEN + "Vanish " + state + " for " + target.getName() + ".");
        }
        return true;
    }

    /**
     * Mutes an online or offline player, optionally for a set time. The second argument is tried
     * as a duration, and only a positive result sets a deadline and moves the reason to start at
     * index 2. For "Alex 10m spam", a positive parse of 10m gives a timed mute with reason "spam";
     * "Alex spam" gives a permanent mute with reason "spam". A new mute replaces any existing one.
     */
    private boolean handleMute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.mute")) {
            send(sender, ChatColor.RED + "You do not have permission to use /mute.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/mute <player> [duration] [reason]");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        long expiresAt = 0;
        int reasonStart = 1;
        if (args.length >= 2) {
            long dur = LegacyCompat.parseDurationMillis(args[1]);
            if (dur > 0) {
                expiresAt = System.currentTimeMillis() + dur;
                reasonStart = 2;
            }
        }
        String reason = args.length > reasonStart ? joinArgs(args, reasonStart) : "Muted by " + sender.getName();
        // getName can be null for a player the server has never seen, so the typed name is stored
        // and shown instead.
        String targetName = target.getName() != null ? target.getName() : args[0];
        mutes.put(target.getUniqueId(), new MuteEntry(targetName, expiresAt, reason));
        saveModeration();
        // Computed after the save, so the time shown is measured from slightly later than the
        // deadline's start.
        String durLabel = expiresAt > 0
                ? " for " + LegacyCompat.formatDuration(expiresAt - System.currentTimeMillis())
                : " permanently";
        send(sender, ChatColor.GREEN + "Muted " + targetName + durLabel + ": " + reason);
        if (target.isOnline() && target.getPlayer() != null) {
            send(target.getPlayer(), ChatColor.RED + "You have been muted" + durLabel + ": " + reason);
        }
        return true;
    }

    private boolean handleUnmute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.unmute")) {
            send(sender, ChatColor.RED + "You do not have permission to use /unmute.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/unmute <player>");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        // The remove runs only when the player resolves, and its null result also serves as the
        // "not muted" test.
        if (target == null || mutes.remove(target.getUniqueId()) == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not muted.");
            return true;
        }
        saveModeration();
        String targetName = target.getName() != null ? target.getName() : args[0];
        send(sender, ChatColor.GREEN + "Unmuted " + targetName + ".");
        if (target.isOnline() && target.getPlayer() != null) {
            send(target.getPlayer(), ChatColor.GREEN + "You have been unmuted.");
        }
        return true;
    }

    /**
     * Lists active mutes with their remaining time and prunes expired ones. Expired UUIDs are
     * collected and removed after the loop. The file is rewritten only when something was pruned.
     */
    private boolean handleMutes(CommandSender sender) {
        if (!sender.hasPermission("allium.mutes")) {
            send(sender, ChatColor.RED + "You do not have permission to view mutes.");
            return true;
        }
        long now = System.currentTimeMillis();
        List<String> active = new ArrayList<>();
        List<UUID> expired = new ArrayList<>();
        for (Map.Entry<UUID, MuteEntry> e : mutes.entrySet()) {
            if (e.getValue().isExpired(now)) {
                expired.add(e.getKey());
                continue;
            }
            String rem = e.getValue().expiresAt > 0
                    ? LegacyCompat.formatDuration(e.getValue().expiresAt - now)
                    : "permanent";
            active.add(e.getValue().name + " (" + rem + ")");
        }
        for (UUID id : expired) {
            mutes.remove(id);
        }
        if (!expired.isEmpty()) {
            saveModeration();
        }
        if (active.isEmpty()) {
            send(sender, ChatColor.GRAY + "No players are currently muted.");
            return true;
        }
        send(sender, ChatColor.LIGHT_PURPLE + "Muted players (" + active.size() + "): "
                + ChatColor.WHITE + joinList(active, ", "));
        return true;
    }

    private boolean handleKick(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.kick")) {
            send(sender, ChatColor.RED + "You do not have permission to use /kick.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/kick <player> [reason]");
            return true;
        }
        Player target = findOnline(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
            return true;
        }
        // Only a custom reason is passed through LegacyCompat.color. The default reason uses the
        // sender's name exactly as it is.
        String reason = args.length >= 2 ? LegacyCompat.color(joinArgs(args, 1)) : "Kicked by " + sender.getName();
        target.kickPlayer(reason);
        send(sender, ChatColor.GREEN + "Kicked " + target.getName() + ": " + reason);
        return true;
    }

    /**
     * Kicks every online player except the sender and holders of allium.kickall.exempt. The loop
     * runs over a copy of the online collection, so kicking cannot change the collection being
     * iterated.
     */
    private boolean handleKickAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.kickall")) {
            send(sender, ChatColor.RED + "You do not have permission to use /kickall.");
            return true;
        }
        String reason = args.length >= 1 ? LegacyCompat.color(joinArgs(args, 0)) : "Kicked by " + sender.getName();
        int count = 0;
        for (Player p : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
            if (!p.equals(sender) && !p.hasPermission("allium.kickall.exempt")) {
                p.kickPlayer(reason);
                count++;
            }
        }
        send(sender, ChatColor.GREEN + "Kicked " + count + " player(s).");
        return true;
    }

    /**
     * Shared by /ban, /tempban, /ipban and /tempbanip. temp requires a duration as the second
     * argument, and ip selects the IP ban list. A null expiry gives a permanent ban entry. A temp
     * ban expires at now plus the parsed duration, and a non-positive parse is rejected instead of
     * becoming permanent.
     */
    private boolean handleBan(CommandSender sender, String[] args, boolean temp, boolean ip) {
        String perm = ip
                ? (temp ? "allium.tempbanip" : "allium.ipban")
                : (temp ? "allium.tempban" : "allium.ban");
        if (!sender.hasPermission(perm)) {
            send(sender, ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        // The temp variants need a target and a duration, so the minimum argument count rises from
        // 1 to 2.
        if (args.length < (temp ? 2 : 1)) {
            LegacyUsageCards.invalid(sender, "/"
                    + (temp
                    ? (ip ? "tempbanip" : "tempban") + " <target> <duration> [reason]"
                    : (ip ? "ipban" : "ban") + " <target> [reason]"));
            return true;
        }
        Date expiry = null;
        int reasonStart = 1;
        if (temp) {
            long dur = LegacyCompat.parseDurationMillis(args[1]);
            if (dur <= 0) {
                send(sender, ChatColor.RED + "Invalid duration '" + args[1] + "' (e.g. 30m, 2h, 7d).");
                return true;
            }
            expiry = new Date(System.currentTimeMillis() + dur);
            reasonStart = 2;
        }
        String reason = args.length > reasonStart ? LegacyCompat.color(joinArgs(args, reasonStart))
                : "Banned by " + sender.getName();
        String targetKey = args[0];
        Player online = findOnline(args[0]);

        // For an online target, the key becomes their current host address; otherwise the first
        // argument is used as the address itself. Every online player whose address matches that
        // key is kicked, so everyone connected from that address leaves together.
        if (ip) {
            if (online != null && online.getAddress() != null && online.getAddress().getAddress() != null) {
                targetKey = online.getAddress().getAddress().getHostAddress();
            }
            plugin.getServer().getBanList(BanList.Type.IP).addBan(targetKey, reason, expiry, sender.getName());
            for (Player p : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
                if (p.getAddress() != null && p.getAddress().getAddress() != null
                        && targetKey.equals(p.getAddress().getAddress().getHostAddress())) {
                    p.kickPlayer(ChatColor.RED + "IP Banned: " + reason);
                }
            }
            send(sender, ChatColor.GREEN + "IP-banned " + targetKey + ": " + reason);
            return true;
        }

        // Banning by the online player's exact name keeps the entry tied to their real name even
        // when the typed name was partial or differently cased.
        if (online != null) {
            targetKey = online.getName();
        }
        plugin.getServer().getBanList(BanList.Type.NAME).addBan(targetKey, reason, expiry, sender.getName());
        if (online != null) {
            online.kickPlayer(ChatColor.RED + "Banned: " + reason);
        }
        send(sender, ChatColor.GREEN + "Banned " + targetKey + ": " + reason);
        return true;
    }

    /**
     * Looks up the argument exactly as typed in the chosen list. Unlike banning, an online
     * player's name is not turned into an address, so /unbanip needs the address itself.
     */
    private boolean handleUnban(CommandSender sender, String[] args, boolean ip) {
        String perm = ip ? "allium.unbanip" : "allium.unban";
        if (!sender.hasPermission(perm)) {
            send(sender, ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/" + (ip ? "unbanip <ip>" : "unban <player>"));
            return true;
        }
        BanList list = plugin.getServer().getBanList(ip ? BanList.Type.IP : BanList.Type.NAME);
        if (!list.isBanned(args[0])) {
            send(sender, ChatColor.RED + "'" + args[0] + "' is not banned.");
            return true;
        }
        list.pardon(args[0]);
        send(sender, ChatColor.GREEN + "Unbanned " + args[0] + ".");
        return true;
    }

    /**
     * Shows only the name ban list, not IP bans, with targets sorted alphabetically.
     */
    private boolean handleBanList(CommandSender sender) {
        if (!sender.hasPermission("allium.banlist")) {
            send(sender, ChatColor.RED + "You do not have permission to view bans.");
            return true;
        }
        Set<BanEntry> entries = plugin.getServer().getBanList(BanList.Type.NAME).getBanEntries();
        if (entries.isEmpty()) {
            send(sender, ChatColor.GRAY + "No players are banned.");
            return true;
        }
        List<String> names = new ArrayList<>();
        for (BanEntry entry : entries) {
            names.add(entry.getTarget());
        }
        Collections.sort(names);
        send(sender, ChatColor.LIGHT_PURPLE + "Banned players (" + names.size() + "): "
                + ChatColor.WHITE + joinList(names, ", "));
        return true;
    }

    /**
     * Toggles the frozen set that onMove, the block handlers and onDamageByEntity read. The target
     * must be online, and the freeze lasts until toggled again or until disable.
     */
    private boolean handleFreeze(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.freeze")) {
            send(sender, ChatColor.RED + "You do not have permission to use /freeze.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/freeze <player>");
            return true;
        }
        Player target = findOnline(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
            return true;
        }
        if (frozen.remove(target.getUniqueId())) {
            send(target, ChatColor.GREEN + "You have been unfrozen.");
            send(sender, ChatColor.GREEN + "Unfroze " + target.getName() + ".");
        } else {
            frozen.add(target.getUniqueId());
            send(target, ChatColor.RED + "You have been frozen by staff.");
            send(sender, ChatColor.GREEN + "Froze " + target.getName() + ".");
        }
        return true;
    }

    /**
     * Player-only, because the jail is set to the sender's current location. Names are lower-cased
     * so lookups ignore case. Setting an existing name overwrites its location but keeps its place
     * in the insertion order. The location is cloned, so the sender moving afterwards cannot
     * change the stored point.
     */
    private boolean handleSetJail(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can set jails.");
            return true;
        }
        if (!sender.hasPermission("allium.setjail")) {
            send(sender, ChatColor.RED + "You do not have permission to set jails.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/setjail <name>");
            return true;
        }
        String key = args[0].toLowerCase(Locale.ROOT);
        jails.put(key, ((Player) sender).getLocation().clone());
        saveModeration();
        send(sender, ChatColor.GREEN + "Jail '" + key + "' set.");
        return true;
    }

    /**
     * Removes only the location. Jail records naming this jail remain, so onMove and onJoin find
     * no location and stop teleporting those players, while the block, damage and command limits
     * still apply until release or expiry.
     */
    private boolean handleDelJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.deljail")) {
            send(sender, ChatColor.RED + "You do not have permission to delete jails.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/deljail <name>");
            return true;
        }
        String key = args[0].toLowerCase(Locale.ROOT);
        if (jails.remove(key) == null) {
            send(sender, ChatColor.RED + "Jail '" + args[0] + "' does not exist.");
            return true;
        }
        saveModeration();
        send(sender, ChatColor.GREEN + "Deleted jail '" + key + "'.");
        return true;
    }

    private boolean handleJails(CommandSender sender) {
        if (!sender.hasPermission("allium.jails")) {
            send(sender, ChatColor.RED + "You do not have permission to list jails.");
            return true;
        }
        if (jails.isEmpty()) {
            send(sender, ChatColor.GRAY + "No jails are set.");
            return true;
        }
        send(sender, ChatColor.LIGHT_PURPLE + "Jails (" + jails.size() + "): "
                + ChatColor.WHITE + joinList(new ArrayList<>(jails.keySet()), ", "));
        return true;
    }

    /**
     * Unlike /mute, a duration that does not parse is rejected, and with no third argument the
     * jailing has no end. The return location is captured only for an online target. Offline
     * targets are teleported on join and later released to their world's spawn. Jailing someone
     * already jailed replaces the record, including its return location.
     */
    private boolean handleJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.jail")) {
            send(sender, ChatColor.RED + "You do not have permission to use /jail.");
            return true;
        }
        if (args.length < 2) {
            LegacyUsageCards.invalid(sender, "/jail <player> <jail> [duration]");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        String jailKey = args[1].toLowerCase(Locale.ROOT);
        Location jailLoc = jails.get(jailKey);
        if (jailLoc == null) {
            send(sender, ChatColor.RED + "Jail '" + args[1] + "' does not exist.");
            return true;
        }
        long expiresAt = 0;
        if (args.length >= 3) {
            long dur = LegacyCompat.parseDurationMillis(args[2]);
            if (dur <= 0) {
                send(sender, ChatColor.RED + "Invalid duration '" + args[2] + "'.");
                return true;
            }
            expiresAt = System.currentTimeMillis() + dur;
        }
        Location prev = target.isOnline() && target.getPlayer() != null
                ? target.getPlayer().getLocation().clone() : null;
        String targetName = target.getName() != null ? target.getName() : args[0];
        jailed.put(target.getUniqueId(), new JailRecord(targetName, jailKey, expiresAt, prev));
        saveModeration();
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().teleport(jailLoc);
            send(target.getPlayer(), ChatColor.RED + "You have been jailed in '" + jailKey + "'.");
        }
        send(sender, ChatColor.GREEN + "Jailed " + targetName + " in '" + jailKey + "'.");
        return true;
    }

    private boolean handleUnjail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.unjail")) {
            send(sender, ChatColor.RED + "You do not have permission to use /unjail.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/unjail <player>");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null || !jailed.containsKey(target.getUniqueId())) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not jailed.");
            return true;
        }
        // getPlayer is requested only for an online target. With null, releaseFromJail skips the
        // teleport and message but still deletes the record and saves.
        releaseFromJail(target.getUniqueId(), target.isOnline() ? target.getPlayer() : null);
        send(sender, ChatColor.GREEN + "Released " + (target.getName() != null ? target.getName() : args[0])
                + " from jail.");
        return true;
    }

    /**
     * Releases the target if a jail record exists, and otherwise jails them. Given only a player
     * name, it uses the first jail in insertion order. Delegating to handleUnjail and handleJail
     * repeats their permission checks, so releasing through this command also requires
     * allium.unjail.
     */
    private boolean handleToggleJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.jail")) {
            send(sender, ChatColor.RED + "You do not have permission to use /togglejail.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/togglejail <player> [jail] [duration]");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        // containsKey does not check expiry, so an overdue record still counts as jailed here and
        // takes the release path.
        if (target != null && jailed.containsKey(target.getUniqueId())) {
            return handleUnjail(sender, new String[]{args[0]});
        }
        if (args.length < 2) {
            if (jails.isEmpty()) {
                send(sender, ChatColor.RED + "No jails are configured.");
                return true;
            }
            String firstJail = jails.keySet().iterator().next();
            return handleJail(sender, new String[]{args[0], firstJail});
        }
        return handleJail(sender, args);
    }

    /**
     * Either permission is accepted. Records are listed as stored, without checking expiry, so a
     * player whose time has passed but who has not yet been released still appears.
     */
    private boolean handleJailedPlayers(CommandSender sender) {
        if (!sender.hasPermission("allium.jailedplayers") && !sender.hasPermission("allium.jails")) {
            send(sender, ChatColor.RED + "You do not have permission to list jailed players.");
            return true;
        }
        if (jailed.isEmpty()) {
            send(sender, ChatColor.GRAY + "No players are currently jailed.");
            return true;
        }
        List<String> list = new ArrayList<>();
        for (JailRecord r : jailed.values()) {
            list.add(r.name + " (" + r.jailName + ")");
        }
        send(sender, ChatColor.LIGHT_PURPLE + "Jailed players (" + list.size() + "): "
                + ChatColor.WHITE + joinList(list, ", "));
        return true;
    }

    /**
     * Warnings go into the same per-player list as notes, tagged with the issuer, so /notes shows
     * both and /unnote numbers them together. The number reported is the new entry's 1-based
     * position in that list.
     */
    private boolean handleWarn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.warn")) {
            send(sender, ChatColor.RED + "You do not have permission to use /warn.");
            return true;
        }
        if (args.length < 2) {
            LegacyUsageCards.invalid(sender, "/warn <player> <reason>");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        String reason = joinArgs(args, 1);
        List<String> list = notes.get(target.getUniqueId());
        if (list == null) {
            list = new ArrayList<>();
            notes.put(target.getUniqueId(), list);
        }
        list.add("[WARN by " + sender.getName() + "] " + reason);
        saveModeration();
        String targetName = target.getName() != null ? target.getName() : args[0];
        send(sender, ChatColor.GREEN + "Warned " + targetName + " (#" + list.size() + "): " + reason);
        if (target.isOnline() && target.getPlayer() != null) {
            send(target.getPlayer(), ChatColor.RED + "Warning from " + sender.getName() + ": "
                    + ChatColor.YELLOW + reason);
        }
        return true;
    }

    /**
     * With more than the player name, the rest is added as a note. With only the name, the list is
     * printed numbered from 1, the numbering /unnote expects. List lines use sendMessage directly,
     * without the prefix that send adds.
     */
    private boolean handleNotes(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.notes")) {
            send(sender, ChatColor.RED + "You do not have permission to use /notes.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/notes <player> [note to add]");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        String targetName = target.getName() != null ? target.getName() : args[0];
        if (args.length >= 2) {
            List<String> list = notes.get(target.getUniqueId());
            if (list == null) {
                list = new ArrayList<>();
                notes.put(target.getUniqueId(), list);
            }
            list.add("[NOTE by " + sender.getName() + "] " + joinArgs(args, 1));
            saveModeration();
            send(sender, ChatColor.GREEN + "Added note #" + list.size() + " for " + targetName + ".");
            return true;
        }
        List<String> list = notes.get(target.getUniqueId());
        if (list == null || list.isEmpty()) {
            send(sender, ChatColor.GRAY + targetName + " has no warnings or notes.");
            return true;
        }
        send(sender, ChatColor.LIGHT_PURPLE + "Notes for " + targetName + " (" + list.size() + "):");
        for (int i = 0; i < list.size(); i++) {
            sender.sendMessage(ChatColor.GRAY + "" + (i + 1) + ". " + ChatColor.WHITE + list.get(i));
        }
        return true;
    }

    /**
     * Turns the 1-based number into a list index. "/unnote Alex 2" removes index 1, while "0"
     * becomes -1 and is reported as not found. A list left empty is removed from the map, so the
     * file keeps no empty key; loadModeration likewise skips empty lists.
     */
    private boolean handleUnnote(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.unnote") && !sender.hasPermission("allium.notes")) {
            send(sender, ChatColor.RED + "You do not have permission to remove notes.");
            return true;
        }
        if (args.length < 2) {
            LegacyUsageCards.invalid(sender, "/unnote <player> <index>");
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        List<String> list = notes.get(target.getUniqueId());
        int idx;
        try {
            idx = Integer.parseInt(args[1]) - 1;
        } catch (NumberFormatException e) {
            send(sender, ChatColor.RED + "Enter a valid note number.");
            return true;
        }
        // The number is parsed before the list is checked, so text that is not a number reports
        // the number error even when the player has no notes.
        if (list == null || idx < 0 || idx >= list.size()) {
            send(sender, ChatColor.RED + "No note #" + args[1] + " found.");
            return true;
        }
        list.remove(idx);
        if (list.isEmpty()) {
            notes.remove(target.getUniqueId());
        }
        saveModeration();
        send(sender, ChatColor.GREEN + "Removed note #" + (idx + 1) + ".");
        return true;
    }

    /**
     * Player-only, because the target's inventory is opened in the sender's own inventory view.
     * The target must be online.
     */
    private boolean handleInvsee(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can use /invsee.");
            return true;
        }
        if (!sender.hasPermission("allium.invsee")) {
            send(sender, ChatColor.RED + "You do not have permission to use /invsee.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/invsee <player>");
            return true;
        }
        Player target = findOnline(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
            return true;
        }
        ((Player) sender).openInventory(target.getInventory());
        return true;
    }

    /**
     * remove returns true when the UUID was present, which makes the same call both the test and
     * the disable step of the toggle.
     */
    private boolean handleSocialSpy(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can toggle socialspy.");
            return true;
        }
        if (!sender.hasPermission("allium.socialspy")) {
            send(sender, ChatColor.RED + "You do not have permission to use /socialspy.");
            return true;
        }
        UUID id = ((Player) sender).getUniqueId();
        if (socialSpy.remove(id)) {
            send(sender, ChatColor.GRAY + "SocialSpy disabled.");
        } else {
            socialSpy.add(id);
            send(sender, ChatColor.GREEN + "SocialSpy enabled.");
        }
        return true;
    }

    /**
     * Same toggle as handleSocialSpy for the set that onCommandPreprocess reads.
     */
    private boolean handleCommandSpy(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can toggle commandspy.");
            return true;
        }
        if (!sender.hasPermission("allium.commandspy")) {
            send(sender, ChatColor.RED + "You do not have permission to use /commandspy.");
            return true;
        }
        UUID id = ((Player) sender).getUniqueId();
        if (commandSpy.remove(id)) {
            send(sender, ChatColor.GRAY + "CommandSpy disabled.");
        } else {
            commandSpy.add(id);
            send(sender, ChatColor.GREEN + "CommandSpy enabled.");
        }
        return true;
    }

    /**
     * Turns both spies on when either is off, and off only when both are on. With social on and
     * command off, enable is true and both end up on. Holding allium.socialspy alone passes this
     * check, but command copies are still sent only to holders of allium.commandspy.
     */
    private boolean handleSpyAll(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can toggle spy.");
            return true;
        }
        if (!sender.hasPermission("allium.spy") && !sender.hasPermission("allium.socialspy")) {
            send(sender, ChatColor.RED + "You do not have permission to use /spy.");
            return true;
        }
        UUID id = ((Player) sender).getUniqueId();
        boolean enable = !socialSpy.contains(id) || !commandSpy.contains(id);
        if (enable) {
            socialSpy.add(id);
            commandSpy.add(id);
            send(sender, ChatColor.GREEN + "SocialSpy and CommandSpy enabled.");
        } else {
            socialSpy.remove(id);
            commandSpy.remove(id);
            send(sender, ChatColor.GRAY + "SocialSpy and CommandSpy disabled.");
        }
        return true;
    }

    /**
     * Expiry is enforced here: an overdue record is released on this check, and the player is
     * teleported if online. Every caller therefore both tests and enforces the deadline. Records
     * with expiresAt 0 stay until /unjail.
     */
    private boolean isJailedActive(UUID id) {
        JailRecord r = jailed.get(id);
        if (r == null) {
            return false;
        }
        if (r.isExpired(System.currentTimeMillis())) {
            releaseFromJail(id, plugin.getServer().getPlayer(id));
            return false;
        }
        return true;
    }

    /**
     * Removes the record and saves even when none was stored. An online player goes to the
     * location saved at jailing if its world is loaded, otherwise to their current world's spawn.
     * Offline players are not moved, and onJoin later finds no record for them.
     */
    private void releaseFromJail(UUID id, Player online) {
        JailRecord removed = jailed.remove(id);
        saveModeration();
        if (online != null && removed != null) {
            if (removed.returnLocation != null && removed.returnLocation.getWorld() != null) {
                online.teleport(removed.returnLocation);
            } else if (online.getWorld() != null) {
                online.teleport(online.getWorld().getSpawnLocation());
            }
            send(online, ChatColor.GREEN + "You have been released from jail.");
        }
    }

    /**
     * Tries the exact name first and falls back to the server's looser name lookup, so a partial
     * name can still match an online player.
     */
    private Player findOnline(String name) {
        Player p = plugin.getServer().getPlayerExact(name);
        return p != null ? p : plugin.getServer().getPlayer(name);
    }

    /**
     * An online match wins, so partial names work for online players. Otherwise the name-based
     * offline lookup is used, which the API marks deprecated; hence the suppressed warning.
     * Callers still guard against a null result.
     */
    @SuppressWarnings("deprecation")
    private OfflinePlayer resolvePlayer(String name) {
        Player p = findOnline(name);
        if (p != null) {
            return p;
        }
        return plugin.getServer().getOfflinePlayer(name);
    }

    /**
     * Clears the persisted maps first, so a reload replaces rather than merges, and a missing file
     * leaves them empty. Each section is read on its own. A key that is not a UUID makes
     * UUID.fromString throw IllegalArgumentException, and only that entry is skipped. Mutes and
     * jail records already expired at load time are dropped. A file that cannot be read or parsed
     * also leaves them empty, and stops saves until a later load succeeds.
     */
    private void loadModeration() {
        mutes.clear();
        jails.clear();
        jailed.clear();
        notes.clear();
        writable = true;
        File file = new File(plugin.getDataFolder(), "moderation-legacy.yml");
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            writable = false;
            plugin.getLogger().warning("Could not load moderation-legacy.yml: " + e.getMessage());
            return;
        }
        long now = System.currentTimeMillis();

        ConfigurationSection muteSec = yml.getConfigurationSection("mutes");
        if (muteSec != null) {
            for (String key : muteSec.getKeys(false)) {
                try {
                    UUID id = UUID.fromString(key);
                    ConfigurationSection s = muteSec.getConfigurationSection(key);
                    if (s == null) {
                        continue;
                    }
                    // Missing fields fall back to the key as the name, 0 (permanent) as the expiry
                    // and an empty reason, which MuteEntry replaces with its default.
                    MuteEntry entry = new MuteEntry(
                            s.getString("name", key),
                            s.getLong("expires", 0L),
                            s.getString("reason", ""));
                    if (!entry.isExpired(now)) {
                        mutes.put(id, entry);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection jailSec = yml.getConfigurationSection("jails");
        if (jailSec != null) {
            for (String key : jailSec.getKeys(false)) {
                // Jail names are lower-cased to match how commands look them up, and a null result
                // from readLocation leaves that jail out.
                Location loc = LegacyCompat.readLocation(plugin.getServer(),
                        jailSec.getConfigurationSection(key));
                if (loc != null) {
                    jails.put(key.toLowerCase(Locale.ROOT), loc);
                }
            }
        }

        ConfigurationSection jailedSec = yml.getConfigurationSection("jailed");
        if (jailedSec != null) {
            for (String key : jailedSec.getKeys(false)) {
                try {
                    UUID id = UUID.fromString(key);
                    ConfigurationSection s = jailedSec.getConfigurationSection(key);
                    if (s == null) {
                        continue;
                    }
                    // A missing or unreadable return section gives null, and release then sends
                    // the player to their world's spawn.
                    Location ret = LegacyCompat.readLocation(plugin.getServer(),
                            s.getConfigurationSection("return"));
                    JailRecord rec = new JailRecord(
                            s.getString("name", key),
                            s.getString("jail", ""),
                            s.getLong("expires", 0L),
                            ret);
                    if (!rec.isExpired(now)) {
                        jailed.put(id, rec);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection noteSec = yml.getConfigurationSection("notes");
        if (noteSec != null) {
            for (String key : noteSec.getKeys(false)) {
                try {
                    UUID id = UUID.fromString(key);
                    // Copied into an ArrayList that handleWarn and handleNotes append to and
                    // handleUnnote removes from.
                    List<String> list = noteSec.getStringList(key);
                    if (!list.isEmpty()) {
                        notes.put(id, new ArrayList<>(list));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Rebuilds the whole file from the in-memory maps on every call and overwrites it, so anything
     * removed from a map disappears from disk at the next save. Deadlines are stored as raw epoch
     * milliseconds. A failed write is only logged; memory keeps the change, and the next
     * successful save writes it. Nothing is written while the last load failed.
     */
    private void saveModeration() {
        if (!writable) {
            return;
        }
        File file = new File(plugin.getDataFolder(), "moderation-legacy.yml");
        YamlConfiguration yml = new YamlConfiguration();

        for (Map.Entry<UUID, MuteEntry> e : mutes.entrySet()) {
            String path = "mutes." + e.getKey();
            yml.set(path + ".name", e.getValue().name);
            yml.set(path + ".expires", e.getValue().expiresAt);
            yml.set(path + ".reason", e.getValue().reason);
        }
        for (Map.Entry<String, Location> e : jails.entrySet()) {
            LegacyCompat.writeLocation(yml.createSection("jails." + e.getKey()), e.getValue());
        }
        for (Map.Entry<UUID, JailRecord> e : jailed.entrySet()) {
            String path = "jailed." + e.getKey();
            yml.set(path + ".name", e.getValue().name);
            yml.set(path + ".jail", e.getValue().jailName);
            yml.set(path + ".expires", e.getValue().expiresAt);
            // The return section is written only when a location exists; the loader reads a
            // missing section as null.
            if (e.getValue().returnLocation != null) {
                LegacyCompat.writeLocation(yml.createSection(path + ".return"),
                        e.getValue().returnLocation);
            }
        }
        for (Map.Entry<UUID, List<String>> e : notes.entrySet()) {
            yml.set("notes." + e.getKey(), e.getValue());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save moderation-legacy.yml: " + e.getMessage());
        }
    }

    /**
     * Only the player name is lower-cased before the prefix test, and the matches are sorted
     * alphabetically.
     */
    private List<String> onlinePlayers(String prefix) {
        List<String> out = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(p.getName());
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Jail keys are already lower case, so they are compared with the prefix directly and returned
     * in sorted order.
     */
    private List<String> filterJails(String prefix) {
        List<String> out = new ArrayList<>();
        for (String j : jails.keySet()) {
            if (j.startsWith(prefix)) {
                out.add(j);
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Joins args from start onward with single spaces, and a start at or past the end yields an
     * empty string. {"Alex","too","loud"} with start 1 gives "too loud".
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
     * Joins the list with sep between elements only, so an empty list gives an empty string and
     * one element gives that element alone.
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
