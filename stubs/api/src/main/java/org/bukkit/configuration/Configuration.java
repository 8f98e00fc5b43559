// Stand-in for org.bukkit.configuration.Configuration (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
