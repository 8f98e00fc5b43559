// Stand-in for org.bukkit.entity.Axolotl (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Axolotl extends Animals {
    void setVariant(Variant variant);

    enum Variant { LUCY, WILD, GOLD, CYAN, BLUE }
}
