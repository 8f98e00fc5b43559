/*
 * Keeps recent chat messages in one insertion-ordered map plus a per-viewer queue of message ids,
 * all guarded by the instance monitor. add stores a message and appends its id to the queue of
 * every viewer that has a rendered copy. trim then evicts from the oldest end by count and age,
 * and drops the ids of evicted messages from every queue. Deletion only sets a flag, so deleted
 * messages stay retained until evicted but are skipped by visible and recentBySender.
 */
package codes.castled.allium.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounded retained chat state. Messages are kept in insertion order, limited
 * globally by count and age, and each viewer keeps at most a fixed number of
 * message references.
 */
public final class ChatHistory {
    public record Message(String id, UUID sender, String senderName, String channel,
                          long time, Map<UUID, String> rendered, AtomicBoolean deleted) {
        public Message {
            rendered = Map.copyOf(rendered);
        }
    }

    private final String run = UUID.randomUUID().toString();
    private long sequence;
    private final int globalLimit;
    private final int viewerLimit;
    private final long ageMillis;
    private final LinkedHashMap<String, Message> messages = new LinkedHashMap<>();
    private final Map<UUID, ArrayDeque<String>> viewers = new HashMap<>();

    public ChatHistory(int globalLimit, int viewerLimit, long ageMillis) {
        if (globalLimit < 1 || viewerLimit < 1 || ageMillis < 1) throw new IllegalArgumentException();
        this.globalLimit = globalLimit;
        this.viewerLimit = viewerLimit;
        this.ageMillis = ageMillis;
    }

    /**
     * The random per-instance prefix plus a counter that clear never resets keeps ids unique, e.g.
     * "<prefix>:1", then "<prefix>:2".
     */
    public synchronized String nextId() {
        return run + ":" + (++sequence);
    }

    /**
     * Repeating an id returns the stored message unchanged and ignores the new arguments.
     */
    public synchronized Message add(String id, UUID sender, String senderName, String channel,
                                    long time, Map<UUID, String> rendered) {
        Message existing = messages.get(id);
        if (existing != null) return existing;
        Message message = new Message(id, sender, senderName, channel, time, rendered, new AtomicBoolean());
        messages.put(id, message);
        for (UUID viewer : rendered.keySet()) {
            ArrayDeque<String> queue = viewers.computeIfAbsent(viewer, ignored -> new ArrayDeque<>());
            queue.addLast(id);
            while (queue.size() > viewerLimit) queue.removeFirst();
        }
        // The new message's time is used as the clock, so age eviction is measured relative to the
        // latest add.
        trim(time);
        return message;
    }

    public synchronized Optional<Message> find(String id) {
        return Optional.ofNullable(messages.get(id));
    }

    /**
     * Answers from the viewer queue alone, so it stays true for a deleted message until that
     * message is evicted.
     */
    public synchronized boolean retained(UUID viewer, String id) {
        ArrayDeque<String> queue = viewers.get(viewer);
        return queue != null && queue.contains(id);
    }

    public synchronized List<Message> visible(UUID viewer, long now) {
        // Trimming first makes age-expired entries disappear even if nothing has been added
        // recently.
        trim(now);
        ArrayList<Message> result = new ArrayList<>();
        for (String id : viewers.getOrDefault(viewer, new ArrayDeque<>())) {
            Message message = messages.get(id);
            if (message != null && !message.deleted().get()) result.add(message);
        }
        return List.copyOf(result);
    }

    public synchronized List<Message> recentBySender(UUID uuid, int limit) {
        return messages.values().stream()
                .filter(message -> message.sender().equals(uuid) && !message.deleted().get())
                .sorted(Comparator.comparingLong(Message::time).reversed())
                .limit(limit)
                .toList();
    }

    public synchronized boolean delete(String id) {
        Message message = messages.get(id);
        // compareAndSet makes only the first delete of a message return true.
        return message != null && message.deleted().compareAndSet(false, true);
    }

    public synchronized void forget(UUID viewer) {
        viewers.remove(viewer);
    }

    public synchronized void clear() {
        messages.clear();
        viewers.clear();
    }

    private void trim(long now) {
        Iterator<Map.Entry<String, Message>> global = messages.entrySet().iterator();
        while (global.hasNext()) {
            Message message = global.next().getValue();
            // The loop stops at the first message that is within both limits, so later entries
            // with older times are not checked. With globalLimit 3 and four messages, only the
            // first is removed by count.
            if (messages.size() > globalLimit || now - message.time() > ageMillis) global.remove();
            else break;
        }
        viewers.values().forEach(queue -> queue.removeIf(id -> !messages.containsKey(id)));
    }
}
