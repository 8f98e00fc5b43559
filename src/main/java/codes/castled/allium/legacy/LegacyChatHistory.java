/*
 * Keeps a bounded, time-limited record of delivered chat lines, with each recipient's exact
 * rendered text, so that staff can delete single messages or a player's recent messages. deliver
 * records each message and appends its id to every recipient's own window, then trims by size and
 * age. Deleting flags messages instead of removing them, then rebuilds each affected online
 * viewer's screen. The rebuild is a queue of blank lines, an optional header and the viewer's
 * surviving lines, drained by a repeating one-tick task that flush cancels once every queue is
 * empty.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.chat.ChatClear;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * All state lives in plain maps without locking, so every method is expected to run on the server
 * thread, where the scheduler task also runs flush.
 */
final class LegacyChatHistory {
    static final int GLOBAL_LIMIT = 4096;
    static final int VIEWER_LIMIT = 200;
    /**
     * Fifteen minutes, that is 900000 ms; trim drops messages older than this.
     */
    static final long AGE_MILLIS = 15L * 60_000L;

    /**
     * One delivered message; rendered maps each recipient's UUID to the line that recipient saw,
     * so a replay re-sends exactly that text, and deleted hides it without removing it from
     * history.
     */
    static final class Message {
        final String id;
        final UUID sender;
        final long time;
        final Map<UUID, String> rendered = new HashMap<>(); boolean deleted;
        Message(String id, UUID sender, long time) { this.id = id; this.sender = sender; this.time = time; }
    }

    private final JavaPlugin plugin; private final LegacyConfigManager config; private final LegacyMessageManager messages;
    private final LinkedHashMap<String, Message> history = new LinkedHashMap<>();
    private final Map<UUID, ArrayDeque<String>> viewers = new HashMap<>();
    /**
     * Insertion order decides which viewer's replay flush serves first when the per-tick budget
     * runs out.
     */
    private final Map<UUID, ArrayDeque<Runnable>> replays = new LinkedHashMap<>();
    private long sequence;
    private BukkitTask task;

    LegacyChatHistory(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages) {
        this.plugin = plugin; this.config = config; this.messages = messages;
    }

    static boolean canDelete(CommandSender sender) {
        return sender.hasPermission("allium.delmsg") || sender.hasPermission("allium.deletemsg") || sender.hasPermission("allium.staff");
    }
    /**
     * Ids are the counter in base 36, for example 35 gives "z" and 36 gives "10"; the counter
     * starts again from zero when a new instance is made.
     */
    String nextId() { return Long.toString(++sequence, 36); }

    /**
     * The caller supplies the id, normally from nextId, and the formatted line; an existing entry
     * with the same id is replaced.
     */
    void deliver(String id, UUID sender, String line, Collection<? extends Player> recipients, long now) {
        Message message = new Message(id, sender, now); history.put(id, message);
        for (Player recipient : recipients) {
            message.rendered.put(recipient.getUniqueId(), line);
            ArrayDeque<String> ids = viewers.get(recipient.getUniqueId());
            if (ids == null) viewers.put(recipient.getUniqueId(), ids = new ArrayDeque<>());
            // Each viewer keeps only the newest 200 ids, so a message that scrolled out of this
            // window is no longer replayed or counted as visible for that viewer.
            ids.addLast(id); while (ids.size() > VIEWER_LIMIT) ids.removeFirst();
            send(recipient, id, line);
        }
        // Trimming after sending means the new message is counted against the global limit
        // straight away.
        trim(now);
    }

    private void send(Player viewer, String id, String line) {
        // Viewers who may delete get a clickable line that runs /delmsg with the id, plus a hover
        // text; everyone else gets plain text.
        if (!canDelete(viewer)) { viewer.sendMessage(line); return; }
        String hover = LegacyCompat.color("&cClick to delete this message\n&8[&f" + id + "&8]");
        LegacyCompat.sendInteractive(viewer, line, "/delmsg " + id, false, hover);
    }

    private void trim(long now) {
        Iterator<Message> all = history.values().iterator();
        // History is in insertion order, so the oldest message comes first; removal stops at the
        // first message found once the map is within 4096 entries and that message is at most 15
        // minutes old.
        while (all.hasNext()) { Message message = all.next(); if (history.size() <= GLOBAL_LIMIT && now - message.time <= AGE_MILLIS) break; all.remove(); }
        // Viewer windows are purged of ids that were trimmed, so they only name messages still in
        // history.
        for (ArrayDeque<String> ids : viewers.values()) ids.removeIf(id -> !history.containsKey(id));
    }

    void forget(UUID viewer) { viewers.remove(viewer); replays.remove(viewer); }
    /**
     * Also cancels the replay task, so no queued step runs after a clear.
     */
    void clear() { history.clear(); viewers.clear(); replays.clear(); if (task != null) task.cancel(); task = null; }

