// Stand-in for org.bukkit.plugin.Plugin (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

/**
 * Unlike Bukkit's Plugin, this stub lacks getConfig and saveConfig.
 */
public interface Plugin extends CommandExecutor, TabCompleter {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    InputStream getResource(String filename);
    Server getServer();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
    Logger getLogger();
    String getName();
}
