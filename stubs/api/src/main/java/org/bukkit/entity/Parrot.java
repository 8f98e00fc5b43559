// Stand-in for org.bukkit.entity.Parrot (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Parrot extends Tameable {
    void setVariant(Variant variant);

    enum Variant { RED, BLUE, GREEN, CYAN, GRAY }
}
