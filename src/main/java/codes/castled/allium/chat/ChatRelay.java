/*
 * Forwards sent and deleted chat messages to some outside destination.
 */
package codes.castled.allium.chat;

public interface ChatRelay extends AutoCloseable {
    void send(ChatHistory.Message message, ChatSettings.Channel channel, String nickname, String prefix);

    void delete(String id);

    @Override
    default void close() {}

    /**
     * A no-op relay that ignores every call.
     */
    ChatRelay NONE = new ChatRelay() {
        @Override
        public void send(ChatHistory.Message message, ChatSettings.Channel channel, String nickname,
                         String prefix) {}
        @Override
        public void delete(String id) {}
    };
}
