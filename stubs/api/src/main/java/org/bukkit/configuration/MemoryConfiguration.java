// Stand-in for org.bukkit.configuration.MemoryConfiguration (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Accepts null and so drops the defaults, where Bukkit throws IllegalArgumentException.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
