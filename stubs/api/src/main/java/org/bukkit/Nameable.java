// Stand-in for org.bukkit.Nameable (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface Nameable {
    String getCustomName();
    void setCustomName(String name);
}
