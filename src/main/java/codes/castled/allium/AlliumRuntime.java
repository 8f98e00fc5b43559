/*
 * The lifecycle and command callbacks that AlliumBootstrap forwards to whichever runtime it picked.
 * PluginStart is the modern runtime and legacy/LegacyBukkitRuntime the compatibility one; both take
 * the JavaPlugin callbacks one to one.
 */
package codes.castled.allium;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** One runtime of the single Allium jar, driven by {@link AlliumBootstrap}. */
public interface AlliumRuntime {

    void onLoad();

    void onEnable();

    void onDisable();

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
