// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// A system chat message as JSON text; an overlay message shows above the hotbar.
public class WrapperPlayServerSystemChatMessage extends PacketWrapper<WrapperPlayServerSystemChatMessage> {
    private boolean overlay;
    private String messageJson;

    /**
     * Unlike PacketEvents, which decodes the packet's bytes, this stub only copies the wrapper the
     * event last used, and throws if that is not a system-chat wrapper.
     */
    public WrapperPlayServerSystemChatMessage(PacketSendEvent event) {
        super(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE);
        readEvent(event, WrapperPlayServerSystemChatMessage.class);
    }

    public WrapperPlayServerSystemChatMessage(boolean overlay, String messageJson) {
        super(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE);
        this.overlay = overlay;
        this.messageJson = messageJson;
    }

    public boolean isOverlay() { return overlay; }

    public String getMessageJson() { return messageJson; }

    public void setMessageJson(String messageJson) { this.messageJson = messageJson; }

    @Override public void copy(WrapperPlayServerSystemChatMessage wrapper) {
        this.overlay = wrapper.overlay;
        this.messageJson = wrapper.messageJson;
    }
}
