// Stand-in for org.bukkit.entity.Fox (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Fox extends Animals {
    void setFoxType(Type type);

    enum Type { RED, SNOW }
}
