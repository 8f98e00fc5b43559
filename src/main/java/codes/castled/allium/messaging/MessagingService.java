/*
 * Sends private messages between players and the console. send builds a policy sender and
 * recipient from the current mute source, vanish source, ignore service and preferences module,
 * lets MessagePolicy.decide pick an outcome, and then either delivers the message or tells the
 * sender why it was not sent. Delivery passes the parsed body to the notification service for both
 * ends, records the pair in a ReplyTargets store, and copies the message to social spies. reply
 * and the per-player reply mode read that store back, and the quit listener removes departing
 * players from it. The mute and vanish sources can be swapped at runtime through volatile fields.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.MuteRecord;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.text.FormattedText;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/** Delivers private messages, routes replies, filters blocked pairs and applies vanish visibility. */
public final class MessagingService implements Listener {
    private final PluginStart plugin;
    private final IgnoreService ignores;
    private final NotificationService notifications;
    /**
     * Shared reply state: deliver writes it, replyTarget and reply read it, and onQuit and reply
     * remove entries from it.
     */
    private final ReplyTargets replies = new ReplyTargets();
    /**
     * Volatile, so a source installed on one thread is seen by message checks on another; it is
     * NONE until a mute source is set.
     */
    private volatile MuteSource mutes = MuteSource.NONE;
    private volatile VanishSource vanish = VanishSource.METADATA;

    /** Creates a delivery service over the supplied ignore service. */
    public MessagingService(PluginStart plugin, IgnoreService ignores) {
        this.plugin = plugin;
        this.ignores = ignores;
        this.notifications = new NotificationRouter(plugin);
    }

    /** Returns the notification delivery service used by messaging outcomes. */
    public NotificationService notifications() {
        return notifications;
    }

    /** Returns whether the player is muted or their mute state is not yet available. */
    public boolean muted(UUID playerId) {
        // A player whose mute state has not loaded yet counts as muted, so messages are held back
        // until the check can actually be made.
        return mutes.isMuted(playerId) || !mutes.isMuteStateReady(playerId);
    }

    /** Returns the active mute source. */
    public MuteSource muteSource() {
        return mutes;
    }

    /** Tells a blocked sender why they cannot send messages. */
    public void sendMutedNotice(CommandSender sender) {
        // Checked first: an unloaded mute state gets the "unavailable" notice, because no mute
        // record can be read yet.
        if (sender instanceof Player player && !mutes.isMuteStateReady(player.getUniqueId())) {
            UtilitySupport.send(plugin, sender, Messages.MUTE_UNAVAILABLE);
            return;
        }
        // Console and other non-player senders have no mute record, so they fall through to the
        // generic muted notice.
        Optional<MuteRecord> mute = sender instanceof Player player
                ? mutes.activeMute(player.getUniqueId()) : Optional.empty();
        if (mute.isPresent()) {
            MuteRecord record = mute.get();
            UtilitySupport.send(plugin, sender, Messages.MUTE_BLOCKED,
                    "{remaining}", record.formattedRemaining(mutes.nowMillis()),
                    "{reason}", record.reason());
            return;
        }
        // Also reached when the source reports a player as muted but returns no record; the
        // default activeMute always returns empty.
        UtilitySupport.send(plugin, sender, Messages.MSG_MUTED);
    }

    /** Registers this service's event listeners. */
    public void enable() {
        // onQuit only runs after this registration; without it, reply entries for players who left
        // are never removed.
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
    }

    /** Unregisters this service's event listeners. */
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    /** Sets the mute source; null falls back to no mutes. */
    public void setMuteSource(MuteSource source) {
        // null becomes NONE, so mutes is never null and callers can use it without a check.
        mutes = source == null ? MuteSource.NONE : source;
    }

    /** Sets the vanish source; null falls back to metadata-based vanish. */
    public void setVanishSource(VanishSource source) {
        vanish = source == null ? VanishSource.METADATA : source;
    }

    /** Returns the active vanish source. */
    public VanishSource vanish() {
        return vanish;
    }

    /**
     * Every non-player sender maps to the shared CONSOLE id, so the console has a single reply
     * slot.
     */
    static UUID idOf(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : ReplyTargets.CONSOLE;
    }

    /** Whether the target is visible to the sender; non-players and vanish viewers see everyone. */
    public boolean visibleTo(CommandSender sender, Player target) {
        // The vanish source is consulted only for player viewers who lack allium.vanish.see.
        if (!(sender instanceof Player viewer) || sender.hasPermission("allium.vanish.see")) return true;
        return !vanish.hiddenFrom(viewer, target);
    }


