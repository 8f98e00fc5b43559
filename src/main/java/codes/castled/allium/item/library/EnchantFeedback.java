/*
 * Recognises the pipe-delimited enchant messages that EnchantmentAdapter puts into
 * ItemBuildException text and renders them through the message manager under a give.* key. Any
 * other message returns false so the caller can show it unchanged.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class EnchantFeedback
{
    private EnchantFeedback()
    {
    }

    public static boolean send(PluginStart start, CommandSender sender, String message)
    {
        if (message == null || !message.startsWith("@enchant|"))
        {
            return false;
        }
        // The -1 limit keeps trailing empty fields: "@enchant|unsafe-enchant|name|item||" splits
        // into six parts, whereas the default split would drop the last two and fail the length
        // check.
        String[] parts = message.split(Pattern.quote("|"), -1);
        if (parts.length != 6)
        {
            return false;
        }
        Runnable render = () -> start.getMessageManager().sendByKey(sender, "give." + parts[1], "{enchant}",
                parts[2], "{item}", parts[3], "{enchant2}", parts[4], "{maxLevel}", parts[5]);
        // On Folia with a scheduler, the render is handed to the sender's owner thread and skipped
        // for a player who has gone offline by then. True is returned in either case once the
        // message is recognised.
        if (BukkitServerThread.isFolia() && start.getScheduler() != null)
        {
            BukkitServerThread.onOwner(start, start.getScheduler(), sender, () -> {
                if (!(sender instanceof Player player) || player.isOnline())
                {
                    render.run();
                }
            });
        }
        else
        {
            render.run();
        }
        return true;
    }
}
