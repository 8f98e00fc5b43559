// Stand-in for org.bukkit.configuration.ConfigurationOptions (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private char pathSeparator = '.';
    private boolean copyDefaults;

    /**
     * Takes no Configuration, unlike Bukkit's, which is bound to one.
     */
    protected ConfigurationOptions() {
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
