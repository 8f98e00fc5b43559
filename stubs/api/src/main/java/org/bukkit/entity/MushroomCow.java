// Stand-in for org.bukkit.entity.MushroomCow (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface MushroomCow extends Animals {
    void setVariant(Variant variant);

    enum Variant { RED, BROWN }
}
