// Stand-in for org.bukkit.entity.Ocelot (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Ocelot extends Animals {
    void setCatType(Type type);

    enum Type { BLACK_CAT, RED_CAT, SIAMESE_CAT }
}
