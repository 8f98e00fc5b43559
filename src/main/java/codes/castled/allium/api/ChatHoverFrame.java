/*
 * A service an addon registers to draw a named frame around a chat message's hover lines. Chat
 * looks it up once per rendered message through the server's services manager and calls render
 * with the frame name the chat format asked for and an immutable copy of the hover lines; null
 * means "no frame", and the lines are then joined with newlines as usual.
 */
package codes.castled.allium.api;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.entity.Player;

/** Renders chat hover lines inside a named frame. */
@FunctionalInterface
public interface ChatHoverFrame {

    /**
     * @param viewer the player the chat hooks were built for
     * @param frame the frame name from the chat format
     * @param lines the hover lines, one component array per line
     * @return the framed hover text, or null to leave the lines unframed
     */
    BaseComponent[] render(Player viewer, String frame, List<BaseComponent[]> lines);
}