    /**
     * One argument is a message id; two arguments are a player name and a count of that player's
     * newest messages to delete. Any other count returns false.
     */
    boolean command(CommandSender sender, String[] args) {
        if (!canDelete(sender)) { messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that."); return true; }
        if (args.length == 1) {
            Message message = history.get(args[0]); if (message == null || message.deleted) { messages.send(sender, "chat.delete.not-found", "{prefix} &cMessage not found."); return true; }
            delete(sender, Collections.singletonList(message)); messages.send(sender, "chat.delete.success", "{prefix} &aMessage deleted."); return true;
        }
        if (args.length != 2) return false;
        // A non-numeric count becomes -1, so it fails the same 1..200 range check as zero or too
        // large a value.
        int amount; try { amount = Integer.parseInt(args[1]); } catch (NumberFormatException notNumber) { amount = -1; }
        if (amount < 1 || amount > VIEWER_LIMIT) { messages.send(sender, "chat.delete.amount", "{prefix} &cAmount must be 1..200."); return true; }
        // An online player with the exact name is preferred before falling back to an offline
        // lookup by name.
        OfflinePlayer target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null) target = plugin.getServer().getOfflinePlayer(args[0]);
        if (target == null || target.getUniqueId() == null) { messages.send(sender, "chat.player-not-found", "{prefix} &cPlayer not found."); return true; }
        UUID id = target.getUniqueId();
        // Picks the sender's undeleted messages, newest first; for example, a count of 3 with five
        // matching messages deletes the latest three.
        List<Message> recent = history.values().stream().filter(m -> m.sender.equals(id) && !m.deleted)
                .sorted(Comparator.comparingLong((Message m) -> m.time).reversed()).limit(amount).collect(Collectors.toList());
        delete(sender, recent); messages.send(sender, "chat.delete.multiple", "{prefix} &aMessages deleted."); return true;
    }

    /**
     * Logs every id in the list it is given and replays only online viewers whose window still
     * holds one of the newly deleted ids.
     */
    private void delete(CommandSender actor, List<Message> doomed) {
        Set<UUID> affected = new LinkedHashSet<>();
        for (Message message : doomed) {
            // Messages already flagged are skipped, so repeated deletes cause no second replay.
            if (message.deleted) continue; message.deleted = true;
            for (UUID viewer : message.rendered.keySet()) {
                ArrayDeque<String> ids = viewers.get(viewer); if (ids != null && ids.contains(message.id)) affected.add(viewer);
            }
        }
        if (!doomed.isEmpty()) plugin.getLogger().info("Chat message(s) " + doomed.stream().map(m -> m.id).collect(Collectors.joining(", ")) + " deleted by " + actor.getName());
        for (UUID viewerId : affected) { Player viewer = plugin.getServer().getPlayer(viewerId); if (viewer != null && viewer.isOnline()) replay(viewer); }
    }

    /**
     * Builds this viewer's replay steps: the configured number of blank lines, through ChatClear,
     * then the header if enabled and not empty, then every surviving line in the viewer's window,
     * oldest first, sent again through send.
     */
    private void replay(Player viewer) {
        ArrayDeque<Runnable> steps = new ArrayDeque<>();
        int lines = ChatClear.entries(config.raw().getInt("chat.deletion_resend.clear_lines", 500));
        for (int i = 0; i < lines; i++) { int line = i; steps.add(() -> viewer.sendMessage(ChatClear.blankLine(line))); }
        if (config.raw().getBoolean("chat.deletion_resend.header_enabled", false)) {
            String header = LegacyCompat.color(config.raw().getString("chat.deletion_resend.header", ""));
            if (!header.isEmpty()) steps.add(() -> viewer.sendMessage(header));
        }
        List<Message> visible = new ArrayList<>();
        ArrayDeque<String> ids = viewers.get(viewer.getUniqueId());
        if (ids != null) for (String id : ids) { Message message = history.get(id); if (message != null && !message.deleted) visible.add(message); }
        for (Message message : visible) { String line = message.rendered.get(viewer.getUniqueId()); steps.add(() -> send(viewer, message.id, line)); }
        // Replaces any replay still queued for this viewer, so a second deletion restarts the
        // sequence rather than interleaving two.
        replays.put(viewer.getUniqueId(), steps);
        // Starts the shared timer only when none is running; it fires from the next tick on, every
        // tick.
        if (task == null) task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::flush, 1L, 1L);
    }

    /**
     * The per-tick budget is the configured value clamped to 1..256, default 64, and it is shared
     * across all viewers.
     */
    private void flush() {
        int budget = Math.max(1, Math.min(256, config.raw().getInt("chat.replay-packets-per-tick", 64)));
        Iterator<Map.Entry<UUID, ArrayDeque<Runnable>>> jobs = replays.entrySet().iterator();
        while (jobs.hasNext() && budget > 0) {
            // Offline viewers' queues are dropped. With a budget of 64 and a queue of 100 steps,
            // 64 run this tick and the other 36 wait, with the entry kept, for the next tick.
            Map.Entry<UUID, ArrayDeque<Runnable>> job = jobs.next(); Player viewer = plugin.getServer().getPlayer(job.getKey());
            if (viewer == null || !viewer.isOnline()) { jobs.remove(); continue; }
            while (!job.getValue().isEmpty() && budget-- > 0) job.getValue().pollFirst().run();
            if (job.getValue().isEmpty()) jobs.remove();
        }
        // The timer stops itself once no replay is pending, and replay starts it again when
        // needed.
        if (replays.isEmpty() && task != null) { task.cancel(); task = null; }
    }

    /**
     * Returns the ids still shown to the viewer, oldest first, leaving out messages that were
     * trimmed or deleted.
     */
    List<String> visibleIds(UUID viewer) {
        List<String> out = new ArrayList<>(); ArrayDeque<String> ids = viewers.get(viewer);
        if (ids != null) for (String id : ids) if (history.containsKey(id) && !history.get(id).deleted) out.add(id);
        return out;
    }
}