    /** Finds a player by exact name, or by a name prefix matching exactly one visible player. */
    public @Nullable Player find(CommandSender sender, String raw) {
        // An exact name match is returned even if that player is hidden from the sender;
        // visibility only filters prefix matches.
        Player exact = Bukkit.getPlayerExact(raw);
        if (exact != null) return exact;
        String query = raw.toLowerCase(Locale.ROOT);
        Player match = null;
        // Iterates over a fixed copy of the online players rather than the live collection.
        for (Player candidate : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (!candidate.getName().toLowerCase(Locale.ROOT).startsWith(query)
                    || !visibleTo(sender, candidate)) continue;
            // A second visible prefix match makes the query ambiguous, so null is returned. For
            // example, "al" with Alex and Alice both visible gives null, but if Alice is hidden
            // from the sender it gives Alex.
            if (match != null) return null;
            match = candidate;
        }
        return match;
    }

    /** Sends a private message after applying mute, target, self, ignore and acceptance policy. */
    public MessagePolicy.Outcome send(CommandSender sender, @Nullable CommandSender recipient, String targetInput,
            String message) {
        // Only this cleaned form is placed into outcome messages, so the raw input is not echoed
        // back to the sender.
        String target = safeName(targetInput);
        // Same rule as muted(): only players can be muted, and an unloaded mute state counts as
        // muted.
        boolean muted = sender instanceof Player player
                && (mutes.isMuted(player.getUniqueId()) || !mutes.isMuteStateReady(player.getUniqueId()));
        // The console gets a null id, and permission checks are deferred to the sender through a
        // method reference.
        MessagePolicy.Sender actor = new MessagePolicy.Sender(sender instanceof Player player
                ? player.getUniqueId() : null, sender::hasPermission, muted);
        MessagePolicy.Outcome outcome = MessagePolicy.decide(actor, recipientOf(sender, recipient));
        // Without a resolvable recipient, the cleaned input is shown instead; for example, the
        // input "Al!ce" is shown as "Alce".
        String recipientName = recipient instanceof Player player ? player.getName()
                : recipient instanceof ConsoleCommandSender ? consoleName() : target;
        // Only DELIVER changes any state. Every other outcome just informs the sender, and the
        // outcome is returned so the caller can act on it.
        switch (outcome) {
            case DELIVER -> deliver(sender, recipient, message);
            case SENDER_MUTED -> sendMutedNotice(sender);
            case NOT_FOUND -> UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND,
                    "{player}", target);
            case SELF -> UtilitySupport.send(plugin, sender, Messages.MSG_SELF);
            case CANNOT_RECEIVE -> UtilitySupport.send(plugin, sender, Messages.MSG_CANNOT_RECEIVE,
                    "{player}", recipientName);
            case UNAVAILABLE -> UtilitySupport.send(plugin, sender,
                    Messages.PREFERENCES_UNAVAILABLE, "{player}", recipientName);
        }
        return outcome;
    }

    /** Returns whoever last exchanged a message with the given id. */
    public Optional<UUID> replyTarget(UUID senderId) {
        return replies.target(senderId);
    }

    /** Saved reply mode: 1 replies to the last recipient, any other value to the last sender. */
    private static final NamespacedKey REPLY_MODE = new NamespacedKey("allium", "reply_mode");

    /** Resolves reply-last-sender or reply-last-recipient from the saved per-player mode. */
    public Optional<UUID> replyTarget(Player player) {
        // A missing container or missing byte means no saved mode, and the lookup falls back to
        // the combined last-exchange target.
        PersistentDataContainer data = player.getPersistentDataContainer();
        Byte mode = data == null ? null : data.get(REPLY_MODE, PersistentDataType.BYTE);
        return mode == null ? replyTarget(player.getUniqueId())
                : replies.target(player.getUniqueId(), mode == 1);
    }

    /** Toggles the saved reply mode on the player's owning thread. */
    public void toggleReplyMode(Player player) {
        // Runs on the player's owning thread so that the persistent data container is read and
        // written there.
        UtilitySupport.onOwner(plugin, player, () -> {
            PersistentDataContainer data = player.getPersistentDataContainer();
            Byte mode = data.get(REPLY_MODE, PersistentDataType.BYTE);
            // No saved mode counts as last-sender mode. The first toggle therefore stores 1 (last
            // recipient), and the next stores 0.
            boolean recipient = mode == null || mode != 1;
            data.set(REPLY_MODE, PersistentDataType.BYTE, (byte) (recipient ? 1 : 0));
            plugin.getMessageManager().send(player, recipient
                    ? Messages.REPLY_LAST_RECIPIENT : Messages.REPLY_LAST_SENDER);
        });
    }

    /** Sends to the last conversation counterpart, clearing reply state that no longer resolves. */
    public void reply(CommandSender sender, String message) {
        // Players go through their saved reply mode; the console uses the combined map under the
        // CONSOLE id.
        Optional<UUID> target = sender instanceof Player player
                ? replyTarget(player) : replies.target(idOf(sender));
        if (target.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        // The CONSOLE id maps back to the console sender; any other id must belong to an online
        // player, otherwise recipient is null.
        CommandSender recipient = target.get().equals(ReplyTargets.CONSOLE)
                ? Bukkit.getConsoleSender() : Bukkit.getPlayer(target.get());
        if (recipient == null) {
            // forget removes the offline target's own entries and every entry pointing at it, for
            // all participants, not just this sender.
            replies.forget(target.get());
            UtilitySupport.send(plugin, sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        if (recipient instanceof Player targetPlayer && !visibleTo(sender, targetPlayer)) {
            // Only this sender's entries are cleared. The notice is the same as for "no target",
            // so a vanished player is not revealed.
            replies.clear(idOf(sender));
            UtilitySupport.send(plugin, sender, Messages.MSG_NO_REPLY_TARGET);
            return;
        }
        // The recipient's current name is passed as the target input so that outcome messages name
        // them; send re-runs the mute, ignore and acceptance checks.
        send(sender, recipient,
                recipient instanceof Player targetPlayer ? targetPlayer.getName() : consoleName(), message);
    }

    /**
     * A null recipient is modelled as offline with no id, and MessagePolicy decides what outcome
     * that produces.
     */
    private MessagePolicy.Recipient recipientOf(CommandSender sender, @Nullable CommandSender recipient) {
        if (recipient == null) {
            return new MessagePolicy.Recipient(null, false, false,
                    MessagePolicy.Acceptance.ACCEPTS, MessagePolicy.Ignore.NO);
        }
        if (recipient instanceof Player target) {
            // Hidden is only computed for player senders, so the console never has a recipient
            // hidden from it.
            boolean hidden = sender instanceof Player viewer && vanish.hiddenFrom(viewer, target);
            MessagePolicy.Ignore ignore = MessagePolicy.Ignore.NO;
            if (sender instanceof Player player) {
                // Ignore is looked up with the target's id first and the sender's id second;
                // senders with allium.chat.ignoreexempt skip the lookup.
                ignore = player.hasPermission("allium.chat.ignoreexempt") ? MessagePolicy.Ignore.NO
                        : ignores.ignores(target.getUniqueId(), player.getUniqueId());
            }
            return new MessagePolicy.Recipient(target.getUniqueId(), target.isOnline(), hidden,
                    acceptance(target.getUniqueId()), ignore);
        }
        // A console recipient is always online, never hidden, always accepting and never ignoring.
        return new MessagePolicy.Recipient(ReplyTargets.CONSOLE,
                true, false, MessagePolicy.Acceptance.ACCEPTS, MessagePolicy.Ignore.NO);
    }

    /**
     * Without an enabled preferences module, every player accepts messages. Otherwise the module's
     * three-way result is mapped one-to-one, keeping UNAVAILABLE distinct from REFUSES.
     */
    private MessagePolicy.Acceptance acceptance(UUID target) {
        PreferencesModule preferences = preferences();
        if (preferences == null) return MessagePolicy.Acceptance.ACCEPTS;
        return switch (preferences.acceptance(target, PreferenceKey.ACCEPT_MESSAGES)) {
            case ACCEPTS -> MessagePolicy.Acceptance.ACCEPTS;
            case REFUSES -> MessagePolicy.Acceptance.REFUSES;
            case UNAVAILABLE -> MessagePolicy.Acceptance.UNAVAILABLE;
        };
    }

    @Nullable PreferencesModule preferences() {
        // Returns null unless a module is registered as "preferences", has the PreferencesModule
        // type and is enabled.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled() ? module : null;
    }

    /** Keeps only player-name characters, at most 16 of them; an empty result becomes "?". */
    public static String safeName(String input) {
        // For example, "Steve-Pro!" becomes "StevePro", a 20-character name keeps its first 16
        // characters, and "!!" becomes "?".
        String candidate = input.replaceAll("[^A-Za-z0-9_]", "");
        return candidate.isEmpty() ? "?" : candidate.substring(0, Math.min(candidate.length(), 16));
    }

    private String consoleName() {
        return plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME);
    }

    private String nameOf(CommandSender sender) {
        return sender instanceof Player player ? player.getName() : consoleName();
    }

    private void deliver(CommandSender sender, CommandSender recipient, String message) {
        // The body is parsed once, with formatting rights taken from the sender's permissions, and
        // the same result is reused for sender, recipient and spies.
        FormattedText parsed = UntrustedText.parse(message, UntrustedText.Allow.of(sender::hasPermission));
        notifications.send(sender, new NotificationService.Notification(Messages.MSG_SENT,
                Map.of("{recipient}", nameOf(recipient)), parsed, NotificationService.Sound.SENT));
        notifications.send(recipient, new NotificationService.Notification(Messages.MSG_RECEIVED,
                Map.of("{sender}", nameOf(sender)), parsed, NotificationService.Sound.MESSAGE));
        // Records both directions after both notifications are handed off, so a later reply from
        // either side resolves to the other.
        replies.delivered(idOf(sender), idOf(recipient));
        notifySocialSpyDelivered(sender, recipient, parsed);
    }

    /** Shows a delivered message to opted-in social spies and, if configured, to the console. */
    public void notifySocialSpyDelivered(CommandSender sender, CommandSender recipient, FormattedText parsed) {
        // If either party holds allium.socialspy.exempt, neither the spies nor the console log see
        // the message.
        if (exempt(sender) || exempt(recipient)) return;
        NotificationService.Notification notice = new NotificationService.Notification(Messages.SOCIALSPY_MESSAGE,
                Map.of("{sender}", nameOf(sender), "{recipient}", nameOf(recipient)),
                parsed, NotificationService.Sound.MESSAGE);
        PreferencesModule preferences = preferences();
        // Staff spying is considered only when the moderation module exists and is enabled.
        StaffSpyService staffSpies = plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() ? moderation.spy() : null;
        // The spy loop is skipped when neither opt-in source exists; the console log below still
        // applies in that case.
        if (preferences != null || staffSpies != null) {
            for (Player spy : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                // Participants never spy on their own conversation, and allium.socialspy is
                // required even for players who have opted in.
                if (idOf(spy).equals(idOf(sender)) || idOf(spy).equals(idOf(recipient))
                        || !spy.hasPermission("allium.socialspy")) continue;
                // An empty effective-preferences result counts as not opted in.
                boolean localOptIn = preferences != null && preferences.effective(spy.getUniqueId())
                        .map(EffectivePreferences::socialSpy).orElse(false);
                // Staff opt-in applies when the spy is watching either participant, as long as
                // that participant is a player.
                boolean staffOptIn = staffSpies != null && ((sender instanceof Player actor
                        && staffSpies.isSpyingMessagesTarget(spy.getUniqueId(), actor.getUniqueId()))
                        || recipient instanceof Player target
                        && staffSpies.isSpyingMessagesTarget(spy.getUniqueId(), target.getUniqueId()));
                if (!localOptIn && !staffOptIn) continue;
                // Under Folia, the visibility check and the send run on the spy's owning thread,
                // and the task re-checks that the spy is still online before sending.
                if (BukkitServerThread.isFolia()) {
                    UtilitySupport.onOwner(plugin, spy, () -> {
                        // The spy gets the message only if both participants are visible to them,
                        // so a conversation involving a vanished player stays hidden.
                        if (spy.isOnline() && participantVisible(spy, sender)
                                && participantVisible(spy, recipient)) notifications.send(spy, notice);
                    });
                } else if (participantVisible(spy, sender) && participantVisible(spy, recipient)) {
                    notifications.send(spy, notice);
                }
            }
        }
        // Logged to the console only for player-to-player messages, and only when the config
        // option is enabled; it defaults to off.
        if (!(sender instanceof ConsoleCommandSender) && !(recipient instanceof ConsoleCommandSender)
                && plugin.getConfig().getBoolean("messaging.socialspy.log-to-console", false)) {
            notifications.send(plugin.getServer().getConsoleSender(), notice);
        }
    }

    private boolean participantVisible(Player spy, CommandSender participant) {
        // Non-player participants such as the console always count as visible.
        return !(participant instanceof Player player) || visibleTo(spy, player);
    }

    private static boolean exempt(CommandSender sender) {
        return sender instanceof Player player && player.hasPermission("allium.socialspy.exempt");
    }

    /**
     * Runs at MONITOR priority; forget removes every reply entry that involves the quitting
     * player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        replies.forget(event.getPlayer().getUniqueId());
    }
}
