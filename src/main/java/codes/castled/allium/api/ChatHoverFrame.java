/*
 * A service another plugin may register to draw a frame around a chat hover: given the frame name
 * a hover line asks for ([frame] or [frame:NAME]) and the hover's lines, it returns the framed
 * hover, or null to leave the lines as they are.
 */
package codes.castled.allium.api;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public interface ChatHoverFrame {

    @Nullable BaseComponent[] render(Player player, @Nullable String name, List<BaseComponent[]> lines);
}
