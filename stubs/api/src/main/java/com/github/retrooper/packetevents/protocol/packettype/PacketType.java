// Stand-in for com.github.retrooper.packetevents.protocol.packettype.PacketType (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {}

    public static final class Play {
        private Play() {}

        /**
         * Only the packets the plug-in uses; PacketEvents lists every protocol packet.
         */
        public enum Client implements PacketTypeCommon {
            TAB_COMPLETE,
            UPDATE_SIGN;

            @Override public String getName() { return name(); }
        }

        public enum Server implements PacketTypeCommon {
            TAB_COMPLETE, DECLARE_COMMANDS, SYSTEM_CHAT_MESSAGE, TEAMS,
            BLOCK_CHANGE, BLOCK_ENTITY_DATA, OPEN_SIGN_EDITOR, CLOSE_WINDOW;

            @Override public String getName() { return name(); }
        }
    }
}
