/*
 * Watches outgoing system chat packets while the service owns chat. A packet that already carries
 * a message id is cancelled if that id was deleted. Any other non-overlay, non-replay, non-blank
 * packet gets a new id and is recorded in history with that viewer's tagged copy. The packet is
 * then rewritten so the client receives the tagged JSON.
 */
package codes.castled.allium.chat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage;

import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Records external system chat packets in the chat history under a fresh identity and cancels
 * packets whose identity was deleted. Service-authored and replayed packets are not recorded.
 */
public final class ChatPacketMirror extends PacketListenerAbstract implements AutoCloseable {
    private final ChatService service;
    public ChatPacketMirror(ChatService service) {
        // Runs at highest priority and registers itself in the constructor; close must be called
        // to unregister.
        super(PacketListenerPriority.HIGHEST);
        this.service = service;
        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (!service.ownsChat() || event.isCancelled()
                || event.getPacketType() != PacketType.Play.Server.SYSTEM_CHAT_MESSAGE
                || !(event.getPlayer() instanceof Player viewer)) return;
        WrapperPlayServerSystemChatMessage wrapper = new WrapperPlayServerSystemChatMessage(event);
        if (wrapper.isOverlay()) return;
        String json = wrapper.getMessageJson();
        ChatIdentity.Metadata marker = ChatIdentity.metadata(json);
        // Tagged packets are never recorded again; they are only dropped once their id is deleted.
        if (marker.id() != null) {
            if (service.deletedIdentity(marker.id())) event.setCancelled(true);
            return;
        }
        // Replays, missing JSON and JSON longer than 262144 characters pass through unrecorded.
        if (marker.replay() || json == null || json.length() > 262144) return;
        String plain = TextComponent.toPlainText(ComponentSerializer.parse(json));
        if (plain.codePoints().allMatch(cp -> Character.isWhitespace(cp) || Character.isSpaceChar(cp))) return;
        String id = service.history().nextId();
        String replay = ChatIdentity.tag(json, "allium:chat:id:" + id);
        // External messages get a zero UUID and external sender names, and only this viewer's copy
        // is stored.
        service.history().add(id, new UUID(0, 0), "external", "external", System.currentTimeMillis(),
                Map.of(viewer.getUniqueId(), replay));
        wrapper.setMessageJson(replay);
        // Marking for re-encode is needed so the rewritten JSON is actually sent.
        event.markForReEncode(true);
    }

    @Override
    public void close() {
        PacketEvents.getAPI().getEventManager().unregisterListener(this);
    }
}
