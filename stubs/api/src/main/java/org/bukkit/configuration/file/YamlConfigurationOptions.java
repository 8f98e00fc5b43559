// Stand-in for org.bukkit.configuration.file.YamlConfigurationOptions (Bukkit API), written from the plug-in's and bStats' calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    /**
     * The real constructor takes its YamlConfiguration; this stub keeps no link to any
     * configuration.
     */
    protected YamlConfigurationOptions() {
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }
}
