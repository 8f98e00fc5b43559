// Stand-in for me.clip.placeholderapi.expansion.PlaceholderExpansion (PlaceholderAPI), written from the plug-in's calls.
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public List<String> getPlaceholders() { return List.of(); }

    // Answers one placeholder; null leaves the placeholder text unchanged.
    public abstract String onRequest(OfflinePlayer player, String params);

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
