/*
 * Tracks, per participant id, the last partner in either direction, the last sender to them and
 * the last recipient from them, in three concurrent maps that delivered updates together. clear
 * drops one participant's own entries. forget also removes every entry whose value is that id, so
 * nobody can reply to a participant who has left.
 */
package codes.castled.allium.messaging;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe record of each participant's last conversation partners. */
public final class ReplyTargets {
    /** Stable playerless identity for the server console. */
    public static final UUID CONSOLE = new UUID(0, 0);

    private final Map<UUID, UUID> targets = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> senders = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> recipients = new ConcurrentHashMap<>();

    /** Records a delivered message from sender to recipient in both directions. */
    public void delivered(UUID sender, UUID recipient) {
        // Example: when A messages B, targets gets A→B and B→A, senders gets B→A, and recipients
        // gets A→B. If C then messages B, B's targets and senders entries become C, while A still
        // targets B.
        targets.put(sender, recipient);
        targets.put(recipient, sender);
        senders.put(recipient, sender);
        recipients.put(sender, recipient);
    }

    /** Returns whoever last exchanged a message with the player. */
    public Optional<UUID> target(UUID player) {
        return Optional.ofNullable(targets.get(player));
    }

    /** Returns the player's last recipient or last sender, depending on the mode. */
    public Optional<UUID> target(UUID player, boolean preferLastRecipient) {
        return Optional.ofNullable((preferLastRecipient ? recipients : senders).get(player));
    }

    /** Removes the player's own reply entries. */
    public void clear(UUID player) {
        targets.remove(player);
        senders.remove(player);
        recipients.remove(player);
    }

    /** Removes the player's own entries and every entry pointing at them. */
    public void forget(UUID target) {
        clear(target);
        // removeIf on a map's value view deletes the whole entry. Continuing the example,
        // forget(B) deletes A→B from targets and from recipients.
        targets.values().removeIf(target::equals);
        senders.values().removeIf(target::equals);
        recipients.values().removeIf(target::equals);
    }
}
